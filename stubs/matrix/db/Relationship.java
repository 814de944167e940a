// Stand-in for the PLM server's Java API, with an in-memory database: not the server's own code.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class Relationship {

	/** One row per physical id, in order; an unknown physical id throws. */
	public static List<RelationshipWithSelect> getSelectRelationshipData(Context context, String[] physicalIds, StringList selects) throws Exception {
		List<RelationshipWithSelect> rows = new ArrayList<>();
		for (String physicalId : physicalIds) {
			rows.add(new RelationshipWithSelect(context.select(context.relationships, physicalId, selects)));
		}
		return rows;
	}
}
