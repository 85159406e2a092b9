/*
 * Opens one TCP socket in the constructor and speaks a line-based text protocol over it. request()
 * writes one line and collects the answer. getConfigurationInfo builds on request() to fill in a
 * collection's unique ID, and closeConnections ends the socket. All calls share one reader and
 * writer, so requests must not overlap.
 */
package com.talrabex.insight.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of the server of one collection, connected to its address and port. A request is one
 * line of tab-separated fields; the answer is lines up to an empty one. I/O failures are thrown
 * as UncheckedIOException.
 */
public class InsightSmartClient {

	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	public InsightSmartClient(TrinityCollectionInfo info) {
		try {
			Debug.debugOut("Connecting to " + info.serverAddress + ":" + info.serverPort, 3);
			socket = new Socket(info.serverAddress, info.serverPort);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Autoflush is on, so each println reaches the server before request() starts reading
			// the answer.
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Asks the server for its configuration.
	 * @return info, with the server's unique collection ID (null when it has none)
	 */
	public TrinityCollectionInfo getConfigurationInfo(TrinityCollectionInfo info, Object unused) {
		List<String> answer = request("CONFIG", info.institutionID, info.collectionID);
		// Only the first answer line counts; a line that is not an integer makes Integer.valueOf
		// throw NumberFormatException.
		info.uniqueCollectionID = answer.isEmpty() ? null : Integer.valueOf(answer.get(0));
		return info;
	}

	List<String> request(String... fields) {
		try {
			out.println(String.join("\t", fields));
			List<String> answer = new ArrayList<>();
			// A null line means the server closed the stream; the lines read so far are returned
			// rather than waiting for an empty line.
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				answer.add(line);
			}
			Debug.debugOut(fields[0] + " answered " + answer, 3);
			return answer;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void closeConnections() {
		try {
			socket.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
