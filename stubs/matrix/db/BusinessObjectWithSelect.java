// Stand-in for the PLM server's Java API, with an in-memory database: not the server's own code.
package matrix.db;

import java.util.Map;

/** A business object with the values of the selects asked for. */
public class BusinessObjectWithSelect {

	private final Map<String, String> values;

	BusinessObjectWithSelect(Map<String, String> values) {
		this.values = values;
	}

	public String getSelectData(String select) {
		return values.get(select);
	}
}
