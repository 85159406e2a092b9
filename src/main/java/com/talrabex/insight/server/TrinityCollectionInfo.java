/*
 * Carries a collection's IDs and server endpoint to InsightSmartClient. That class reads the
 * package-private fields directly and writes uniqueCollectionID back.
 */
package com.talrabex.insight.server;

/**
 * Describes a collection and the server that serves it. Only the institution and collection IDs,
 * the server's address and port, and the unique collection ID that the server reports are kept.
 */
public class TrinityCollectionInfo {

	/**
	 * Package-private so InsightSmartClient can read them without getters.
	 */
	final String institutionID;
	final String collectionID;
	final String serverAddress;
	final int serverPort;
	/**
	 * Not final: it stays null until getConfigurationInfo sets it.
	 */
	Integer uniqueCollectionID;

	public TrinityCollectionInfo(int id, String name, String institutionID, String collectionID, int type, String vcid,
			String serverAddress, int serverPort, String userName, String password, int flags) {
		this.institutionID = institutionID;
		this.collectionID = collectionID;
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
	}

	/**
	 * @return the unique collection ID that the server reported, or null
	 */
	public Integer getUniqueCollectionID() {
		return uniqueCollectionID;
	}
}
