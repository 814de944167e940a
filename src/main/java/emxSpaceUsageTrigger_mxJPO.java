import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Trigger program that keeps SPPRelation connections in step when objects or relationships are
 * replaced, split or given a new version.
 */
public class emxSpaceUsageTrigger_mxJPO {

	public emxSpaceUsageTrigger_mxJPO(Context context, String[] args) {
	}

	// Space plan relationships -----

	final static String SPPRELATION = "SPPRelation";

	/**
	 * One parsed change-log entry. Its physical IDs are turned into MQL IDs only on demand,
	 * through setSrcAndTargetID.
	 */
	private class EventLog {

		public EventLog(Context context, String logString) {

			// Expected layout, split on whitespace: "EVENTID 7 x REPLACE SOURCEBO p1 TARGETREL
			// p2". This gives evtID "7", operation "REPLACE", srcType "BO" and targetType "REL".
			// Token 0 is the marker and token 2 is not read.
			final int NUM_TOKEN = 8;
			final int EVTID = 1;
			final int OPERATION = 3;
			final int SRC_TYPE = 4;
			final int SRC_PHYSICALID = 5;
			final int TARGET_TYPE = 6;
			final int TARGET_PHYSICALID = 7;

			String[] tokens = logString.split("\\s+");

			_context = context;

			// On a bad token count, or a type token shorter than its prefix, every field stays
			// null, so getOperation and getEventID return null.
			if (tokens.length != NUM_TOKEN || tokens[SRC_TYPE].length() < "SOURCE".length() || tokens[TARGET_TYPE].length() < "TARGET".length()) {

				System.out.println(this.getClass().toString() + " Parsing Error: Number of tokens = " + tokens.length);
				for (int i = 0; i < tokens.length; i++) {
					System.out.println(this.getClass().toString() + " token[" + i + "] = " + tokens[i]);
				}

			}
			else {
				_evtID = tokens[EVTID];
				_operation = tokens[OPERATION];
				// The "SOURCE" and "TARGET" prefixes are cut by length and their text is not
				// checked.
				_srcType = tokens[SRC_TYPE].substring("SOURCE".length());
				_srcPhysicalID = tokens[SRC_PHYSICALID];
				_targetType = tokens[TARGET_TYPE].substring("TARGET".length());
				_targetPhysicalID = tokens[TARGET_PHYSICALID];
			}

		}

		/**
		 * Returns "" when the type is neither REL nor BO, or when the select fails. get(0) takes
		 * the first row only, since exactly one physical ID is passed in.
		 */
		private String getIDFromPhysicalID(final String type, final String physicalID) {

			String retID = "";

			final String idToken = "id";

			String[] physicalIDs = { physicalID };
			StringList selects = new StringList();
			selects.add(idToken);

			try {
				if (type.equals(RELATION)) {
					RelationshipWithSelect relWithSelect = (RelationshipWithSelect) Relationship.getSelectRelationshipData(_context, physicalIDs, selects).get(0);
					retID = relWithSelect.getSelectData(idToken);
				}
				else if (type.equals(BUSINESS)) {
					BusinessObjectWithSelect busObjSelect = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(_context, physicalIDs, selects).get(0);
					retID = busObjSelect.getSelectData(idToken);
				}

			}catch (Exception ex) {
				System.out.println(this.getClass().toString() + " getIDFromPhysicalID Exception: " + ex.toString());
			}

			return retID;

		}

		private String getTypeForQuery(final String type) {
			// The result is used both as the query direction keyword and as the key in "modify
			// connection", so it must be a valid MQL endpoint word.
			return(type.equals(RELATION) ? "fromrel" : "from");
		}

		public void setSrcAndTargetID() {
			_srcBoID = getIDFromPhysicalID(_srcType, _srcPhysicalID); 
			_targetBoID = getIDFromPhysicalID(_targetType, _targetPhysicalID); 
		}

		public String getEventID() {
			return _evtID;
		}

		public String getOperation() {
			return _operation;
		}

		public String getSrcTypeForQuery() {
			return getTypeForQuery(_srcType);
		}

		public String getSrcID() {
			return _srcBoID;
		}
		public String getTargetTypeForQuery() {
			return getTypeForQuery(_targetType);
		}

		public String getTargetID() {
			return _targetBoID;
		}
		public String getSrcPhysicalID() {
			return _srcPhysicalID;
		}

		public String getTargetPhysicalID() {
			return _targetPhysicalID;
		}

