/*
 * Checks MediaGroupExport.main end to end: it seeds the source tables through TestDatabases.sql,
 * runs the export, and reads back the target tables. Both databases are emptied before and after
 * each test. RESTART IDENTITY resets the target IDs so that ordering by ID follows insertion.
 */
package com.talrabex.MediaGroupExport;

import static com.talrabex.TestDatabases.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MediaGroupExportTest {

	@BeforeEach
	@AfterEach
	void emptyTables() throws Exception {
		sql("InsightServer.dat", "TRUNCATE IRCOLLECTIONCONFIGURATIONINFO, IRGROUPS, IRGROUPIMAGEMAP, IROBJECTIMAGEMAP");
		sql("LunaServer.dat", "TRUNCATE MEDIAGROUPS, MEDIAGROUPMEDIAMAP RESTART IDENTITY");
	}

	@Test
	void exportsGroupsOfTypeTwoWithTheirImagesInSequence() throws Exception {
		// Group 3 has type 1 and is expected to be left out; group 2 has no images but is still
		// expected; the doubled quote checks that an apostrophe survives the export.
		sql("InsightServer.dat",
				"INSERT INTO IRCOLLECTIONCONFIGURATIONINFO VALUES ('LUNA', 1, 101, 'NA'), ('LUNA', 2, 102, 'V1')",
				"INSERT INTO IRGROUPS VALUES (1, 'O''Neil', 2, 101), (2, 'Empty', 2, 101), (3, 'Other type', 1, 101), (4, 'Maps', 2, 101), (0, 'Virtual', 2, 102)",
				"INSERT INTO IROBJECTIMAGEMAP VALUES (11, 110), (10, 100), (12, 120), (13, 130)",
				"INSERT INTO IRGROUPIMAGEMAP VALUES (1, 110), (1, 100), (3, 120), (4, 120), (0, 130)");

		MediaGroupExport.main(new String[0]);

		assertEquals(List.of("O'Neil|-1|0|O'Neil", "Empty|-1|0|Empty", "Maps|-1|0|Maps", "Virtual|-1|0|Virtual"),
				sql("LunaServer.dat", "SELECT DISPLAYNAME, USERID, FOLDERID, NAME FROM MEDIAGROUPS ORDER BY ID"));
		// Expected media IDs join institution, collection, unique collection ID 101, object ID and
		// image ID with '~'. Sequence numbers start at 0 with the lower IDs first, so image 100
		// comes before 110 even though it was mapped second.
		assertEquals(List.of("O'Neil|LUNA~1~101~10~100|0", "O'Neil|LUNA~1~101~11~110|1", "Maps|LUNA~1~101~12~120|0"),
				sql("LunaServer.dat", "SELECT G.NAME, M.MEDIAID, M.MEDIASEQUENCE FROM MEDIAGROUPMEDIAMAP M JOIN MEDIAGROUPS G ON G.ID = M.MEDIAGROUPID ORDER BY G.ID, M.MEDIASEQUENCE"));
	}
}
