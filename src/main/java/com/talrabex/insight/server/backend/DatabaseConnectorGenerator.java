/*
 * Factory that gives one set of driver properties to every DatabaseConnector it makes; the
 * constructor is private, so getCustomGenerator is the only way to get one.
 */
package com.talrabex.insight.server.backend;

import java.util.Properties;

/**
 * Makes DatabaseConnectors whose connections take the JDBC driver settings (such as user and
 * password) in the given properties.
 */
public class DatabaseConnectorGenerator {

	private final Properties driverProperties;

	private DatabaseConnectorGenerator(Properties driverProperties) {
		this.driverProperties = driverProperties;
	}

	public static DatabaseConnectorGenerator getCustomGenerator(Properties driverProperties) {
		return new DatabaseConnectorGenerator(driverProperties);
	}

	/**
	 * @param connectString the JDBC URL of the database
	 */
	public DatabaseConnector getConnector(String connectString) {
		// Each call gives a new connector with its own connection; connectors share only the
		// properties object.
		return new DatabaseConnector(connectString, driverProperties);
	}
}
