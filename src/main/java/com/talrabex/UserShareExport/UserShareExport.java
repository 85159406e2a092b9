/*
 * Copies user shares, their folder trees and saved image groups from a source user database into a
 * target database. main loads two properties files, probes both databases, then fills TRIPLETTOUID
 * by asking each collection server for its unique ID. It then copies share owners as users, shares
 * as top-level folders and share folders level by level, recording old-to-new folder IDs in static
 * maps. Last, it walks the image group file directory and turns each .grp file into a media group
 * with item mappings under the folder found through those maps. readGroupFiles and
 * processImageGroupFiles read the static maps and connectors, so they only work after main has
 * filled them.
 */
package com.talrabex.UserShareExport;

import com.talrabex.MediaGroupExport.MediaGroupExport;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.ImageGroupFile;
import com.talrabex.insight.server.ImageInGroup;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.backend.DatabaseConnector;
import com.talrabex.insight.server.backend.DatabaseConnectorGenerator;
import com.talrabex.insight.server.io.InsightPkgSetterInputStream;
import com.talrabex.insight.server.usergroup.UserShareKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *  <code>UserShareExport</code> exports data from Insight User Shares into LUNA User sets
 */
public class UserShareExport {

	/** Constant String COMPONENT_CODE="USE" */
	public static final String COMPONENT_CODE = "USE";

	/** Constant String INSIGHT_USER_PROPS_FILE="InsightUserServer.dat" */
	public static final String INSIGHT_USER_PROPS_FILE = "InsightUserServer.dat";

	/** Constant String LUNA_PROPS_FILE="LunaServer.dat" */
	public static final String LUNA_PROPS_FILE = "LunaServer.dat";

	/**
	 * Written to AUTHENTICATORTYPE for every user addUsers inserts.
	 */
	public static final String LEGACY_AUTHENTICATOR_TYPE = "class com.lunaimaging.insight.core.domain.authenticators.LegacyUserAuthenticator";

	/**
	 * Written as a quoted literal to DISPLAYHELPFULTIPS; the string defaults below are inserted
	 * unquoted, as numeric SQL literals.
	 */
	public static final String DEFAULT_HELP_TIPS = "10001000000101000100000000";
	public static final String DEFAULT_THUMBNAIL_SIZE = "0";
	public static final String DEFAULT_GROUP_ID = "0";
	public static final String DEFAULT_PRESENTATION_ID = "0";
	public static final String MINIMAL_CLIENT_SIDE = "0";
	public static final String DEFAULT_PAGE_SIZE = "50";
	public static final String ENABLED = "1";
	public static final String DOMAIN_AUTHENTICATION_REQUIRED = "1";
	public static final int USER_ID = -1;
	public static final int FOLDER_ID = 0;
	/**
	 * Passed to addMediaGroups for every imported group.
	 */
	public static final int PUBLICLY_VIEWABLE = 1;
	/**
	 * Not final: main replaces it with MediaGroupDefaultPassword when that property is non-blank,
	 * and every imported group gets this value.
	 */
	public static String GROUP_PASSWORD = "insight";

	/**
	 * Old share folder ID (Integer) to new folder ID (Integer); filled by main's folder passes and
	 * read by readGroupFiles for numbered directories.
	 */
	public static Map OFIDTOLFID = new HashMap();
	/**
	 * Cleaned share name, plus any cleaned code key, to the new top-level folder ID; the first
	 * share with a given name keeps the entry.
	 */
	public static Map OSNAMETOLFID = new HashMap();

	/**
	 * "institution-collection" key, e.g. "5-12", to that collection's unique ID as a string.
	 */
	public static Map TRIPLETTOUID = new HashMap();

	protected DatabaseConnectorGenerator DB_CONNECTOR_GENERATOR = null;
	/**
	 * Set in main and read by processImageGroupFiles, which has no connector parameter.
	 */
	protected static DatabaseConnector DB_CONNECTOR_LUNA = null;
	protected static DatabaseConnector DB_CONNECTOR_INSIGHT = null;

