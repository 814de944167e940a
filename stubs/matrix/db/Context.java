// Stand-in for the PLM server's Java API, with an in-memory database: not the server's own code.
package matrix.db;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.StringList;

/**
 * A session on the server. A fresh one is an empty database of business objects and
 * relationships (each a physical id and an id) and of connections.
 */
public class Context {

	private final Map<String, String> customData = new HashMap<>();
	final Map<String, String> businessObjects = new HashMap<>();
	final Map<String, String> relationships = new HashMap<>();

	/**
	 * Connections by id, for MqlUtil. Each is a map of "id", "type", its source end ("from" or
	 * "fromrel") and "to".
	 */
	public final Map<String, Map<String, String>> connections = new LinkedHashMap<>();

	public Context() {
	}

	public String getCustomData(String name) {
		return customData.get(name);
	}

	public void setCustomData(String name, String value) {
		customData.put(name, value);
	}

	public void addBusinessObject(String physicalId, String id) {
		businessObjects.put(physicalId, id);
	}

	public void addRelationship(String physicalId, String id) {
		relationships.put(physicalId, id);
	}

	/** Answers the selects for one physical id of the given kind; an unknown one is refused. */
	Map<String, String> select(Map<String, String> ids, String physicalId, StringList selects) throws Exception {
		String id = ids.get(physicalId);
		if (id == null) {
			throw new Exception("No object or relationship has the physical id " + physicalId);
		}
		Map<String, String> row = new HashMap<>();
		for (String select : selects) {
			if (!select.equals("id")) {
				throw new Exception("Selectable not served: " + select);
			}
			row.put(select, id);
		}
		return row;
	}
}
