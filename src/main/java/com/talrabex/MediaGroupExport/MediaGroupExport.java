package com.talrabex.MediaGroupExport;

import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.backend.DatabaseConnector;
import com.talrabex.insight.server.backend.DatabaseConnectorGenerator;
import com.talrabex.insight.server.backend.JdbcConnectorError;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/*
 * This class will export Media Groups from Insight to Luna
 */
public class MediaGroupExport {
	public static final String COMPONENT_CODE = "MGE";
	public static final String INSIGHT_PROPS_FILE = "InsightServer.dat";
	public static final String LUNA_PROPS_FILE = "LunaServer.dat";
	public static final int USER_ID = -1;
	public static final int FOLDER_ID = 0;
	public static final int PUBLICLY_VIEWABLE = 1;
	public static final String GROUP_PASSWORD = null;


	protected DatabaseConnectorGenerator DB_CONNECTOR_GENERATOR = null;
	
	/**
	 * output for debug purposes only
	 * 
	 * @param message 
	 * 		a varying message string that will be appended to 
	 *  the end of COMPONENT_CODE and then printed out
	 */	
	public static void debugOut(String message) {
		// Uses debug level 3 by default.
		debugOut(message, 3);
	}
	
	/**
	 * output for debug purposes only
	 * 
	 * @param message 
	 * 		a varying message string that will be appended to 
	 *  the end of COMPONENT_CODE and then printed out
	 * 
	 * @param debugLevel 
	 * 		the level of detail that will be printed out
	 */	
	public static void debugOut(String message, int debugLevel) {
		Debug.debugOut(COMPONENT_CODE + ": " + message, debugLevel);
	}


	/**
	 * Wraps the escaped string in single quotes so it can be placed directly into SQL text.
	 */
	public static String addQuote (String s) {
		// replaces single quotes in the strings with double-single quotes and
		// reformats input string with quotes around it so it can be used in query
		return("'" + escapeQuotes(s) + "'");
	} // addQuote()
	
	public static String escapeQuotes (String s) {
		// replaces single quotes in the strings with double-single quotes
		return(s.replaceAll("'","''"));
	} // escapeQuotes()
	
	public static int addMediaGroups(int userID, int folderID, String displayName, String password, String description, int publiclyViewable, String name,  DatabaseConnector lunaDB) {
		
		// use Luna's previously open connection
		DatabaseConnector connector = lunaDB;
		int mediaGroupID = -1;
		
		try {

			if (displayName != null)
			{
				// A null argument is left unquoted and is concatenated as the word null, which SQL
				// reads as NULL; a value such as O'Neil becomes 'O''Neil'.
				displayName = addQuote(displayName);
			}

			if (password != null)
			{
				password = addQuote(password);
			}

			if (description != null)
			{
				description = addQuote(description);
			}
			
			if (name != null)
			{
				name = addQuote(name);
			}

			// add Media Group
			System.out.println(COMPONENT_CODE + ": Creating " + displayName);
			connector.setQuery("INSERT INTO MEDIAGROUPS " +
					"(USERID, FOLDERID, DISPLAYNAME, PASSWORD, DESCRIPTION, PUBLICLYVIEWABLE, NAME)" +
					"VALUES (" +
					userID + ", " +
					folderID + ", " +
					displayName + ", " +
					password + ", " +
					description + ", " +
					publiclyViewable + ", " +
					name +
					");");
			connector.runUpdateQuery();

			// find the highest value ID, usually right after one was added
			connector.setQuery("SELECT MAX(ID) AS MAXFOLDERID FROM MEDIAGROUPS;");
			// MAX(ID) is taken as the ID of the group inserted just above.
			connector.runQuerySafe();
			
			// only one should be found
			if (connector.more()) {
				mediaGroupID = connector.getIntegerField("MAXFOLDERID");
			}

			connector.close();
			
		} catch (Exception e) {
			System.err.println("Exception in addMediaGroups():\n" +
							   InsightUtilities.getStackTrace(e));
		} catch (JdbcConnectorError e) {
			System.err.println("Caught JdbcConnectorError:\n" +
					   InsightUtilities.getStackTrace(e));
		} 

		// Returns -1 when the insert or lookup throws, or when no row comes back.
		return mediaGroupID;
	} // addMediaGroups()
	
