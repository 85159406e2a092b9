/*
 * Test helpers that read JDBC settings from a properties file in the working directory.
 * connector() builds a DatabaseConnector the same way the exporters do. sql() goes straight
 * through DriverManager, so tables can be seeded and inspected without that class.
 */
package com.talrabex;

import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.backend.DatabaseConnector;
import com.talrabex.insight.server.backend.DatabaseConnectorGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Reaches the stand-in database that a settings file of the working folder points at.
 */
public final class TestDatabases {

	private static String url(Properties settings) {
		// DatabaseConnect is used when present, UserDatabaseConnect otherwise; null when the file
		// has neither.
		return settings.getProperty("DatabaseConnect", settings.getProperty("UserDatabaseConnect"));
	}

	/**
	 * @return a DatabaseConnector as the exporters make it from the settings file
	 */
	public static DatabaseConnector connector(String settingsFile) throws Exception {
		Properties settings = InsightUtilities.loadProperties(settingsFile);
		return DatabaseConnectorGenerator.getCustomGenerator(settings).getConnector(url(settings));
	}

	/**
	 * @return the rows of the statements that give a result, their columns joined by '|'
	 */
	public static List<String> sql(String settingsFile, String... statements) throws Exception {
		Properties settings = InsightUtilities.loadProperties(settingsFile);
		List<String> rows = new ArrayList<>();
		// The whole settings file is passed as driver properties, so keys such as user and
		// password reach the driver along with the rest.
		try (Connection connection = DriverManager.getConnection(url(settings), settings); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				// execute returns true only for statements that give a result set, so INSERT and
				// TRUNCATE add no rows; the statements run in order on one connection.
				if (statement.execute(sql)) {
					ResultSet result = statement.getResultSet();
					while (result.next()) {
						StringJoiner row = new StringJoiner("|");
						for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
							// getString gives null for SQL NULL, which StringJoiner writes as the
							// text null.
							row.add(result.getString(i));
						}
						rows.add(row.toString());
					}
				}
			}
		}
		return rows;
	}
}
