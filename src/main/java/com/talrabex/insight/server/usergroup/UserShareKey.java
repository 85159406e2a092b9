/*
 * Immutable holder of one share key name, built from the server's share lines.
 */
package com.talrabex.insight.server.usergroup;

/**
 * A share key of an Insight user.
 */
public class UserShareKey {

	private final String name;

	public UserShareKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
