// Stand-in for the PLM server's Java API: not the server's own code.
package matrix.util;

import java.util.ArrayList;

/** A list of strings, such as the selects of a query. */
public class StringList extends ArrayList<String> {
}
