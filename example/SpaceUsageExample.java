/*
 * Builds a small graph of business objects and one relationship joined by SPPRelation connections,
 * then runs emxSpaceUsageTrigger_mxJPO once per job and prints every SPPRelation before and after
 * each run. Change_Log holds all three events from the start. fire picks one event by setting
 * Change_Log_Index, or calls copyPointedSppRelation when no event id is given. Every job shares
 * one Context, so each job sees the connections the earlier ones left.
 */
import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;

/**
 * Plays the server's part once for each job: seeds the stand-in database, fires the trigger as the
 * server does and prints the SPPRelations before and after.
 */
public class SpaceUsageExample {

	/**
	 * Each id is seeded under the physical id "PID-" plus its upper-cased form, so "plan.1"
	 * becomes "PID-PLAN.1" as the change log names it; sppRelations also queries each one as a
	 * "from" end.
	 */
	static final String[] OBJECTS = { "blueprint.a", "blueprint.b", "plan.1", "plan.2", "block.1", "block.2", "block.3" };

	public static void main(String[] args) throws Exception {
		Context context = new Context();
		for (String id : OBJECTS) {
			context.addBusinessObject("PID-" + id.toUpperCase(), id);
		}
		// shape.1 is seeded as a relationship, so it can only be a "fromrel" source end.
		context.addRelationship("PID-SHAPE.1", "shape.1");

		connect(context, "from", "plan.1", "blueprint.a");
		connect(context, "fromrel", "shape.1", "blueprint.a");
		connect(context, "from", "block.1", "plan.1");
		connect(context, "from", "block.1", "blueprint.a");

		// Event 2 splits the block.2 that event 1 brings in, so the jobs below must run in this
		// order.
		context.setCustomData("Change_Log",
				"EVENTID 1 x REPLACE SOURCEBO PID-BLOCK.1 TARGETBO PID-BLOCK.2\n"
				+ "EVENTID 2 x SPLIT SOURCEBO PID-BLOCK.2 TARGETBO PID-BLOCK.3\n"
				+ "EVENTID 3 x NEWVERSION SOURCEBO PID-PLAN.1 TARGETBO PID-PLAN.2");

		// A null event id selects copyPointedSppRelation, and the trailing strings become its
		// args.
		fire(context, "copyPointedSppRelation {blueprint.a, blueprint.b}", null, "blueprint.a", "blueprint.b");
		fire(context, "managePointingSppRelation, event 1: REPLACE block.1 by block.2", "1");
		fire(context, "managePointingSppRelation, event 2: SPLIT block.2 into block.3", "2");
		fire(context, "managePointingSppRelation, event 3: NEWVERSION plan.2 of plan.1", "3");
	}

	static void connect(Context context, String end, String from, String to) throws Exception {
		MqlUtil.mqlCommand(context, "add connection $1 $2 $3 to $4", "SPPRelation", end, from, to);
	}

	/** Fires managePointingSppRelation for the given event, or copyPointedSppRelation when it is null. */
	static void fire(Context context, String job, String eventId, String... args) throws Exception {
		System.out.println("=== " + job);
		System.out.println("SPPRelations before:\n" + sppRelations(context));
		emxSpaceUsageTrigger_mxJPO trigger = new emxSpaceUsageTrigger_mxJPO(context, args);
		if (eventId == null) {
			trigger.copyPointedSppRelation(context, args);
		}
		else {
			// Only the index changes between jobs; the log stays the same, so the index alone
			// selects the event.
			context.setCustomData("Change_Log_Index", eventId);
			trigger.managePointingSppRelation(context, args);
		}
		System.out.println("SPPRelations after:\n" + sppRelations(context));
	}

	static String sppRelations(Context context) throws Exception {
		StringBuilder lines = new StringBuilder();
		for (String end : new String[] { "from", "fromrel" }) {
			// shape.1 is the only relationship seeded, so it is the only "fromrel" source queried.
			for (String from : end.equals("from") ? OBJECTS : new String[] { "shape.1" }) {
				String reply = MqlUtil.mqlCommand(context, "query connection $1 $2 relationship $3 select $4 dump", end, from, "SPPRelation", "to.id");
				for (String line : reply.split("\n")) {
					if (!line.isEmpty()) {
						// A dump line reads "type,value", so field 1 is the target id; an empty
						// reply splits into one empty string, which the check above skips.
						lines.append("  ").append(end).append(' ').append(from).append(" -> ").append(line.split(",")[1]).append('\n');
					}
				}
			}
		}
		return lines.toString();
	}
}
