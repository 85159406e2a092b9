/*
 * Tests UserShareExport against the user and target databases and a server listening on localhost
 * at InsightUserClient.PORT. Each test starts and ends with emptied tables, cleared static maps of
 * UserShareExport, and the share folder deleted, because the exporter keeps its state in static
 * fields between calls. Group files are written as serialized ImageGroupFiles with their package
 * name rewritten. printed() captures console output so that reported errors can be asserted.
 */
package com.talrabex.UserShareExport;

import static com.talrabex.TestDatabases.connector;
import static com.talrabex.TestDatabases.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrabex.insight.server.ImageGroupFile;
import com.talrabex.insight.server.ImageInGroup;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.backend.DatabaseConnector;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the Insight server stand-in (stubs/InsightServerStandIn.java) running with its data file.
 */
class UserShareExportTest {

	/**
	 * Relative to the working directory; emptyTables deletes it so that a file from one test
	 * cannot leak into the next.
	 */
	private static final Path SHARE_DIR = Path.of("Image-Group-Files", "Maps ab-1");

	@BeforeEach
	@AfterEach
	void emptyTables() throws Exception {
		sql("InsightUserServer.dat", "TRUNCATE COLLECTIONS, USERLIST, USERSHARES, USERSHAREFOLDERS");
		sql("LunaServer.dat", "TRUNCATE USERS, FOLDERS, MEDIAGROUPS, MEDIAGROUPMEDIAMAP RESTART IDENTITY");
		UserShareExport.OFIDTOLFID.clear();
		UserShareExport.OSNAMETOLFID.clear();
		UserShareExport.TRIPLETTOUID.clear();
		if (Files.exists(SHARE_DIR)) {
			try (Stream<Path> files = Files.walk(SHARE_DIR)) {
				// Deepest paths come first because File.delete fails on a directory that still has
				// entries; the parent goes last and is removed only if it is then empty.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
			SHARE_DIR.getParent().toFile().delete();
		}
	}

	/** Writes a .grp file as Insight does, its classes recorded under another package. */
	private static void writeGroupFile(Path file, String groupName, ImageInGroup... images) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ImageGroupFile(groupName, new ArrayList<>(List.of(images))));
		}
		Files.createDirectories(file.getParent());
		// ISO-8859-1 maps every byte to one char and back, so the bytes survive the string
		// replace; both names have 15 characters, which keeps the recorded name lengths valid.
		Files.write(file, bytes.toString(StandardCharsets.ISO_8859_1).replace("insight.server.", "insight.legacy.").getBytes(StandardCharsets.ISO_8859_1));
	}

	/** @return what the call printed to System.out and System.err */
	private static String printed(Runnable call) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// System.out is already the capturing stream here, so stderr lands in the same buffer,
		// interleaved in print order.
		System.setErr(System.out);
		try {
			call.run();
		} finally {
			// Restored in finally, so a failing call does not leave later tests printing into the
			// buffer.
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	@Test
	void exportsUsersSharesFoldersAndGroupFiles() throws Exception {
		// The collection's server is localhost at PORT, the same server that answers the user
		// requests.
		sql("InsightUserServer.dat",
				"INSERT INTO COLLECTIONS VALUES ('LUNA', 1, 'localhost', " + InsightUserClient.PORT + ", 'NA')",
				"INSERT INTO USERLIST VALUES (1, 'ann', 'secret', 'Ann', 'Lee', 'ann@example.org'), (2, 'bob', 'pw', 'Bob', 'Ray', 'bob@example.org')",
				"INSERT INTO USERSHARES VALUES (10, 'Art & History', 1, NULL), (11, 'Maps', 1, 'ab-1'), (12, 'Trips', 2, NULL)",
				"INSERT INTO USERSHAREFOLDERS VALUES (10, 50, NULL, 'Oils', 1, 0), (10, 53, 51, 'Rembrandt', 1, 0), (10, 51, 50, 'Dutch', 1, 0), (12, 52, NULL, 'Rome', 2, 0)");
		writeGroupFile(SHARE_DIR.resolve("Atlas.grp"), "Atlas", new ImageInGroup("LUNA", "1", 7, 70), new ImageInGroup("LUNA", "1", 3, 30));

		UserShareExport.main(new String[0]);

		assertEquals(List.of("1|ann|1", "2|bob|1"), sql("LunaServer.dat", "SELECT ID, USERNAME, CREDENTIALSID FROM USERS ORDER BY ID"));
		// Shares come first as folders 1 to 3 with parent -1, then the top-level folders Oils and
		// Rome under their shares' folders. Dutch follows as 6 under Oils, and Rembrandt as 7
		// under Dutch: each parent is expected before its child, though Rembrandt's row was
		// inserted first.
		assertEquals(List.of("1|-1|1|Art & History", "2|-1|1|Maps", "3|-1|2|Trips", "4|1|1|Oils", "5|3|2|Rome", "6|4|1|Dutch", "7|6|1|Rembrandt"),
				sql("LunaServer.dat", "SELECT ID, PARENTFOLDERID, USERID, FOLDERNAME FROM FOLDERS ORDER BY ID"));
		// Sequence follows the order of images in the file, not their IDs: object 7 gets 0 and
		// object 3 gets 1; the group lands in folder 2, the Maps share, for user 1.
		assertEquals(List.of("Atlas|1|2|luna|LUNA~1~101~7~70|0", "Atlas|1|2|luna|LUNA~1~101~3~30|1"),
				sql("LunaServer.dat", "SELECT G.NAME, G.USERID, G.FOLDERID, G.PASSWORD, M.MEDIAID, M.MEDIASEQUENCE FROM MEDIAGROUPS G JOIN MEDIAGROUPMEDIAMAP M ON M.MEDIAGROUPID = G.ID ORDER BY M.MEDIASEQUENCE"));
	}

	@Test
	void groupFileLandsInItsFolderUnderNumericDirectoriesOrIsSkipped(@TempDir Path dir) throws Exception {
		// readGroupFiles is called without main, so the static target connector is set by hand.
		UserShareExport.DB_CONNECTOR_LUNA = connector("LunaServer.dat");
		// With identity reset, these rows get IDs 1, 2 and 3: a chain of three folders for user 5.
		sql("LunaServer.dat", "INSERT INTO FOLDERS (PARENTFOLDERID, USERID, FOLDERNAME) VALUES (-1, 5, 'Share'), (1, 5, 'Folder'), (2, 5, 'Subfolder')");
		// The share directory 'Art & History' is expected to be found through this key, which has
		// a space where the '&' is; Gone has no entry and is expected to be skipped.
		UserShareExport.OSNAMETOLFID.put("Art   History", 1);
		// Folder 51, the last numeric directory above Dutch.grp, maps to target folder 3, where
		// the group is expected.
		UserShareExport.OFIDTOLFID.put(51, 3);
		writeGroupFile(dir.resolve("Art & History/50/51/Dutch.grp"), "Dutch", new ImageInGroup("LUNA", "1", 1, 2));
		writeGroupFile(dir.resolve("Gone/50/Lost.grp"), "Lost");

		String printed = printed(() -> UserShareExport.readGroupFiles(dir.toFile()));

		assertTrue(printed.contains("Share 'Gone' no longer exist in Insight. Skipping"), printed);
		// The file carries no user, so the expected user 5 is the owner of target folder 3.
		assertEquals(List.of("Dutch|5|3"), sql("LunaServer.dat", "SELECT NAME, USERID, FOLDERID FROM MEDIAGROUPS"));
	}

	@Test
	void unreachableCollectionServerIsReportedAndTheNextStillGivesItsUid() throws Exception {
		int closedPort;
		// Binds any free port and closes it at once, leaving a port with nothing listening, so
		// connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		sql("InsightUserServer.dat", "INSERT INTO COLLECTIONS VALUES ('LUNA', 1, 'localhost', " + closedPort + ", 'NA'), ('LUNA', 2, 'localhost', " + InsightUserClient.PORT + ", 'NA')");

		DatabaseConnector connector = connector("InsightUserServer.dat");
		String printed = printed(() -> UserShareExport.buildUniqueCollectionIdMap(connector));

		assertTrue(printed.contains("Exception in buildUniqueCollectionIdMap()"), printed);
		// Only LUNA-2 is expected, keyed institution-collection with its ID as a string: the
		// failing first collection leaves no entry and does not stop the loop.
		assertEquals(Map.of("LUNA-2", "102"), UserShareExport.TRIPLETTOUID);
	}

	@Test
	void shareTestPrintsTheShareKeysOfCampus() {
		// Expects the share keys that the server at PORT lists for the account shareTest uses.
		String printed = printed(UserShareExport::shareTest);

		assertTrue(printed.contains("Key: Art & History") && printed.contains("Key: Maps"), printed);
	}
}