	public static void addMediaGroupMediaMapping(Integer mediaGroupID, String mediaID, Integer mediaSequence,  DatabaseConnector lunaDB) {
		
		// use Luna's previous connection
		DatabaseConnector connector = lunaDB;
		
		try {
			if (mediaID != null){
				mediaID = addQuote(mediaID);
			}

			// A null group ID or sequence is concatenated as NULL in the statement.
			connector.setQuery("INSERT INTO MEDIAGROUPMEDIAMAP " +
					"(MEDIAGROUPID, MEDIAID, MEDIASEQUENCE)" +
					" VALUES (" +
					mediaGroupID + ", " +
					mediaID + ", " +
					mediaSequence +
					");");
			connector.runUpdateQuery();
			
			connector.close();

		} catch (JdbcConnectorError e) {
			System.err.println("Caught JdbcConnectorError:\n" +
					   InsightUtilities.getStackTrace(e));
		} catch (Exception e) {
			System.err.println("Exception in addMediaGroupMediaMapping():\n" +
					   InsightUtilities.getStackTrace(e));
		}
		
	}
	
	protected static String createMediaID(String collectionPrefix, int objectID, int imageID){
			String mediaID = null;
	    	try {
		    	// Returns null unless there is a prefix and both IDs are positive; callers skip
		    	// such images.
		    	if ((collectionPrefix != null) && (objectID > 0) && (imageID > 0)) { 
		    		// For example, prefix "A~5~12" with object 7 and image 3 gives "A~5~12~7~3".
		    		mediaID = collectionPrefix + '~' + objectID + '~' + imageID;
		    	}  
	    	} catch (Exception e) {
	    			System.err.println("Exception in createMediaID():\n" + InsightUtilities.getStackTrace(e));
	    	}
	    	
	    	return mediaID;
	}