		public boolean HasError() {

			// An empty srcBoID or targetBoID means the physical-ID lookup failed. Target type and
			// physical IDs are not checked here.
			if (_context == null || _evtID == null || _operation == null || _srcType == null || _srcBoID == null || _targetBoID == null
					|| _evtID.isEmpty() || _operation.isEmpty() || _srcType.isEmpty() || _srcBoID.isEmpty() || _targetBoID.isEmpty() ) {

				return true;

			}

			return false;

		}

		@Override
		public String toString() {

			String retString = "_context: " + "\"" + _context + "\"";
			retString += "_evtID: " + "\"" + _evtID + "\" ";
			retString += "_operation: " + "\"" + _operation + "\" ";
			retString += "_srcType: " + "\"" + _srcType + "\" ";
			retString += "_srcPhysicalID: " + "\"" + _srcPhysicalID + "\" ";
			retString += "_srcBoID: " + "\"" + _srcBoID + "\" ";
			retString += "_targetType: " + "\"" + _targetType + "\" ";
			retString += "_targetPhysicalID: " + "\"" + _targetPhysicalID + "\" ";
			retString += "_targetBoID: " + "\"" + _targetBoID + "\"";

			return retString;

		}

		private String _evtID;
		private String _operation;
		private String _srcType;                   // REL or BO
		private String _srcBoID;		           // ID returned by MQL command (physicalID can be different)
		private String _srcPhysicalID;
		private String _targetType;                // REL or BO
		private String _targetPhysicalID;
		private String _targetBoID;		           // ID returned by MQL command (physicalID can be different)
		private Context _context;

	}


	// ---

	private void createSppRelation(Context context, final String direction, final String objectId, final String toId) {

		// Check whether connection between source and target exists or not.
		try {

			// A non-empty reply means an SPPRelation already joins the two ends. This makes
			// repeated events add no duplicate connection.
			String existingSppRelId = MqlUtil.mqlCommand(context, "query connection $1 $2 to $3 relationship $4", direction, objectId, toId, SPPRELATION);
			if (!existingSppRelId.isEmpty()) {
				System.out.println(this.getClass().toString() + " Connection already exists: " + direction + "=" + objectId + " to=" + toId);
				return;
			}
			// Connection between source and target does not exist: create it
			MqlUtil.mqlCommand(context, "add connection $1 $2 $3 to $4", SPPRELATION, direction, objectId, toId);

		}
		catch (Exception ex) {
			System.out.println(this.getClass().toString() + " createSppRelation Exception: " + ex.toString());
		}

	}

	/**
	 * Changes one end per call: the source end if srcValue is non-empty, otherwise the target end.
	 * If both values are empty, nothing is sent.
	 */
	private void modifySppRelation(Context context, final String sppRelationId, final String srcKey, final String srcValue, final String targetKey, final String targetValue) {

		try {

			/*
			modify connection XXXXX from XXXXXXXX;
			modify connection XXXXX to XXXXXXXX;
			 */

			if (!srcValue.isEmpty()) {
				MqlUtil.mqlCommand(context, "modify connection $1 $2 $3", false, sppRelationId, srcKey, srcValue);

			}
			else if (!targetValue.isEmpty()) {
				MqlUtil.mqlCommand(context, "modify connection $1 $2 $3", false, sppRelationId, targetKey, targetValue);
			}

		}
		catch (Exception ex) {
			System.out.println(this.getClass().toString() + " modifySppRelation Exception: " + ex.toString());
		}
	}