	public static void shareTest() {
		
		Debug.setDebugLevel(3);
		String username = "campus", password = "<password>";
		InsightUserClient iuc = new InsightUserClient("insight-server.example");
		boolean auth = iuc.authenticateUsernameAndPassword(username, password);
		if (auth) {
			iuc.getAvailableCollections(username, password);
			List keys = iuc.getShareKeyList();
			for (Iterator i = keys.iterator(); i.hasNext();) {
				UserShareKey key = (UserShareKey) i.next();
				System.out.println("Key: " + key.getName());
			}
		}


	}

	/**
	 * Outputs a debug message with a USE prefix
	 * @param output The debug string
	 */
	public static void debugOut(String output) {
		// Uses debug level 3.
		debugOut(output, 3);
	}

	/**
	 * Outputs a debug message with a USE prefix
	 * @param output The debug string
	 * @param level The debug level at which the string should be output
	 */
	public static void debugOut(String output, int level) {
		// A message "x" comes out as "USE: x".
		Debug.debugOut(COMPONENT_CODE + ": " + output, level);
	}

	/**
	 * Adds a quote before and after a string
	 * @param s The string
	 * @return The properly quoted string
	 */
	public static String addQuote(String s) {
		// Embedded single quotes are doubled so the value stays one SQL literal
		return new StringBuffer().append('\'').append(s == null ? null : s.replace("'", "''")).append('\'').toString();
	}

	/**
	 * Asks the collection server at addr:port for its configuration and returns its unique
	 * collection ID as a string, or null when it has none; exceptions reach the caller.
	 */
	protected static String getUID(String iid, String cid, String addr, int port) {
		// Only the institution ID, collection ID, address and port are filled in; the rest are
		// empty placeholders for the request.
		TrinityCollectionInfo cm = new TrinityCollectionInfo(0, null, iid, cid, 0, "", addr, port, null, null, 0);
		InsightSmartClient isc = new InsightSmartClient(cm);
		try {
			// cm is replaced by the server's answer, whose unique ID is read below.
			cm = isc.getConfigurationInfo(cm, null);
		} finally {
			// Runs even when the request throws, so each server's connections are closed either
			// way.
			isc.closeConnections();
		}
		if (cm.getUniqueCollectionID() != null) { return cm.getUniqueCollectionID().toString(); }
		return null;
	}

	public static void buildUniqueCollectionIdMap(DatabaseConnector connector) {

		try {
			// Only rows with a non-negative collection ID and VCID 'NA' are asked for a UID.
			connector.setQuery("SELECT INSTITUTIONID, COLLECTIONID, SERVERADDRESS, SERVERPORT FROM COLLECTIONS WHERE COLLECTIONID >= 0 AND VCID = 'NA';");
			connector.runQuerySafe();

			while (connector.more()) {
				String iid = connector.getStringField("INSTITUTIONID");
				String cid = connector.getStringField("COLLECTIONID");
				String iidCid = iid + '-' + cid;
				String saddr = connector.getStringField("SERVERADDRESS");
				int sport = connector.getIntegerField("SERVERPORT");
				System.out.println("USE: Connecting to " + saddr + " on port: " + sport);
				String uid = null;
				// A server that cannot be reached gives no UID; the other collections are still asked.
				try {
					uid = getUID(iid, cid, saddr, sport);
				} catch (Exception e) {
					System.err.println("Exception in buildUniqueCollectionIdMap():\n" + InsightUtilities.getStackTrace(e));
				}
				// The first UID for a pair is kept and later rows with the same pair are ignored;
				// a null UID is never stored, so processImageGroupFiles later gets null for that
				// pair.
				if (!TRIPLETTOUID.containsKey(iidCid) && uid != null) {
					System.out.println("USE: " + iidCid + " -> unique collection ID " + uid);
					TRIPLETTOUID.put(iidCid, uid);
				}
				// Moves the cursor; without it the loop would read the same row forever.
				connector.next();
			}

			connector.close();
		} catch (Exception e) {
			System.err.println("Exception in buildUniqueCollectionIdMap():\n" + InsightUtilities.getStackTrace(e));
		}
	}

