/*
 * Each request opens a new InsightSmartClient to the host at PORT, sends one line and closes it in
 * a finally block, so no connection outlives a call. The share keys found by the last
 * getAvailableCollections stay in this object until the next call replaces them.
 */
package com.talrabex.insight.server;

import com.talrabex.insight.server.usergroup.UserShareKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the Insight server at a host, for its users and their share keys.
 */
public class InsightUserClient {

	public static final int PORT = 8765;

	private final String host;
	private final List shareKeys = new ArrayList();

	public InsightUserClient(String host) {
		this.host = host;
	}

	public boolean authenticateUsernameAndPassword(String username, String password) {
		// True when any answer line is exactly OK; an empty answer gives false.
		return request("AUTH", username, password).contains("OK");
	}

	/**
	 * Fetches the collections that the server serves and the user's share keys.
	 * @return the collections, as institutionID-collectionID
	 */
	public List getAvailableCollections(String username, String password) {
		List collections = new ArrayList();
		shareKeys.clear();
		for (String line : request("COLLECTIONS", username, password)) {
			String[] fields = line.split("\t", 2);
			// Lines tagged share become keys; every other line's second field is taken as a
			// collection.
			if (fields[0].equals("share")) {
				shareKeys.add(new UserShareKey(fields[1]));
			} else {
				collections.add(fields[1]);
			}
		}
		return collections;
	}

	/** A List of UserShareKey, as the last getAvailableCollections fetched them */
	public List getShareKeyList() {
		return shareKeys;
	}

	private List<String> request(String... fields) {
		// Only host and PORT matter here; TrinityCollectionInfo stores none of the other
		// arguments.
		InsightSmartClient client = new InsightSmartClient(new TrinityCollectionInfo(0, null, null, null, 0, "", host, PORT, null, null, 0));
		try {
			return client.request(fields);
		} finally {
			client.closeConnections();
		}
	}
}