	/**
	 * Copies the SPPRelations that point to busId so they also point to newId. The old connections
	 * are left in place.
	 */
	private void copyPointedSppRelation(Context context, final String busId, final String newId) {

		String respond = "";

		/*
		 * User's MQL commands

		add bus "Space Planning" "Blueprint" current;
		expand bus "Space Planning" "Blueprint" current to relationship SPPRelation dump '|';

		add bus "Space Planning" "Space Plan" current;
		add connection SPPRelation to "Space Plan" "" current from "Blueprint" "Blueprint" current;
		mod bus "Space Planning" "Blueprint" current add rev;

		expand bus "Space Planning" "Blueprint" next to relationship SPPRelation dump '|';

		 */

		try {

			//
			// Re-route Blueprint 1 : Master to SPP
			//
			// $1  $2              $3 $4 $5      $6 $7   $8 $9      $10 $11       $12 $13 $14 $15 $16 $17 $18 $19 $20
			// add connection SPPRelation from fromType fromName fromRev to toType toName toRev;
			//
			// query connection Master_1_Blueprint_IDU1_Obj_Instance select from.id to.id dump;
			//    Master_Blueprint_IDU1_Obj_Blueprint_Master_IDU8_obj_rel3,R3.1,C42.45
			//
			// Sources of Blueprint 1
			respond = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", busId, "relationship[" + SPPRELATION + "].from.id");
			// The dump joins multiple values with commas. An empty reply splits to one empty
			// string, which the loop skips.
			String[] sourceIds = respond.split(","); // this object can be multiple

			for (int i = 0; i < sourceIds.length; i++) {
				if (!sourceIds[i].isEmpty()) {
					createSppRelation(context, "from", sourceIds[i], newId);
				}
			}

			//
			// Re-route Blueprint 1 : rel to SPP
			//
			//query connection fromrel  Space_Blueprint_Block_Shape_Rel_Cube dump:
			//    Space_Blueprint_Block_Shape_Rel_Cube,R3.1,C42.45,1.1,U95.110
			//
			respond = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", busId, "relationship[" + SPPRELATION + "].fromrel.id");
			// The same as above for SPPRelations whose source is a relationship, so connections
			// are created with "fromrel".
			sourceIds = respond.split(",");

			for (int i = 0; i < sourceIds.length; i++) {
				if (!sourceIds[i].isEmpty()) {
					createSppRelation(context, "fromrel", sourceIds[i], newId);
				}
			}

		}
		catch (Exception ex) {
			System.out.println(this.getClass().toString() + " copyPointedSppRelation Exception: " + ex.toString());
		}

	}


	private void reroutePointedSppRelation(Context context, final String oldId, final String newId) {

		/*
		User's MQL commands to change source of SPP Relation

		add bus "Space Planning" "Blueprint" current;
		expand bus "Space Planning" "Blueprint" current to relationship SPPRelation dump '|';
		remove connection SPPRelation to "Space Plan" "" current from "Blueprint" "Blueprint" next;
		mod bus "Space Planning" "Blueprint" current add rev;
		expand bus "Space Planning" "Blueprint" next to relationship SPPRelation dump '|';

		 */

		String respond = "";

		try {

			// ---

			respond  = MqlUtil.mqlCommand(context, "query connection to $1 relationship $2 select $3 dump", oldId, SPPRELATION, "id");

		}
		catch (Exception ex) {
			System.out.println(this.getClass().toString() + " reroutePointedSppRelation Exception: " + ex.toString());
		}

		// One line per connection; the connection id is the second comma-separated field
		String[] retIds = respond.split("\n");
		final int IDS_INDEX = 1;
		ArrayList<String> ids = new ArrayList<>();

		for (int i = 0; i < retIds.length; i ++) {
			String[] eachId = retIds[i].split(",");
			if (eachId.length > IDS_INDEX) {
				ids.add(eachId[IDS_INDEX]);
			}
		}

		System.out.println(this.getClass().toString() + " Reroute SPPRelations from " +  oldId + " to " + newId);

		// ---

		for (int i  = 0; i < ids.size(); i++) {
			if (!ids.get(i).isEmpty()) {
				// Only the "to" end moves, so each connection keeps its source and now points to
				// newId.
				modifySppRelation(context, ids.get(i), "", "", "to", newId);
			}
		}

		return;
	}

	/**
	 * Despite the name, this moves the incoming SPPRelations from the old blueprint to the new one
	 * through reroutePointedSppRelation, rather than copying them.
	 */
	public void copyPointedSppRelation(Context context, final String[] args) {

		final int oldBlueprintIdIndex = 0;
		final int newBlueprintIdIndex = 1;

		// args[0] is the old blueprint ID and args[1] the new one. Extra arguments are ignored.
		if (args == null || args.length < 2) {
			System.out.println(this.getClass().toString() + " copyPointedSppRelation: Inputs are incorrect.");
			return;
		}

		String oldId = args[oldBlueprintIdIndex];
		String newId = args[newBlueprintIdIndex];

		try {
			reroutePointedSppRelation(context, oldId, newId);
		}
		catch (Exception ex) {
			System.out.println(this.getClass().toString() + " copyPointedSppRelation Exception: " + ex.toString());
		}

		return;

	}

	// ---

