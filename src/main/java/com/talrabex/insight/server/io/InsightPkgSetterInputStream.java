/*
 * Redirects class lookup during deserialization. resolveClass cuts the recorded name down to its
 * last segment and loads that name from com.talrabex.insight.server through this class's loader,
 * without initialising the class; otherwise it uses the default lookup. The local class's
 * serialVersionUID must still match the recorded one.
 */
package com.talrabex.insight.server.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads serialized Insight objects, such as .grp image group files, whose classes were recorded
 * under another package: each resolves to the class of the same simple name in
 * com.talrabex.insight.server, where there is one.
 */
public class InsightPkgSetterInputStream extends ObjectInputStream {

	private static final String INSIGHT_PACKAGE = "com.talrabex.insight.server.";

	public InsightPkgSetterInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// For example, x.y.ImageInGroup gives ImageInGroup; a name with no dot gives lastIndexOf
		// -1, so the whole name is kept.
		String simpleName = desc.getName().substring(desc.getName().lastIndexOf('.') + 1);
		try {
			return Class.forName(INSIGHT_PACKAGE + simpleName, false, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			// The fallback serves classes from outside this package, such as the java.util list
			// inside an ImageGroupFile.
			return super.resolveClass(desc);
		}
	}
}
