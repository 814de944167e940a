// Stand-in for the PLM server's Java API, with an in-memory database: not the server's own code.
package com.matrixone.apps.domain.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import matrix.db.Context;

/**
 * Runs the connection commands the trigger sends against the context's data. Each whole token
 * $1, $2, ... is replaced by its argument; any other command is refused, as the server would.
 */
public class MqlUtil {

	private static final List<String> SOURCE_ENDS = List.of("from", "fromrel");
	private static final List<String> QUERY_KEYS = List.of("from", "fromrel", "to", "relationship", "select");
	private static final Map<String, String> SELECTS = Map.of("id", "id", "to.id", "to");

	public static String mqlCommand(Context context, String command, boolean option, String... args) throws Exception {
		return mqlCommand(context, command, args);
	}

	public static String mqlCommand(Context context, String command, String... args) throws Exception {
		String[] tokens = command.trim().split("\\s+");
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].matches("\\$\\d+")) {
				int index = Integer.parseInt(tokens[i].substring(1));
				if (index < 1 || index > args.length) {
					throw new Exception("No argument for " + tokens[i] + " in: " + command);
				}
				tokens[i] = args[index - 1];
			}
		}
		if (tokens.length > 1 && tokens[1].equals("connection")) {
			switch (tokens[0]) {
				case "query":
					return query(context, tokens);
				case "add":
					return add(context, tokens);
				case "modify":
					return modify(context, tokens);
			}
		}
		throw refused(tokens);
	}

	// query connection [from X | fromrel X] [to Y] relationship R [select F] [dump]
	private static String query(Context context, String[] tokens) throws Exception {
		Map<String, String> match = new HashMap<>();
		String field = null;
		for (int i = 2; i < tokens.length; i++) {
			if (tokens[i].equals("dump")) {
				continue;
			}
			if (!QUERY_KEYS.contains(tokens[i]) || i + 1 == tokens.length) {
				throw refused(tokens);
			}
			String key = tokens[i];
			String value = tokens[++i];
			if (key.equals("select")) {
				field = SELECTS.get(value);
				if (field == null) {
					throw refused(tokens);
				}
			}
			else {
				match.put(key.equals("relationship") ? "type" : key, value);
			}
		}
		StringJoiner lines = new StringJoiner("\n");
		for (Map<String, String> connection : context.connections.values()) {
			if (connection.entrySet().containsAll(match.entrySet())) {
				lines.add(connection.get("type") + (field == null ? "" : "," + connection.get(field)));
			}
		}
		return lines.toString();
	}

	// add connection R from|fromrel X to Y
	private static String add(Context context, String[] tokens) throws Exception {
		if (tokens.length != 7 || !SOURCE_ENDS.contains(tokens[3]) || !tokens[5].equals("to")) {
			throw refused(tokens);
		}
		Map<String, String> connection = new HashMap<>();
		// Connections are never removed, so the count gives a new id.
		String id = "conn." + (context.connections.size() + 1);
		connection.put("id", id);
		connection.put("type", tokens[2]);
		connection.put(tokens[3], tokens[4]);
		connection.put("to", tokens[6]);
		context.connections.put(id, connection);
		return "";
	}

	// modify connection ID from|fromrel|to X
	private static String modify(Context context, String[] tokens) throws Exception {
		if (tokens.length != 5 || !context.connections.containsKey(tokens[2]) || !(SOURCE_ENDS.contains(tokens[3]) || tokens[3].equals("to"))) {
			throw refused(tokens);
		}
		Map<String, String> connection = context.connections.get(tokens[2]);
		if (SOURCE_ENDS.contains(tokens[3])) {
			connection.keySet().removeAll(SOURCE_ENDS);
		}
		connection.put(tokens[3], tokens[4]);
		return "";
	}

	private static Exception refused(String[] tokens) {
		return new Exception("Command refused: " + String.join(" ", tokens));
	}
}