	/**
	 * Adds a user account, or returns the ID of the existing one
	 */
	protected static int addUsers(int credentialsID, String userName, String password, String firstName, String lastName, String email, DatabaseConnector connector) {

		// Returned when the lookup finds no user and the insert or ID query fails.
		int userID = -1;

		// Quoting lets the values be pasted into SQL as literals; a null field stays null and
		// concatenates as the bare word null, which SQL reads as NULL.
		if (userName != null) userName = addQuote(userName);
		if (password != null) password = addQuote(password);
		if (firstName != null) firstName = addQuote(firstName);
		if (lastName != null) lastName = addQuote(lastName);
		if (email != null) email = addQuote(email);

		System.out.println("USE: Trying to add user account " + userName);
		try {
			connector.setQuery("SELECT ID FROM USERS WHERE USERNAME = " + userName + ";");
			connector.runQuerySafe();
			// If user already exists
			if (connector.more()) {
				System.out.println("USE: User '" + userName + "' already exists.");
				// An existing user of that name is reused, so owners already present in the target
				// are not inserted again.
				userID = connector.getIntegerField("ID");
				connector.close();
				return userID;
			}
		} catch (Exception e) {
			// A failed lookup is only logged and the code goes on to insert.
			System.err.println("Exception in addUsers():\n" + InsightUtilities.getStackTrace(e));
		}

		try {
			// The PASSWORD column gets an empty string; the other defaults come from the class
			// constants.
			connector.setQuery("INSERT INTO USERS (CREDENTIALSID, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL, DEFAULTPAGESIZE, DEFAULTTHUMBNAILSIZE, DEFAULTGROUPID, DEFAULTPRESENTATIONID, MINIMALCLIENTSIDE,ENABLED, DOMAINAUTHENTICATIONREQUIRED, DISPLAYHELPFULTIPS, AUTHENTICATORTYPE) VALUES (" + credentialsID + ", " + userName + ", '', " + firstName + ", " + lastName + ", " + email + ", " + DEFAULT_PAGE_SIZE + ", " + DEFAULT_THUMBNAIL_SIZE + ", " + DEFAULT_GROUP_ID + ", " + DEFAULT_PRESENTATION_ID + ", " + MINIMAL_CLIENT_SIDE + ", " + ENABLED + ", " + DOMAIN_AUTHENTICATION_REQUIRED + ", '" + DEFAULT_HELP_TIPS + "', '" + LEGACY_AUTHENTICATOR_TYPE + "'" + ");");
			connector.runUpdateQuery();

			// The new user's ID is taken as the highest ID in USERS right after the insert.
			connector.setQuery("SELECT MAX(ID) AS MAXUSERID FROM USERS;");
			connector.runQuerySafe();

			if (connector.more()) {
				userID = connector.getIntegerField("MAXUSERID");
			}

			connector.close();
		} catch (Exception e) {
			System.err.println("Exception in addUsers():\n" + InsightUtilities.getStackTrace(e));
		}

		return userID;
	}

	/**
	 * Add share group folders
	 */
	protected static int addUserShareFolders(Integer parentFolderID, Integer userID, String folderName, DatabaseConnector connector) {

		int folderID = -1;

		try {
			// The name is quoted inline the same way addQuote does it; main passes -1 as the
			// parent for a share's top-level folder.
			connector.setQuery("INSERT INTO FOLDERS (PARENTFOLDERID, USERID, FOLDERNAME) VALUES (" + parentFolderID + ", " + userID + ", '" + (folderName == null ? null : folderName.replace("'", "''")) + "');");
			connector.runUpdateQuery();

			// Same highest-ID step as addUsers; -1 is returned if anything fails.
			connector.setQuery("SELECT MAX(ID) AS MAXFOLDERID FROM FOLDERS;");
			connector.runQuerySafe();

			if (connector.more()) {
				folderID = connector.getIntegerField("MAXFOLDERID");
			}

			connector.close();
		} catch (Exception e) {
			System.err.println("Exception in addUserShareFolders():\n" + InsightUtilities.getStackTrace(e));
		}

		return folderID;
	}

