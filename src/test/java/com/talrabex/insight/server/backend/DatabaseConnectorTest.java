/*
 * Checks DatabaseConnector on the database that LunaServer.dat names: column lookup in any case,
 * NULL handling, reuse after close, and the wrapping of driver errors.
 */
package com.talrabex.insight.server.backend;

import static com.talrabex.TestDatabases.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DatabaseConnectorTest {

	@Test
	void readsColumnsInAnyCaseAndIsUsedAgainAfterClose() throws Exception {
		DatabaseConnector connector = connector("LunaServer.dat");
		// Gives two rows, 7 with a NULL and then 8 with 9; the cast gives the NULL column an
		// integer type so that the UNION is valid.
		connector.setQuery("SELECT 7 AS NUMBER, NULL::integer AS nothing UNION ALL SELECT 8, 9");
		connector.runQuerySafe();
		assertEquals(2, connector.getRowCount());
		assertEquals(7, connector.getIntegerField("number"));
		assertEquals("7", connector.getStringField("NUMBER"));
		assertNull(connector.getStringField("NOTHING"));
		// The same NULL reads as 0 through getIntegerField but as null through getStringField.
		assertEquals(0, connector.getIntegerField("Nothing"));
		connector.next();
		assertEquals(9, connector.getIntegerField("NOTHING"));
		connector.close();
		// close() drops the rows, so more() is false even though the second row was never passed.
		assertFalse(connector.more());

		// The next query opens a new connection; the text '12' checks that getIntegerField parses
		// values that are not numbers.
		connector.setQuery("SELECT '12' AS TEXT");
		connector.runQuerySafe();
		assertTrue(connector.more());
		assertEquals(12, connector.getIntegerField("TEXT"));
		connector.close();
	}

	@Test
	void failedStatementThrowsJdbcConnectorErrorWithTheDriversMessage() throws Exception {
		DatabaseConnector connector = connector("LunaServer.dat");
		connector.setQuery("INSERT INTO NOSUCHTABLE VALUES (1)");
		JdbcConnectorError error = assertThrows(JdbcConnectorError.class, connector::runUpdateQuery);
		// The database folds unquoted names to lower case, so the driver's message names
		// nosuchtable.
		assertTrue(error.getMessage().contains("nosuchtable"), error.getMessage());
		connector.close();
	}
}
