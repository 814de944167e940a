// Stand-in for the PLM server's Java API, with an in-memory database: not the server's own code.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class BusinessObject {

	/** One row per physical id, in order; an unknown physical id throws. */
	public static List<BusinessObjectWithSelect> getSelectBusinessObjectData(Context context, String[] physicalIds, StringList selects) throws Exception {
		List<BusinessObjectWithSelect> rows = new ArrayList<>();
		for (String physicalId : physicalIds) {
			rows.add(new BusinessObjectWithSelect(context.select(context.businessObjects, physicalId, selects)));
		}
		return rows;
	}
}