	private void reroutePointingRelations(Context context, final String type,  final String id, final String newId) {

		/* Query SPP and targets
	query connection to "Blueprint" "*" relationship  SPPRelation select torel.type.-,from.type,from.name,from.rev,from.id dump ~;

    SPPRelation : Master: Master_Floor
    SPPRelation : Block  : Master_Block
    ...
    SPPRelation : Block Shapes Body : Master_Block_Shape
    ...
    SPPRelation : Spatial Entity : Layout_Space_Room
    SPPRelation : Spatial Entity : Planed_Layout
    SPPRelation : Block Shapes Body : Pic_Block_Shape
    SPPRelation : Block : PIC_Block
    SPPRelation : Block Shapes Body : Pic_Block_Cube
    ...
   		 */

		String respond = "";

		try {
			// type is "from" or "fromrel", so this lists the SPPRelations whose source is id. Each
			// one then has its source moved to newId, and its target stays the same.
			respond = MqlUtil.mqlCommand(context, "query connection $1 $2 relationship $3 select $4 dump", type, id, SPPRELATION, "id");

		}
		catch (Exception ex) {
			System.out.println(this.getClass().toString() + "reroutePointingRelations Exception: " + ex.toString());
		}

		String[] retIds = respond.split("\n");
		final int IDS_INDEX = 1;
		ArrayList<String> ids = new ArrayList<>();

		for (int i = 0; i < retIds.length; i ++) {
			String[] eachId = retIds[i].split(",");
			if (eachId.length > IDS_INDEX) {
				ids.add(eachId[IDS_INDEX]);
			}
		}

		System.out.println(this.getClass().toString() + " Reroute SPPRelations from " +  id + " to " + newId);

		for (int i  = 0; i < ids.size(); i++) {
			if (!ids.get(i).isEmpty()) {				
				// Passing type as the key rewrites the "from" or "fromrel" end of the connection.
				modifySppRelation(context, ids.get(i), type, newId, "", "");
			}
		}

	}

	private void copyPointingRelations(Context context, final String type, final String id, final String srcId) {

		/* Query SPP and targets
		expand bus "Space Planning" "Space Plan" current from relationship SPPRelation dump '\n';

	SPPRelation : Master: Master_Floor
	SPPRelation : Block  : Master_Block
	 ...
	SPPRelation : Block Shapes Body : Master_Block_Shape
	 ...
    SPPRelation : Spatial Entity : Layout_Space_Room
    SPPRelation : Spatial Entity : Planed_Layout
    SPPRelation : Block Shapes Body : Pic_Block_Shape
    SPPRelation : Block : PIC_Block
    SPPRelation : Block Shapes Body : Pic_Block_Cube
    ...
		 */


		final int TARGET_IDS_INDEX = 1;

		String respond = "";

		try {
			// Lists SPPRelations leaving id, one line each, and takes the selected to.id from the
			// second comma field. srcId then gets its own connection to each of those targets, and
			// the originals stay.
			respond = MqlUtil.mqlCommand(context, "query connection $1 $2 relationship $3 select $4 dump", type, id, SPPRELATION, "to.id");

		}
		catch (Exception ex) {

			System.out.println(this.getClass().toString() + " copyPointingRelations Exception: " + ex.toString());

			// This rebuilds the command text for the log only. respond stays "", so no connections
			// are created after a failure.
			String command = "query connection $1 $2 relationship $3 select $4 dump";

			// Plain text substitution: "$1" would also match the start of "$10", but only $1 to $4
			// occur here.
			command = command.replace("$1", type);
			command = command.replace("$2", id);
			command = command.replace("$3", SPPRELATION);
			command = command.replace("$4", "to.id");


			System.out.println(this.getClass().toString() + " copyPointingRelations CMD " + command);

		}

		String[] retIds = respond.split("\n");
		ArrayList<String> ids = new ArrayList<>();

		for (int i = 0; i < retIds.length; i ++) {
			String[] eachId = retIds[i].split(",");
			if (eachId.length > TARGET_IDS_INDEX) {
				ids.add(eachId[TARGET_IDS_INDEX]);
			}
		}

		for (int i = 0; i < ids.size(); i++) {
			if (!ids.get(i).isEmpty()) {
				createSppRelation(context, type, srcId, ids.get(i));
			}
		}

	}

	// ---

	final static String REPLACE  = "REPLACE";
	final static String SPLIT  = "SPLIT";
	final static String CLONE  = "CLONE";
	final static String NEWVERSION = "NEWVERSION";
	final static String RELATION		= "REL";
	final static String BUSINESS        = "BO";