	public static void main(String[] args){
		
		Properties insightProperties = null;
		Properties lunaProperties = null;

		String insightConnect = null;
		String lunaConnect = null;

		
		try{
			// Open the Insight Properties
			insightProperties = InsightUtilities.loadProperties(INSIGHT_PROPS_FILE);
			insightConnect =  insightProperties.getProperty("DatabaseConnect");
		} catch (Exception e){
			System.err.println("Could not open " + INSIGHT_PROPS_FILE);
			System.exit(1);
		}


		try{
			//Open the Luna Server Properties
			lunaProperties = InsightUtilities.loadProperties(LUNA_PROPS_FILE);
			lunaConnect =  lunaProperties.getProperty("DatabaseConnect");
		} catch (Exception e){
			System.err.println("Could not open " + LUNA_PROPS_FILE);
			System.exit(1);
		}  

		DatabaseConnector insightVersionConnector = null;
		DatabaseConnector lunaVersionConnector = null;
		
		DatabaseConnector lunaConnector = null;
		DatabaseConnector insightConnector = null;

		DatabaseConnectorGenerator insightGenerator = DatabaseConnectorGenerator.getCustomGenerator(insightProperties);
		DatabaseConnectorGenerator lunaGenerator = DatabaseConnectorGenerator.getCustomGenerator(lunaProperties);

		//Test our Connection to Insight
		try
		{
			insightVersionConnector = insightGenerator.getConnector(insightConnect);
			insightVersionConnector.setQuery("select version from IRVERSION");
			
			insightVersionConnector.runQuerySafe();
			while (insightVersionConnector.more()){
				String version = insightVersionConnector.getStringField("version");

				System.out.println("Insight version: " + version);
				insightVersionConnector.next();
			}	

		}catch (Exception e )
		{
		
			System.err.println("Couldn't Connect to Insight database" + "\n" + e.getMessage());
			System.exit(1);
			
		}
		catch (Error e)
		{	
			System.err.println("Couldn't Connect to Insight database" + "\n" + e.getMessage());
			System.exit(1);
			
		}
		
		finally
		{
			if(insightVersionConnector != null)
				insightVersionConnector.close();
		}
		
	
			
		try
		{	
		//Test our Connection to Luna
		lunaVersionConnector = lunaGenerator.getConnector(lunaConnect);
		lunaVersionConnector.setQuery("select attribute from APPLICATIONCONFIGURATION");
		
		lunaVersionConnector.runQuerySafe();
		while (lunaVersionConnector.more()){
			String attribute = lunaVersionConnector.getStringField("attribute");

			System.out.println("LUNA configuration attribute: " + attribute);
			lunaVersionConnector.next();
		}	
		
		}catch (Exception e )
		{
		
			System.err.println("Couldn't Connect to LUNA database" + "\n" + e.getMessage());
			System.exit(1);
			
		}
		catch (Error e)
		{	
			System.err.println("Couldn't Connect to LUNA database" + "\n" + e.getMessage());
			System.exit(1);
			
		}
		
		finally
		{
			if(lunaVersionConnector != null)
				lunaVersionConnector.close();
		}
		
				
		try
		{
			insightConnector = insightGenerator.getConnector(insightConnect);
			lunaConnector = lunaGenerator.getConnector(lunaConnect);
	
			insightConnector.setQuery( "SELECT INSTITUTIONID, COLLECTIONID, UNIQUECOLLECTIONID FROM IRCOLLECTIONCONFIGURATIONINFO WHERE VCID = 'NA'");
			insightConnector.runQuerySafe();
			// get all local collection IDs from Insight
			Map collectionPrefixMap = new HashMap();
			Integer uniqueCollectionID;
			String institutionID;
			Integer collectionID;
			
			while (insightConnector.more()) {
				uniqueCollectionID = new Integer(insightConnector.getIntegerField("UNIQUECOLLECTIONID")); 
				institutionID = insightConnector.getStringField("INSTITUTIONID");
				collectionID = new Integer(insightConnector.getIntegerField("COLLECTIONID"));
	
				// map each uniquecollectionID to its institutionID~collectionID~uniquecollectionID prefix
				if (!collectionPrefixMap.containsKey(uniqueCollectionID)) {
					// The first row seen for a unique collection ID sets its prefix; later rows
					// for the same ID are ignored.
					collectionPrefixMap.put(uniqueCollectionID, institutionID + "~" + collectionID + "~" + uniqueCollectionID);
				} // if
				
				insightConnector.next();
			} // while
	
			// get all groups of GROUPTYPE 2
			insightConnector.setQuery("SELECT UNIQUECOLLECTIONID, GROUPID, NAME, GROUPTYPE FROM IRGROUPS WHERE GROUPTYPE = 2;");
			insightConnector.runQuerySafe();

			// create a list of luna mediagroup ids
			// mediaGroupsMap is indexed by the Insight groupID and stores the Luna MediaGroupID generated
			Map mediaGroupsMap = new HashMap();
			Integer insightGroupID = new Integer(-1);
			String groupName;
			Integer lunaMediaGroupID = new Integer(-1);

			// get the data from the database and insert them into Luna's tables
			while (insightConnector.more()) {
				groupName = insightConnector.getStringField("NAME");		
				insightGroupID = new Integer(insightConnector.getIntegerField("GROUPID"));
				// The empty password and description become '' (an empty string literal, not
				// NULL); a failed insert stores -1 as the Luna ID.
				lunaMediaGroupID = new Integer(addMediaGroups(USER_ID, FOLDER_ID, groupName, "", "", PUBLICLY_VIEWABLE, groupName, lunaConnector));
				mediaGroupsMap.put(insightGroupID, lunaMediaGroupID);
				insightConnector.next();
			} // while
	
	
			// get image ids and group names 
			insightConnector.setQuery("SELECT IRGROUPS.GROUPID, IRGROUPS.NAME, IROBJECTIMAGEMAP.OBJECTID, IROBJECTIMAGEMAP.IMAGEID, IRGROUPS.UNIQUECOLLECTIONID FROM IRGROUPS " +
					"LEFT JOIN IRGROUPIMAGEMAP ON IRGROUPS.GROUPID = IRGROUPIMAGEMAP.GROUPID " +
					"LEFT JOIN IROBJECTIMAGEMAP ON IRGROUPIMAGEMAP.IMAGEID = IROBJECTIMAGEMAP.IMAGEID " +
					"WHERE GROUPTYPE = 2;");
			insightConnector.runQuerySafe();
	
			// This LEFT JOIN query serves only the count, which also includes a row for each group
			// that has no images.
			if (insightConnector.more()) {
				System.out.println("\n" + COMPONENT_CODE + ": Adding " + insightConnector.getRowCount() + " images to media groups...");
			}

				
				// collectionPrefix for each image so that we can create a unique image id for lookup
				String collectionPrefix = null;
				Integer imageID = -1;
				Integer objectID = -1;
	        	Integer mediaGroupID = -1;
	        	Integer mediaSequence = -1;
	        	// Maps each Insight group ID to the next sequence number to use in that group.
	        	Map lastMediaSequence = new HashMap();
				String mediaID = null;
	        	// create the mappings between images and media groups
	        	insightConnector.setQuery("SELECT IRGROUPS.GROUPID, IRGROUPS.NAME, IROBJECTIMAGEMAP.OBJECTID, IROBJECTIMAGEMAP.IMAGEID, IRGROUPS.UNIQUECOLLECTIONID FROM IRGROUPS " +
	        			"INNER JOIN IRGROUPIMAGEMAP ON IRGROUPS.GROUPID = IRGROUPIMAGEMAP.GROUPID " +
						"INNER JOIN IROBJECTIMAGEMAP ON IRGROUPIMAGEMAP.IMAGEID = IROBJECTIMAGEMAP.IMAGEID " +
	        			"WHERE GROUPTYPE = 2 ORDER BY IRGROUPS.GROUPID, IROBJECTIMAGEMAP.OBJECTID;");
				insightConnector.runQuerySafe();
	        	
				int numImagesAdded = 0;
				int previousInsightGroupID = -1;
				String previousGroupName = null;

	        	while (insightConnector.more()) {				
					insightGroupID = new Integer(insightConnector.getIntegerField("GROUPID"));
					// A collection missing from the VCID 'NA' query above gives a null prefix, and
					// createMediaID then gives no media ID, so the image is skipped.
					collectionPrefix = (String) collectionPrefixMap.get(new Integer(insightConnector.getIntegerField("UNIQUECOLLECTIONID")));
    				// IMAGEID is read as a string and parsed; a non-numeric value throws and ends
    				// the run.
    				imageID = new Integer(Integer.parseInt(insightConnector.getStringField("IMAGEID")));
					objectID = new Integer(insightConnector.getIntegerField("OBJECTID"));
					
					// make sure each group contains a value in the lastMediaSequence map
					// we need to add this to the addMediaGroupMediaMapping below
					if (!lastMediaSequence.containsKey(insightGroupID))
					{
						lastMediaSequence.put(insightGroupID, new Integer(0));
					}					

					mediaID = createMediaID(collectionPrefix, objectID, imageID);
					mediaSequence = (Integer)lastMediaSequence.get(insightGroupID);
					
					// get the mediaGroupID from the mediaGroupsMap
					mediaGroupID = (Integer)mediaGroupsMap.get(insightGroupID);
					
					// -1 marks that no group has been seen yet, so a real group ID of -1 would not
					// be told apart.
					if (previousInsightGroupID == -1) {
						
						// this is executed for the first group only
						previousInsightGroupID = insightGroupID;
						previousGroupName = insightConnector.getStringField("NAME");
						
					} else
					{
						// this only triggers if there is a change in groups
						if ( previousInsightGroupID != insightGroupID.intValue()) {

							// status print the name and number of images added by groupID
							System.out.println(COMPONENT_CODE + ": Added " + numImagesAdded + " images to " + previousGroupName);
							
							numImagesAdded = 0;
							previousInsightGroupID = insightGroupID;
							previousGroupName = insightConnector.getStringField("NAME");
						}
					}

		        		// Rows with no media ID, or of a group whose insert failed (-1), are skipped
		        		// and do not use up a sequence number, so each group's sequences stay
		        		// 0, 1, 2... with no gaps.
		        		if ((mediaID != null) && (mediaGroupID.intValue() != -1))
		        		{	            		
		        			addMediaGroupMediaMapping(mediaGroupID, mediaID, mediaSequence, lunaConnector);
		        			numImagesAdded++;
							// The sequence advances once the call returns, even if the insert
							// failed, because addMediaGroupMediaMapping reports errors without
							// throwing.
							lastMediaSequence.put(insightGroupID, new Integer(mediaSequence.intValue() + 1));
		        		}
		        		
					insightConnector.next();
			} // while

	        	// status print for the last group
	        	if (previousInsightGroupID != -1) {
	        		System.out.println(COMPONENT_CODE + ": Added " + numImagesAdded + " images to " + previousGroupName);
	        	}
		}catch (Exception e)
	        {
		        System.err.println("Couldn't Connect to database" + e.getMessage());
		        return;
	        }

		finally
		{
			if(insightConnector != null)
				insightConnector.close();
			if(lunaConnector != null)
				lunaConnector.close();
		}


	}	

		

}