	/**
	 * Gets user ID for a share group folder
	 */
	protected static int getFolderUserID(int folderID, DatabaseConnector connector) {

		try {
			int userID = -1;
			// The lookup is only run for positive folder IDs.
			if (folderID > 0) {
				connector.setQuery("SELECT USERID FROM FOLDERS WHERE ID = " + folderID);
				connector.runQuerySafe();
			}
			if (connector.more()) {
				userID = connector.getIntegerField("USERID");
			}

			connector.close();

			return userID;
		} catch (Exception e) {
			System.err.println("Exception in getFolderUserID():\n" + InsightUtilities.getStackTrace(e));
			// Any exception gives -1, the same value as a folder with no row.
			return -1;
		}
	}

	/**
	 * Get parent folder name based on share name for the .grp file
	 * Crawl recursively backwards to share name
	 * If the folder name is an integer, that means there's a folder id associated with that group
	 * and we need to crawl backwards another level to determine it
	 */
	public static String getParentShareOnFileSystem(File dir) {
		// Example: for Shares/Art/12/34/g.grp the parent "34" parses, so it recurses on the 34
		// directory; "12" parses too; "Art" does not, so "Art" is returned.
		try {
			Integer.parseInt(dir.getParentFile().getName());
			return getParentShareOnFileSystem(dir.getParentFile());
		} catch (NumberFormatException e) {
			return dir.getParentFile().getName();
		}
	}