	public void managePointingSppRelation(Context context, final String[] args) {

		// Both custom data values must be set by the caller. If either is missing, the method does
		// nothing.
		String changeLog = context.getCustomData("Change_Log");
		String currentEvtID =  context.getCustomData("Change_Log_Index");

		if (changeLog != null && currentEvtID != null) {

			final String EVTID = "EVENTID";

			// The log is upper-cased before splitting, so every field, IDs included, is upper case
			// from here on. Text before the first EVENTID is dropped, and each later piece gets
			// the marker back so it can be parsed as one event.
			String[] tokens = changeLog.toUpperCase().split(EVTID);

            for (int i = 0; i < tokens.length; i++) {
                System.out.println(this.getClass().toString() + " token[" + i + "] = " + tokens[i]);
            }

			// Fewer than two pieces means the log has no EVENTID marker.
			if (tokens.length < 2) {
				return;
			}

			String[] changeLogs = new String[tokens.length - 1];

			for (int i = 1; i < tokens.length; i++) {
				changeLogs[i - 1] =  EVTID + " " + tokens[i];
			}

			if (changeLogs.length <= 0) {
				return;
			}

			ArrayList<EventLog> eventList = new ArrayList<>();		

			for (int i = 0; i < changeLogs.length; i++) {

				try {

					System.out.println(this.getClass().toString() + " changeLogs [" + i + "] = " + changeLogs[i]);

					EventLog eventLog = new EventLog(context, changeLogs[i]); // Build an event log object

					// Every parsed event is kept, whether or not it matches the current ID, so a
					// later REPLACE can search the events before it. Entries that failed to parse
					// are kept too.
					eventList.add(eventLog);

					// currentEvtID is compared as given, against the upper-cased log ID.
					if (eventLog.getEventID().equals(currentEvtID) == false) {
						continue;
					}

					System.out.println(this.getClass().toString() + " evtID equals with currentEvtID");

					boolean hasSplit = false;

					if (eventLog.getOperation().equals(REPLACE)) { 

						// Check if there is SPLIT before REPLACE by checking if there is corresponding source and target
						// i - 1 ... iterate until 0
						EventLog prevLog = null ;

						// Scans backwards for a SPLIT whose target physical ID equals this
						// REPLACE's source physical ID. If one is found, this REPLACE is skipped
						// and nothing is rerouted.
						for (int j = i - 1; j >= 0; j--) {

							prevLog = eventList.get(j);
							System.out.println("previous log[" + j + "] = " + prevLog.getOperation());
							if (SPLIT.equals(prevLog.getOperation())) {
								if (prevLog.getTargetPhysicalID().equals(eventLog.getSrcPhysicalID())) {        // find targetID of SPLIT operation that is the same as sourceID of REPLACE operation
									hasSplit = true;
									break;
								}
							}    
						}

						if (hasSplit) {
							continue;
						}

					}

					// hasSplit is false whenever this line is reached. CLONE events stop here,
					// before any ID lookup.
					if (hasSplit || eventLog.getOperation().equals(CLONE)) {
						continue;
					}

					// IDs are looked up only for the event being handled, which costs at most two
					// selects per trigger call.
					eventLog.setSrcAndTargetID();

					if (eventLog.HasError()) {

						System.out.println(this.getClass().toString() + " Event log has error: " + eventLog);

					}
					else {

						if (eventLog.getOperation().equals(REPLACE)) {
							System.out.println(this.getClass().toString() + " reroutePointingRelations");
							reroutePointingRelations(context, eventLog.getSrcTypeForQuery(), eventLog.getSrcID(), eventLog.getTargetID());
						}
						else if (eventLog.getOperation().equals(SPLIT)) {
							copyPointingRelations(context, eventLog.getSrcTypeForQuery(), eventLog.getSrcID(), eventLog.getTargetID());

						}
						else if (eventLog.getOperation().equals(CLONE)) {
							// Clone events add no relation
						}
						else if (eventLog.getOperation().equals(NEWVERSION)) {
							copyPointingRelations(context, eventLog.getSrcTypeForQuery(), eventLog.getSrcID(), eventLog.getTargetID());
						}	

					}

				}
				catch (Exception ex) {
					// One failing event is logged, and the loop continues with the next one.
					System.out.println(this.getClass().toString() + ": " + ex.toString());
				} // end catch

			}

		} // if

		return;
	}


} // end emxSpaceUsageTrigger_mxJPO class
