/*
 * Seeds a fresh Context before each test, fires managePointingSppRelation or
 * copyPointedSppRelation, and reads the SPPRelations back through the same query command. fire
 * stores a whole change log and an index in custom data, so each test picks its event by number
 * inside a log string. The tests cover REPLACE, SPLIT, NEWVERSION and CLONE events with
 * business-object and relationship sources, missing or malformed data, and repeated firing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the trigger as the server does, against the stand-in in stubs/. */
class emxSpaceUsageTriggerTest {

	/**
	 * PA and PB are the physical ids that seed gives a and b.
	 */
	static final String SPLIT_A_INTO_B = "EVENTID 1 x SPLIT SOURCEBO PA TARGETBO PB";
	/**
	 * assertEquals compares lists in order; connections keep insertion order, so queries list x
	 * before y.
	 */
	static final List<String> X_Y = List.of("x", "y");

	Context context;

	/** Objects a, b, c, x, y and relationships r, s; a and r each have SPPRelations to x and y. */
	@BeforeEach
	void seed() throws Exception {
		context = new Context();
		for (String id : new String[] { "a", "b", "c", "x", "y" }) {
			context.addBusinessObject("P" + id.toUpperCase(), id);
		}
		context.addRelationship("PR", "r");
		context.addRelationship("PS", "s");
		// The loop adds a→x, r→x, a→y and r→y as conn.1 to conn.4, and every query returns them in
		// that order.
		for (String to : X_Y) {
			MqlUtil.mqlCommand(context, "add connection $1 $2 $3 to $4", "SPPRelation", "from", "a", to);
			MqlUtil.mqlCommand(context, "add connection $1 $2 $3 to $4", "SPPRelation", "fromrel", "r", to);
		}
	}

	void fire(String changeLog, String index) {
		context.setCustomData("Change_Log", changeLog);
		context.setCustomData("Change_Log_Index", index);
		// Both calls get empty args because the event comes from custom data.
		new emxSpaceUsageTrigger_mxJPO(context, new String[0]).managePointingSppRelation(context, new String[0]);
	}

	/** The ids at the other end of the SPPRelations matching the query words, such as "from", "a". */
	List<String> spp(String key, String id, String select) throws Exception {
		List<String> ends = new ArrayList<>();
		for (String line : MqlUtil.mqlCommand(context, "query connection $1 $2 relationship $3 select $4 dump", key, id, "SPPRelation", select).split("\n")) {
			if (!line.isEmpty()) {
				ends.add(line.split(",")[1]);
			}
		}
		return ends;
	}

	/**
	 * These are the seeded state: a and r each point to x and y, and b has none.
	 */
	void assertUnchanged() throws Exception {
		assertEquals(X_Y, spp("from", "a", "to.id"));
		assertEquals(X_Y, spp("fromrel", "r", "to.id"));
		assertEquals(List.of(), spp("from", "b", "to.id"));
	}

	@Test
	void replaceMovesSppRelationsToTheReplacement() throws Exception {
		fire("EVENTID 1 x REPLACE SOURCEBO PA TARGETBO PB", "1");
		assertEquals(X_Y, spp("from", "b", "to.id"));
		assertEquals(List.of(), spp("from", "a", "to.id"));
		// Event 1 is malformed and index 2 skips it; the REPLACE then moves b's connections on to
		// c.
		fire("EVENTID 1 x MALFORMED EVENTID 2 x REPLACE SOURCEBO PB TARGETBO PC", "2");
		assertEquals(X_Y, spp("from", "c", "to.id"));
	}

	@Test
	void splitGivesTheTargetItsOwnSppRelations() throws Exception {
		fire(SPLIT_A_INTO_B, "1");
		assertEquals(X_Y, spp("from", "b", "to.id"));
		assertEquals(X_Y, spp("from", "a", "to.id"));
	}