	/**
	 * Recursively gets user group file information from user share directories
	 */
	public static void readGroupFiles(File dir) {

		// Directories are walked depth-first; only files ending in .grp are processed and every
		// other file is ignored.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				readGroupFiles(new File(dir, children[i]));
			}
			return;
		} else if (dir.isFile() && dir.getName().endsWith(".grp")) {
			try {
				// A numeric parent directory is an old folder ID; a non-numeric one throws and is
				// handled below as a share directory.
				int pID = Integer.parseInt(dir.getParentFile().getName());
				String sParentShareName = getParentShareOnFileSystem(dir);
				// Cleaned as main cleans share names, e.g. "My-Share!" becomes "My Share", so the
				// key can match OSNAMETOLFID.
				sParentShareName = sParentShareName.replaceAll("[^a-zA-Z0-9]", " ").trim();
				// The file is skipped when its share directory has no entry from main.
				if (!OSNAMETOLFID.containsKey(sParentShareName)) {
					System.out.println("USE: Share '" + sParentShareName + "' no longer exist in Insight. Skipping: " + dir.getAbsolutePath());
					return;
				}
				try {
					// An unmapped folder gives null, and the unboxing below throws the
					// NullPointerException caught here.
					Integer folderID = (Integer) OFIDTOLFID.get(new Integer(pID));
					processImageGroupFiles(dir.getAbsolutePath(), folderID.intValue());
				} catch (java.lang.NullPointerException ne) {
					System.out.println("USE: Folder '" + pID + "' no longer exists in Insight. Skipping '" + dir.getAbsolutePath() + "'");
					return;
				}
			} catch (NumberFormatException e) {
				// The group file sits directly in a share directory, so it goes under that share's
				// top-level folder.
				String sFolderName = dir.getParentFile().getName().replaceAll("[^a-zA-Z0-9]", " ").trim();
				try {
					// An unknown share name gives null, and intValue throws the
					// NullPointerException caught below.
					Integer pID = (Integer) OSNAMETOLFID.get(sFolderName);
					processImageGroupFiles(dir.getAbsolutePath(), pID.intValue());
				} catch (java.lang.NullPointerException npe) {
					System.out.println("USE: Share '" + sFolderName + "' no longer exists in Insight. Skipping " + dir.getAbsolutePath());
					return;
				} catch (Exception ee) {
					System.err.println("Exception in readGroupFiles():\n" + InsightUtilities.getStackTrace(ee));
					return;
				}
			} catch (Exception e) {
				System.err.println("Exception in readGroupFiles():\n" + InsightUtilities.getStackTrace(e));
				return;
			}
		}
	}

	/**
	 * Processes share media groups
	 *
	 */
	protected static void processImageGroupFiles(String filename, int parentFolderID) {

		String collectionID = null;
		String institutionID = null;
		String uid = null;
		// Every imported group gets an empty description.
		String description = "";
		ImageGroupFile igf = null;

		File groupFile = new File(filename);

		// A file that no longer exists is passed over without a message.
		if (groupFile.exists()) {
			// try-with-resources closes the file stream even when reading or the database calls
			// throw.
			try (FileInputStream fis = new FileInputStream(groupFile)) {
				ObjectInputStream ois = new InsightPkgSetterInputStream(fis);
				igf = (ImageGroupFile) ois.readObject();

				String groupName = igf.getGroupName();
				List imagesInGroup = igf.getImagesInGroup();
				// The new group belongs to whoever owns its parent folder in the target.
				int newUserID = getFolderUserID(parentFolderID, DB_CONNECTOR_LUNA);
				int mediaGroupID = MediaGroupExport.addMediaGroups(newUserID, parentFolderID, groupName, GROUP_PASSWORD, description, PUBLICLY_VIEWABLE, groupName, DB_CONNECTOR_LUNA);
				// -1 means the group was not created, so its items have no group to go in.
				if (mediaGroupID == -1) return;

				System.out.println("USE: Importing " + imagesInGroup.size() + " items into '" + groupName + "'");

				long imageID;
				long objectID;

				// count is stored with each item as its position, so the file's order is kept.
				for (int count = 0; count < imagesInGroup.size(); count++) {
					ImageInGroup iig = (ImageInGroup) imagesInGroup.get(count);
					institutionID = iig.getInstitutionID();
					collectionID = iig.getCollectionID();
					// Uses the same "institution-collection" key format as
					// buildUniqueCollectionIdMap; an unmapped pair gives null, which appears as
					// "null" in the identifier.
					uid = (String) TRIPLETTOUID.get(new StringBuffer().append(institutionID).append("-").append(collectionID).toString());
					imageID = iig.getImageID();
					objectID = iig.getObjectID();
					// With institution "5", collection "12", UID "U", object 100 and image 200 the
					// identifier is "5~12~U~100~200".
					MediaGroupExport.addMediaGroupMediaMapping(new Integer(mediaGroupID), new StringBuffer().append(institutionID).append('~').append(collectionID).append('~').append(uid).append('~').append(objectID).append('~').append(imageID).toString(), new Integer(count), DB_CONNECTOR_LUNA);
				}
			} catch (Exception e) {
				// One failing file is only logged, so the directory walk goes on with the next
				// file.
				System.err.println("Exception in processImageGroupFiles() while processing: " + filename + "\n" + InsightUtilities.getStackTrace(e));
			}
		}
	}

	/**
	 * Start the user share export
	 */
	public static void main(String args[]) {

		Properties insightDbProperties = null;
		Properties lunaDbProperties = null;

		String connectString = null;
		String connectStringLUNA = null;
		String mediaGroupPassword = null;
		String imageGroupFileDir = null;
		
		try {
			// Only a failure to load the file exits; a missing property leaves the connect string
			// null.
			insightDbProperties = InsightUtilities.loadProperties(INSIGHT_USER_PROPS_FILE);
			connectString = insightDbProperties.getProperty("UserDatabaseConnect");
		} catch (Exception e) {
			System.err.println("Could not get UserDatabaseConnect from " + INSIGHT_USER_PROPS_FILE);
			// Exits with status 1 since nothing can run without the source settings.
			System.exit(1);
		}

		try {
			lunaDbProperties = InsightUtilities.loadProperties(LUNA_PROPS_FILE);
			connectStringLUNA = lunaDbProperties.getProperty("DatabaseConnect");
			
			mediaGroupPassword = lunaDbProperties.getProperty("MediaGroupDefaultPassword");
			imageGroupFileDir = lunaDbProperties.getProperty("ImageGroupFileDir");
		} catch (Exception e) {
			System.err.println("Could not get DatabaseConnect, MediaGroupDefaultPassword or ImageGroupFileDir from " + LUNA_PROPS_FILE);
			System.exit(1);
		}

		if (mediaGroupPassword != null && mediaGroupPassword.trim().length() > 0) GROUP_PASSWORD = mediaGroupPassword;

		if (imageGroupFileDir == null || imageGroupFileDir.trim().length() == 0) {
			imageGroupFileDir = "Image-Group-Files"; // Use default IGF directory if properties file value is not set
		}

		// Test connections
		DatabaseConnector dbconnectionInsightTest = null;
		DatabaseConnector dbconnectionLUNATest = null;
		
		// Each generator is built from its whole properties set, not just the connect string.
		DatabaseConnectorGenerator insightDbgenerator = DatabaseConnectorGenerator.getCustomGenerator(insightDbProperties);
		DatabaseConnectorGenerator lunaDbgenerator = DatabaseConnectorGenerator.getCustomGenerator(lunaDbProperties);

		// The probe failing is only printed; the run goes on to the real connections below.
		try {
			dbconnectionInsightTest = insightDbgenerator.getConnector(connectString);

			dbconnectionInsightTest.setQuery("select version from UMVERSION");
			dbconnectionInsightTest.runQuerySafe();

			while (dbconnectionInsightTest.more()) {
				String version = dbconnectionInsightTest.getStringField("version");
				System.out.println("Insight version: " + version);
				dbconnectionInsightTest.next();
			}

		} catch (Exception e) {
			System.err.println("Couldn't Connect to Insight database\n" + e.getMessage());
		} catch (Error e) {
			System.err.println("Couldn't Connect to Insight database\n" + e.getMessage());
		} finally {
			if (dbconnectionInsightTest != null) {
				dbconnectionInsightTest.close();
			}
		}

		// Stays -1 when no credential is marked default; with several, the last row read wins.
		int credentialID = -1;

		try {
			dbconnectionLUNATest = lunaDbgenerator.getConnector(connectStringLUNA);

			dbconnectionLUNATest.setQuery("SELECT ID FROM CREDENTIALS WHERE USEASDEFAULT = 1");
			dbconnectionLUNATest.runQuerySafe();

			while (dbconnectionLUNATest.more()) {
				credentialID = dbconnectionLUNATest.getIntegerField("ID");
				System.out.println("LUNA default credential: " + credentialID);
				dbconnectionLUNATest.next();
			}

		} catch (Exception e) {
			System.err.println("Couldn't Connect to LUNA database\n" + e.getMessage());
		} catch (Error e) {
			System.err.println("Couldn't Connect to LUNA database\n" + e.getMessage());
		} finally {
			if (dbconnectionLUNATest != null) {
				dbconnectionLUNATest.close();
			}
		}

		// Long-lived connectors, separate from the probe connectors closed above.
		try {
			DB_CONNECTOR_INSIGHT = insightDbgenerator.getConnector(connectString);
			DB_CONNECTOR_LUNA = lunaDbgenerator.getConnector(connectStringLUNA);

			// Must run before readGroupFiles, because item identifiers read TRIPLETTOUID.
			buildUniqueCollectionIdMap(DB_CONNECTOR_INSIGHT);

			// osidToLfid maps old share ID to new top-level folder ID; ouidToLuid maps old owner
			// ID to new user ID.
			Map osidToLfid = new HashMap();
			Map ouidToLuid = new HashMap();

			String query = "SELECT SHAREID, SHARENAME, OWNERID, LEGACYCODEKEY, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL FROM USERSHARES LEFT JOIN USERLIST ON USERSHARES.OWNERID = USERLIST.USERID;";
			DB_CONNECTOR_INSIGHT.setQuery(query);
			DB_CONNECTOR_INSIGHT.runQuerySafe();

			while (DB_CONNECTOR_INSIGHT.more()) {
				String userName = DB_CONNECTOR_INSIGHT.getStringField("USERNAME");
				String password = DB_CONNECTOR_INSIGHT.getStringField("PASSWORD");
				String firstName = DB_CONNECTOR_INSIGHT.getStringField("FIRSTNAME");
				String lastName = DB_CONNECTOR_INSIGHT.getStringField("LASTNAME");
				String email = DB_CONNECTOR_INSIGHT.getStringField("EMAIL");
				int oldUserID = DB_CONNECTOR_INSIGHT.getIntegerField("OWNERID");
				String shareName = DB_CONNECTOR_INSIGHT.getStringField("SHARENAME");
				String codeKey = DB_CONNECTOR_INSIGHT.getStringField("LEGACYCODEKEY");
				// Each owner is added once per run even when owning several shares.
				if (!ouidToLuid.containsKey(new Integer(oldUserID))) {
					int newUserID = addUsers(credentialID, userName, password, firstName, lastName, email, DB_CONNECTOR_LUNA);
					ouidToLuid.put(new Integer(oldUserID), new Integer(newUserID));
				}
				int folderID = DB_CONNECTOR_INSIGHT.getIntegerField("SHAREID");
				// Remove illegal characters from folder name
				String fsFolderName;
				// Share "Art" with code key "A-1" becomes "Art A 1", the key readGroupFiles later
				// looks for.
				if (codeKey != null && codeKey.length() > 0) {
					fsFolderName = shareName.replaceAll("[^a-zA-Z0-9]", " ").trim() + " " + codeKey.replaceAll("[^a-zA-Z0-9]", " ").trim();
				} else {
					fsFolderName = shareName.replaceAll("[^a-zA-Z0-9]", " ").trim();
				}

				Integer newOwnerID = (Integer) ouidToLuid.get(new Integer(oldUserID));
				int newParentFolderID = -1;
				// Every share row gets a new top-level folder owned by the share's new user.
				int newFolderID = addUserShareFolders(new Integer(newParentFolderID), newOwnerID, shareName, DB_CONNECTOR_LUNA);
				// The first new folder recorded for a share ID is kept.
				if (!osidToLfid.containsKey(new Integer(folderID))) osidToLfid.put(new Integer(folderID), new Integer(newFolderID));
				if (!OSNAMETOLFID.containsKey(fsFolderName)) OSNAMETOLFID.put(fsFolderName, new Integer(newFolderID));
				DB_CONNECTOR_INSIGHT.next();
			}

			String queryGroup = "SELECT SHAREID, FOLDERID, PARENTFOLDERID, FOLDERNAME, OWNERID, PRIVATE FROM USERSHAREFOLDERS WHERE PARENTFOLDERID IS NULL;";
			DB_CONNECTOR_INSIGHT.setQuery(queryGroup);
			DB_CONNECTOR_INSIGHT.runQuerySafe();
			Map loidToLfid = new HashMap();
			while (DB_CONNECTOR_INSIGHT.more()) {
				int folderID = DB_CONNECTOR_INSIGHT.getIntegerField("FOLDERID");
				int shareID = DB_CONNECTOR_INSIGHT.getIntegerField("SHAREID");
				String folderName = DB_CONNECTOR_INSIGHT.getStringField("FOLDERNAME");
				// A share ID not mapped above gives null, and intValue below then throws, ending
				// the export through the outer catch.
				Integer newParentFolderID = (Integer) osidToLfid.get(new Integer(shareID));

				// The new folder takes the owner of its parent share folder.
				int newUserID = getFolderUserID(newParentFolderID.intValue(), DB_CONNECTOR_LUNA);

				int newFolderID = addUserShareFolders(newParentFolderID, new Integer(newUserID), folderName, DB_CONNECTOR_LUNA);
				OFIDTOLFID.put(new Integer(folderID), new Integer(newFolderID));

				// Keyed by user, so a later folder of the same user replaces the earlier entry.
				loidToLfid.put(new Integer(newUserID), new Integer(newFolderID));
				DB_CONNECTOR_INSIGHT.next();
			}

			// Each child's parent must already be in OFIDTOLFID. Top-level folders are mapped in
			// the previous loop; a child read before its parent is left for another pass over the
			// rows, and the passes end when one maps no new folder.
			query = "SELECT SHAREID, FOLDERID, PARENTFOLDERID, FOLDERNAME, OWNERID, PRIVATE FROM USERSHAREFOLDERS WHERE PARENTFOLDERID IS NOT NULL;";
			Map childFidToLfid = new HashMap();
			int mappedBefore;
			// Example: folder 7 under 9, and 9 under a top-level folder, with 7 read first. Pass
			// one maps 9 only (size 0 to 1), pass two maps 7 (1 to 2), pass three maps none and
			// stops.
			do {
				mappedBefore = childFidToLfid.size();
				DB_CONNECTOR_INSIGHT.setQuery(query);
				DB_CONNECTOR_INSIGHT.runQuerySafe();

				while (DB_CONNECTOR_INSIGHT.more()) {
					int folderID = DB_CONNECTOR_INSIGHT.getIntegerField("FOLDERID");
					int oldParentFolderID = DB_CONNECTOR_INSIGHT.getIntegerField("PARENTFOLDERID");
					String folderName = DB_CONNECTOR_INSIGHT.getStringField("FOLDERNAME");

					Integer newParentFolderID = (Integer) OFIDTOLFID.get(new Integer(oldParentFolderID));
					// Rows already mapped are skipped so a repeated pass does not create the
					// folder twice; children whose parent is never mapped are left out.
					if (newParentFolderID == null || childFidToLfid.containsKey(new Integer(folderID))) {
						// The cursor must move before continue, or the same row would be read
						// again.
						DB_CONNECTOR_INSIGHT.next();
						continue;
					}

					int newUserID = getFolderUserID(newParentFolderID.intValue(), DB_CONNECTOR_LUNA);
					int newFolderID = addUserShareFolders(newParentFolderID, new Integer(newUserID), folderName, DB_CONNECTOR_LUNA);
					OFIDTOLFID.put(new Integer(folderID), new Integer(newFolderID));
					childFidToLfid.put(new Integer(folderID), new Integer(newFolderID));

					loidToLfid.put(new Integer(newUserID), new Integer(newFolderID));
					DB_CONNECTOR_INSIGHT.next();
				}
			} while (childFidToLfid.size() > mappedBefore);

			// A relative path is taken from the working directory.
			File batchDir = new File(imageGroupFileDir);
			// Runs last, after every folder map it reads has been filled.
			readGroupFiles(batchDir);

		} catch (Exception e) {
			// Any exception that reaches here stops the remaining steps of the export.
			System.err.println("Exception in UserShareExport():\n" + InsightUtilities.getStackTrace(e));
		} finally {
			// Both long-lived connectors are closed whether the export finished or failed.
			if (DB_CONNECTOR_INSIGHT != null) {
				DB_CONNECTOR_INSIGHT.close();
			}

			if (DB_CONNECTOR_LUNA != null) {
				DB_CONNECTOR_LUNA.close();
			}
		}
	}
}
