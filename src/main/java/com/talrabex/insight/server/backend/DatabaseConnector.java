/*
 * Wraps one JDBC connection that opens on the first query and is reused until close(). A caller
 * sets the SQL with setQuery, runs runQuerySafe or runUpdateQuery, then walks rows with more() and
 * next() and reads the current row's columns by name. The whole result is copied into maps keyed
 * by lower-cased column label before the statement closes, so reading fields never touches the
 * database. SQLExceptions are rethrown as JdbcConnectorError.
 */
package com.talrabex.insight.server.backend;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Runs queries on one database. A SELECT's rows are all held, and read from the current row on;
 * column names are matched in any case. close() closes the connection and drops the result: the
 * next query opens a new connection.
 */
public class DatabaseConnector {

	private final String connectString;
	private final Properties driverProperties;
	/**
	 * Null before the first query and again after close().
	 */
	private Connection connection;
	private String query;
	private List<Map<String, Object>> rows;
	private int currentRow;

	DatabaseConnector(String connectString, Properties driverProperties) {
		this.connectString = connectString;
		this.driverProperties = driverProperties;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Runs the SELECT and holds all of its rows, at the first one.
	 */
	public void runQuerySafe() {
		// The Statement and ResultSet close at the end of this try, so every row must be copied
		// out inside it.
		try (Statement statement = connection().createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
			ResultSetMetaData columns = resultSet.getMetaData();
			rows = new ArrayList<>();
			while (resultSet.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= columns.getColumnCount(); i++) {
					// Labels follow AS aliases; two columns with the same lower-cased label leave
					// only the later value.
					row.put(columns.getColumnLabel(i).toLowerCase(Locale.ROOT), resultSet.getObject(i));
				}
				rows.add(row);
			}
			currentRow = 0;
		} catch (SQLException e) {
			throw new JdbcConnectorError(e.getMessage(), e);
		}
	}

	/**
	 * Runs an INSERT or UPDATE.
	 */
	public void runUpdateQuery() {
		// Drops any earlier result, so more() is false after an update.
		rows = null;
		try (Statement statement = connection().createStatement()) {
			statement.executeUpdate(query);
		} catch (SQLException e) {
			throw new JdbcConnectorError(e.getMessage(), e);
		}
	}

	public boolean more() {
		// False before any query, after an update or close(), and once next() has passed the last
		// row.
		return rows != null && currentRow < rows.size();
	}

	public void next() {
		// Nothing is checked here: reading a field past the last row throws
		// IndexOutOfBoundsException.
		currentRow++;
	}

	public String getStringField(String name) {
		Object value = field(name);
		return value == null ? null : value.toString();
	}

	/**
	 * @return the field as an int, 0 when it is NULL
	 */
	public int getIntegerField(String name) {
		Object value = field(name);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		// Other values are parsed from their trimmed text, so the string ' 12 ' gives 12; text
		// that is not an int throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.toString().trim());
	}

	/**
	 * @return the number of rows of the last result
	 */
	public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}

	public void close() {
		rows = null;
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				throw new JdbcConnectorError(e.getMessage(), e);
			} finally {
				connection = null;
			}
		}
	}

	private Object field(String name) {
		// An unknown column name gives null, so getStringField returns null and getIntegerField
		// returns 0.
		return rows.get(currentRow).get(name.toLowerCase(Locale.ROOT));
	}

	private Connection connection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(connectString, driverProperties);
		}
		return connection;
	}
}
