/*
 * Stand-in for the Insight server and the collection servers, which this machine lacks. It listens
 * on 127.0.0.1 at InsightUserClient.PORT (8765) and answers InsightSmartClient and
 * InsightUserClient from its data file (insight-server.properties), read anew at each request.
 * A request is one line of tab-separated fields; the answer is lines ended by an empty one:
 *   CONFIG institution collection -> the unique collection ID, when the file has one
 *   AUTH user password            -> OK or NO
 *   COLLECTIONS user password     -> "collection<TAB>institution-collection" for each collection,
 *                                    then "share<TAB>name" for each share key when the password is right
 * Start it from the repository's root: java stubs/InsightServerStandIn.java [dataFile] [port]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class InsightServerStandIn {

	public static void main(String[] args) throws IOException {
		Path dataFile = Path.of(args.length > 0 ? args[0] : "stubs/insight-server.properties");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Insight server stand-in listening on " + server.getLocalSocketAddress());
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket, dataFile)).start();
			}
		}
	}

	static void serve(Socket socket, Path dataFile) {
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] request = line.split("\t", -1);
				Properties data = new Properties();
				try (Reader reader = Files.newBufferedReader(dataFile)) {
					data.load(reader);
				}
				boolean signedIn = request.length == 3 && request[2].equals(data.getProperty("user." + request[1] + ".password"));
				if (request[0].equals("CONFIG") && request.length == 3) {
					String uid = data.getProperty("collection." + request[1] + "-" + request[2]);
					if (uid != null) out.println(uid);
				} else if (request[0].equals("AUTH")) {
					out.println(signedIn ? "OK" : "NO");
				} else if (request[0].equals("COLLECTIONS")) {
					for (String key : data.stringPropertyNames()) {
						if (key.startsWith("collection.")) out.println("collection\t" + key.substring("collection.".length()));
					}
					if (signedIn) {
						for (String share : data.getProperty("user." + request[1] + ".shares", "").split(",")) {
							if (!share.isBlank()) out.println("share\t" + share.trim());
						}
					}
				}
				out.println();
			}
		} catch (IOException e) {
			System.err.println("Insight server stand-in: " + e);
		}
	}
}