	@Test
	void newVersionGetsTheSppRelations() throws Exception {
		fire("EVENTID 1 x NEWVERSION SOURCEBO PA TARGETBO PC", "1");
		assertEquals(X_Y, spp("from", "c", "to.id"));
		assertEquals(X_Y, spp("from", "a", "to.id"));
	}

	@Test
	void copyPointedSppRelationPointsThemToTheNewBlueprint() throws Exception {
		new emxSpaceUsageTrigger_mxJPO(context, new String[] { "x", "c" }).copyPointedSppRelation(context, new String[] { "x", "c" });
		assertEquals(List.of("c", "y"), spp("from", "a", "to.id"));
		assertEquals(List.of("c", "y"), spp("fromrel", "r", "to.id"));
		assertEquals(List.of(), spp("to", "x", "id"));
	}

	@Test
	void replaceOfRelationshipMovesFromrelConnections() throws Exception {
		// SOURCEREL and TARGETREL name relationships, so only r's fromrel connections are expected
		// to move, and a's stay.
		fire("EVENTID 1 x REPLACE SOURCEREL PR TARGETREL PS", "1");
		assertEquals(X_Y, spp("fromrel", "s", "to.id"));
		assertEquals(List.of(), spp("fromrel", "r", "to.id"));
		assertEquals(X_Y, spp("from", "a", "to.id"));
	}

	@Test
	void replaceOfASplitTargetAndCloneChangeNothing() throws Exception {
		// Index 2 picks the REPLACE of a, which event 1 made a split target; the test expects
		// neither this nor a CLONE to change anything.
		fire("EVENTID 1 x SPLIT SOURCEBO PC TARGETBO PA EVENTID 2 x REPLACE SOURCEBO PA TARGETBO PB", "2");
		fire("EVENTID 1 x CLONE SOURCEBO PA TARGETBO PB", "1");
		assertUnchanged();
	}

	@Test
	void onlyTheIndexedEventIsHandled() throws Exception {
		// Index 1 picks only the SPLIT; the REPLACE of a by c that follows must not run.
		fire(SPLIT_A_INTO_B + " EVENTID 2 x REPLACE SOURCEBO PA TARGETBO PC", "1");
		assertEquals(X_Y, spp("from", "b", "to.id"));
		assertEquals(List.of(), spp("from", "c", "to.id"));
		assertEquals(X_Y, spp("from", "a", "to.id"));
	}

	@Test
	void missingCustomDataOrMarkerChangesNothing() throws Exception {
		// A null log, a null index, and an entry with no EVENTID marker are each expected to
		// change nothing.
		fire(null, "1");
		fire(SPLIT_A_INTO_B, null);
		fire("1 x SPLIT SOURCEBO PA TARGETBO PB", "1");
		assertUnchanged();
	}

	@Test
	void unknownPhysicalIdChangesNothingAndMalformedEntryIsSkipped() throws Exception {
		// PUNKNOWN is not seeded, so looking it up throws; fire is expected to return normally and
		// leave the graph unchanged.
		fire("EVENTID 1 x SPLIT SOURCEBO PA TARGETBO PUNKNOWN", "1");
		assertUnchanged();
		// The first entry breaks off into a second entry with the same event number, and that
		// complete entry is still expected to be handled.
		fire("EVENTID 1 x SPLIT SOURCEBO EVENTID 1 x SPLIT SOURCEBO PA TARGETBO PB", "1");
		assertEquals(X_Y, spp("from", "b", "to.id"));
	}

	@Test
	void splitHandledTwiceAddsNoSecondConnection() throws Exception {
		// Handling the same split twice must still leave b with one connection to x and one to y.
		fire(SPLIT_A_INTO_B, "1");
		fire(SPLIT_A_INTO_B, "1");
		assertEquals(X_Y, spp("from", "b", "to.id"));
	}

	@Test
	void copyPointedSppRelationWithFewerThanTwoArgumentsChangesNothing() throws Exception {
		new emxSpaceUsageTrigger_mxJPO(context, new String[] { "x" }).copyPointedSppRelation(context, new String[] { "x" });
		assertUnchanged();
	}
}
