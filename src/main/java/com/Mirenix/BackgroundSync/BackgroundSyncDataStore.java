package com.Mirenix.BackgroundSync;

import android.annotation.SuppressLint;
import android.content.Context;

import com.worklight.common.Logger;
import com.worklight.jsonstore.api.JSONStoreCollection;
import com.worklight.jsonstore.api.JSONStoreFindOptions;
import com.worklight.jsonstore.api.JSONStoreInitOptions;
import com.worklight.jsonstore.api.JSONStoreQueryPart;
import com.worklight.jsonstore.api.JSONStoreQueryParts;
import com.worklight.jsonstore.api.WLJSONStore;
import com.worklight.jsonstore.database.SearchFieldType;
import com.worklight.jsonstore.exceptions.JSONStoreDatabaseClosedException;
import com.worklight.jsonstore.exceptions.JSONStoreException;
import com.worklight.jsonstore.exceptions.JSONStoreInvalidSchemaException;
import com.worklight.jsonstore.exceptions.JSONStoreNoTransactionInProgressException;
import com.worklight.jsonstore.exceptions.JSONStoreTransactionFailureException;
import com.worklight.jsonstore.exceptions.JSONStoreTransactionInProgressException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the JSONStore for the Prospect Sync feature.
 * 
 */
@SuppressLint("UseSparseArrays")
public class BackgroundSyncDataStore
{
	/**
	 * The object that provides reading, writing, and managing of the control record in the JSONStore.
	 * 
	 */
	public class SyncControlRecord
	{
		/**
		 * Minimum time (24 hours, in milliseconds) between two child id list synchronizations.
		 * 
		 */
		private static final long CHILD_ID_LIST_SYNC_INTERVAL = 86400000L;
		
		/**
		 * The time stamp used when no sync time has been recorded yet.
		 * 
		 */
		private static final String INITIAL_SYNC_DATE = "0001-01-01T00:00:00.000000";
		
		/**
		 * The control record itself held by the JSONStore.
		 * 
		 */
		private JSONObject controlRecord = null;
		
		/**
		 * The control record enclosed by its JSONStore document.  It is kept so the control record can be
		 * replaced in the JSONStore as the same document.
		 * 
		 */
		private JSONObject document = null;
		
		/**
		 * Wraps a JSONStore document holding the sync control record.
		 * 
		 * @param jsonStoreDocument  A document retrieved from the JSONStore from a synchronization control collection. 
		 * 
		 */
		protected SyncControlRecord(JSONObject jsonStoreDocument)
		{
			document = jsonStoreDocument;
			
			try
			{
				// If the document has no "json" object, controlRecord stays null.
				controlRecord = document.getJSONObject("json");
			}
			catch (JSONException e)
			{
				// Likely not a valid JSONStore document...
				//
			}
		}
		
		/**
		 * Reads a time stamp value from the sync control record.
		 *
		 * @param fieldName  The name of the field to read.
		 * @return  The sync-formatted time stamp, or INITIAL_SYNC_DATE if no value has been set.
		 * 
		 */
		public String getLastSyncTime(String fieldName) throws JSONException
		{
			String syncTime = controlRecord.has(fieldName) ? controlRecord.getString(fieldName) : null;
			
			return syncTime != null ? syncTime : INITIAL_SYNC_DATE;
		}
		
		/**
		 * Returns true if the control record holds a prospect sync version of 2 or higher.
		 * 
		 * @return  True if a sync of version 2 or higher has been recorded, false otherwise.
		 * 
		 */
		public boolean hasSynced() throws JSONStoreException
		{
			boolean synced = false;
			
			try
			{
				// The dotted name is a single flat key in the control record, not a nested path. A
				// value that is not an int makes getInt throw, which is treated as not synced.
				synced = controlRecord.has("lastProspectSyncDate.syncVersion") && controlRecord.getInt("lastProspectSyncDate.syncVersion") >= 2;
			}
			catch (JSONException e)
			{
			}
			
			return synced;
		}
		
		/**
		 * Calculates if there is reason to believe it has been enough time since the last child id list sync
		 * that it should again be done.
		 * 
		 * @return  True if no child id list sync was recorded or more than 24 hours have passed since the last one.
		 * 
		 */
		public boolean isSyncChildIdListRequired() throws JSONException
		{
			String lastSyncDatepoint = getLastSyncTime("local.lastProspectChildIdListSyncDate");
			
			boolean syncRequired = true;
			
			if (!lastSyncDatepoint.equals(INITIAL_SYNC_DATE))
			{
				long lastSyncMillis = 0;
				
				try
				{
					Date lastSyncDate = BackgroundSyncAdapter.syncDateFormatter.parse(lastSyncDatepoint);
					lastSyncMillis = lastSyncDate.getTime();
				}
				catch (ParseException e)
				{
				}
				
				long nowMillis = new Date().getTime();
				
				long lengthOfTimeFromNow = nowMillis - lastSyncMillis;
				
				// The comparison is strict, so exactly 24 hours since the last sync does not yet
				// require one.
				syncRequired = lengthOfTimeFromNow > CHILD_ID_LIST_SYNC_INTERVAL;
			}
			
			return syncRequired;	
		}
		
		/**
		 * In addition to updating the timestamp values in the sync control record, the method allows
		 * automatic update of the 'last synced child ID list' date to the present moment.
		 * 
		 */
		public void syncUpdateTimes(JSONObject syncResult, boolean updateChildIdListDate) throws JSONStoreException, JSONException
		{
			if (syncResult != null)
			{
				// getString throws when "lastProspectSyncDate" is absent. This happens before any
				// field is written, so the record is left unchanged in that case.
				String lastProspectSyncDate = syncResult.getString("lastProspectSyncDate");  // Kept for logging purposes only
				
				setSyncTime("lastMobileFNASyncDate", syncResult);
				setSyncTime("lastProspectApptTableSyncDate", syncResult);
				setSyncTime("lastProspectChildTableSyncDate", syncResult);
				setSyncTime("lastProspectNotesTableSyncDate", syncResult);
				setSyncTime("lastProspectSyncDate", syncResult);
				setSyncTime("lastProspectTableSyncDate", syncResult);
				
				// These changes affect only the in-memory record. syncControlRecord must be called
				// to store them in the JSONStore.
				if (updateChildIdListDate)
				{
					controlRecord.put("local.lastProspectChildIdListSyncDate", BackgroundSyncAdapter.nowAsSyncDate());
				}
			
				LOGGER.info(".. Last sync time stamp set to " + lastProspectSyncDate + ".");
			}
		}
		
		/**
		 * Returns the JSONStore document that encloses the sync control record.
		 * 
		 */
		protected JSONObject getDocument()
		{
			return document;
		}
		
		/**
		 * Sets a timestamp value in the sync control record.  If no value is available from the sync response
		 * data the corresponding value in the JSONStore control record is set to the INITIAL_SYNC_DATE value.
		 * 
		 * @param fieldName  The name of the timestamp field to update.
		 * @param syncResult  The sync response data holding the timestamps.
		 * 
		 */
		private void setSyncTime(String fieldName, JSONObject syncResult) throws JSONException
		{
			// A field missing from the sync result overwrites any earlier stored value with
			// INITIAL_SYNC_DATE. It does not keep the old value.
			String syncTime = INITIAL_SYNC_DATE;
			
			try
			{
				syncTime = syncResult.getString(fieldName);
			}
			catch (JSONException e)
			{
			}

			controlRecord.put(fieldName, syncTime);
		}
	}
	
	private static final String agentProfileStoreName = "agentProfile";
	private static final String contactDataStoreName = "contactData";
	private static final String deltaStoreStoreName = "deltaStore";
	private static final String preferencesStoreName = "preferences";
	private static final String prospectAppointmentsStoreName = "prospectAppointments2";
	private static final String prospectNotesStoreName = "prospectNotes";
	private static final String syncControlStoreName = "syncControl";
	private static final String teamsStoreName = "teams";
	
	// Which attributes are used for uniquely identifying a child record in the respective FNA record sets.
	//
	private static final HashMap<String, String[]> fnaKeyComputerFields = new HashMap<String, String[]>();
	static
	{
		fnaKeyComputerFields.put("individualRecords", new String[]{"sequence", "individualSequence"});
		fnaKeyComputerFields.put("quotePreferencesRecords", new String[]{"sequence", "individualSequence", "quoteType"});
		fnaKeyComputerFields.put("quoteProductsRecords", new String[]{"sequence", "individualSequence", "quoteType", "productId"});
		fnaKeyComputerFields.put("quotesRecords", new String[]{"sequence", "quoteType"});
	}
	
	// Names of the FNA child record sets.
	//
	private static final String FNA_INDIVIDUAL_RECORDS = "individualRecords";
	private static final String FNA_QUOTE_PREFERENCES_RECORDS = "quotePreferencesRecords";
	private static final String FNA_QUOTE_PRODUCTS_RECORDS = "quoteProductsRecords";
	private static final String FNA_QUOTES_RECORDS = "quotesRecords";
	
	/**
	 * Calculates the value of the QAPSR hash for a prospect from its prospect record: 100,000 plus the
	 * "qualified", "appointment", "proposal", "sale" and "recruit" values weighted by 10,000, 1,000, 100, 10
	 * and 1 respectively.
	 * 
	 * @param prospectStatusRecord  The prospect record portion of the JSONStore copy of a prospect.
	 * @return  The QAPSR hash.
	 * 
	 */
	public static final int calculateQapsrHash(JSONObject prospectStatusRecord) throws JSONException
	{
		// For qualified 1, appointment 1 and the rest 0, the hash is 111000. Each status gets its
		// own decimal digit only while every value stays within 0–9.
		return  100000
			  + prospectStatusRecord.getInt("qualified") * 10000
			  + prospectStatusRecord.getInt("appointment") * 1000
			  + prospectStatusRecord.getInt("proposal") * 100
			  + prospectStatusRecord.getInt("sale") * 10
			  + prospectStatusRecord.getInt("recruit");
	}

	/**
	 * Finds or creates the BackgroundSyncDataStore singleton, an abstraction of a JSONStore instance.
	 * 
	 * @param context  The Context used to obtain the WLJSONStore instance.
	 * @return  The BackgroundSyncDataStore singleton with the collection definitions for the sync feature.
	 * 
	 */
	public static BackgroundSyncDataStore getInstance(Context context) throws JSONStoreInvalidSchemaException
	{
		if (syncStore == null)
		{
			syncStore = new BackgroundSyncDataStore(WLJSONStore.getInstance(context));
			
			// collections is static and survives the singleton, so the definitions are added only
			// once. The search fields set here are the only fields the queries in this class can
			// use, for example hasNewRecords, prospectId and qapsrHash on contact data.
			if (collections.isEmpty())
			{
				JSONStoreCollection agentProfileCollection = new JSONStoreCollection(agentProfileStoreName);
				agentProfileCollection.setSearchField("agentID", SearchFieldType.STRING);
				
				collections.add(agentProfileCollection);
				
				JSONStoreCollection contactDataCollection = new JSONStoreCollection(contactDataStoreName);
				contactDataCollection.setSearchField("prospectId", SearchFieldType.INTEGER);
				contactDataCollection.setSearchField("qapsrHash", SearchFieldType.INTEGER);
				contactDataCollection.setSearchField("hasNewRecords", SearchFieldType.INTEGER);
				
				collections.add(contactDataCollection);
				
				JSONStoreCollection deltaStoreCollection = new JSONStoreCollection(deltaStoreStoreName);
				deltaStoreCollection.setSearchField("keyID", SearchFieldType.STRING);
				deltaStoreCollection.setSearchField("tableID", SearchFieldType.INTEGER);
				deltaStoreCollection.setSearchField("columnID", SearchFieldType.INTEGER);
				
				collections.add(deltaStoreCollection);
				
				JSONStoreCollection preferencesCollection = new JSONStoreCollection(preferencesStoreName);
				preferencesCollection.setSearchField("key", SearchFieldType.STRING);

				collections.add(preferencesCollection);
				
				JSONStoreCollection prospectAppointmentsCollection = new JSONStoreCollection(prospectAppointmentsStoreName);
				
				prospectAppointmentsCollection.setSearchField("agentId", SearchFieldType.STRING);
				prospectAppointmentsCollection.setSearchField("apptDate", SearchFieldType.STRING);
				prospectAppointmentsCollection.setSearchField("apptTime", SearchFieldType.STRING);
				prospectAppointmentsCollection.setSearchField("prospectId", SearchFieldType.STRING);
				prospectAppointmentsCollection.setSearchField("apptNbr", SearchFieldType.STRING);
				
				collections.add(prospectAppointmentsCollection);
				
				JSONStoreCollection prospectNotesCollection = new JSONStoreCollection(prospectNotesStoreName);
				
				prospectNotesCollection.setSearchField("agentId", SearchFieldType.STRING);
				prospectNotesCollection.setSearchField("clientId", SearchFieldType.STRING);
				prospectNotesCollection.setSearchField("noteType", SearchFieldType.STRING);
				prospectNotesCollection.setSearchField("noteNbr", SearchFieldType.STRING);
				
				collections.add(prospectNotesCollection);
				
				JSONStoreCollection syncControlCollection = new JSONStoreCollection(syncControlStoreName);
				syncControlCollection.setSearchField("lastProspectSyncDate", SearchFieldType.STRING);
				
				collections.add(syncControlCollection);
				
				JSONStoreCollection teamsCollection = new JSONStoreCollection(teamsStoreName);
				teamsCollection.setSearchField("agentID", SearchFieldType.STRING);
				
				collections.add(teamsCollection);
			}
		}
		
		return syncStore;
	}
	
	/**
	 * Creates a string of concatenated values from the JSONObject instance containing a FNA dependent record whose
	 * attributes can be concatenated to uniquely identify that record in a set of such records.  This key is only
	 * meaningful for the same class of dependent records.
	 * 
	 * @param fnaObject  Something like a record out of FNA.individualRecords[0], or FNA.quotesRecords[0], etc. 
	 * @param fnaKeyFields  The list of attributes in fnaObject that combine to key the record.
 	 */
	private static final String keyComputer(JSONObject fnaObject, String[] fnaKeyFields) throws JSONException
	{
		StringBuffer fnaKey = new StringBuffer();
		
		for (String fnaKeyField : fnaKeyFields)
		{
			if (fnaKey.length() > 0)
			{
				fnaKey.append(',');
			}
			
			// Values are joined with commas in field order. For sequence 3 and individualSequence
			// 1 the key is "3,1". A missing field throws JSONException.
			fnaKey.append(fnaObject.get(fnaKeyField));
		}
		
		return fnaKey.toString();
	}
	
	/**
	 * Static member variables for storage of the singleton this class requires.
	 * 
	 */
	private static List<JSONStoreCollection> collections = new LinkedList<JSONStoreCollection>();
	private static BackgroundSyncDataStore syncStore = null;
	
	/**
	 * Local declaration of the Logger object for this class.
	 * 
	 */
	private Logger LOGGER = Logger.getInstance("MirenixSync");
	
	/**
	 * The JSONStore on which operations are performed.
	 * 
	 */
	private WLJSONStore jsonStore = null;
	
	private BackgroundSyncDataStore(WLJSONStore wlJsonStore)
	{
		jsonStore = wlJsonStore;
	}
	
	/**
	 * Clears the delta records collection.
	 * 
	 */
	public void clearDeltaRecords() throws JSONStoreDatabaseClosedException
	{
		if (jsonStore == null)
		{
			throw new JSONStoreDatabaseClosedException();
		}
		
		JSONStoreCollection deltaCollection = jsonStore.getCollectionByName(deltaStoreStoreName);
		deltaCollection.clearCollection();
	}
	
	/**
	 * Closes all collections of the underlying JSONStore, if one is available.
	 * 
	 */
	public void close() throws JSONStoreException
	{
		if (jsonStore != null)
		{
			jsonStore.closeAll();
		}
	}
	
	/**
	 * Commits the ongoing sync transaction.
	 * 
	 * @return  The result of the JSONStore transaction commit.
	 * 
	 */
	public boolean commitSync() throws JSONStoreNoTransactionInProgressException, JSONStoreTransactionFailureException, JSONStoreDatabaseClosedException
	{
		if (jsonStore == null)
		{
			throw new JSONStoreDatabaseClosedException(getClass().getName() + ": JSONStore is not available for transactions.");
		}
		
		return jsonStore.commitTransaction();
	}
	
	/**
	 * Returns the 'json' contents of all documents in the delta store collection.
	 * 
	 * @return  A possibly empty array of delta records.
	 * 
	 */
	public JSONArray getDeltaRecords() throws JSONStoreException, JSONException
	{
		JSONArray deltaRecordSet = new JSONArray();
		
		JSONStoreCollection deltaStoreCollection = getCollection(deltaStoreStoreName);
		
		if (deltaStoreCollection != null)
		{
			List<JSONObject> deltaRecords = deltaStoreCollection.findAllDocuments();
			
			for (JSONObject deltaRecord : deltaRecords)
			{
				// Only the inner "json" objects are returned, without their JSONStore "_id".
				deltaRecordSet.put(deltaRecord.get("json"));
			}
		}
		
		return deltaRecordSet;
	}
	
	/**
	 * Returns a list of new prospect appointment records to send on to the synchronization server.
	 * 
	 * @param clearMarks  True to clear the 'dirty' marks on the prospect appointments collection after the
	 *   list is created, and false to leave the collection untouched.
	 * @return  A list of JSONObjects, each representing a new prospect appointment.
	 * 
	 */
	public List<JSONObject> getNewApptRecords(boolean clearMarks) throws JSONStoreException, JSONException
	{
		return getNewRecords(prospectAppointmentsStoreName, clearMarks);
	}
	
	/**
	 * Packages up all new JSONObjects in JSONStore collections for use during a "send new" synchronization.
	 *
	 */
	public JSONObject getNewContactData() throws JSONStoreException, JSONException
	{
		JSONObject newObjects = new JSONObject();
		
		JSONArray prospectRecords = initNewRecordSet(newObjects, "prospectRecord");
		JSONArray prospectChildRecords = initNewRecordSet(newObjects, "prospectChildRecord");
		JSONArray fnaBaseRecords = initNewRecordSet(newObjects, "mobileFNABaseRecord");
		JSONArray fnaIndividualRecords = initNewRecordSet(newObjects, "mobileFNAIndividualRecord");
		JSONArray fnaQuotesRecords = initNewRecordSet(newObjects, "mobileFNAQuotesRecord");
		JSONArray fnaQuotePreferencesRecords = initNewRecordSet(newObjects, "mobileFNAQuotePreferencesRecord");
		JSONArray fnaQuoteProductsRecords = initNewRecordSet(newObjects, "mobileFNAQuoteProductsRecord");
		
		JSONStoreCollection contactData = getCollection(contactDataStoreName);
		
		if (contactData != null)
		{
			JSONStoreQueryParts qps = new JSONStoreQueryParts();
			JSONStoreQueryPart qp = new JSONStoreQueryPart();
			qp.addLike("hasNewRecords", 1);
			qps.addQueryPart(qp);
			
			List<JSONObject> contacts = contactData.findDocuments(qps);
			
			for (JSONObject contact : contacts)
			{
				JSONObject conData = contact.getJSONObject("json");
				
				// A negative prospectId marks a prospect created on the device that the server has
				// not yet numbered. Only those prospect records are sent.
				if (conData.getInt("prospectId") < 0)
				{
					prospectRecords.put(conData.get("prospectRecord"));
				}
				
				if (conData.has("prospectChildRecord"))
				{
					JSONArray allChildren = conData.getJSONArray("prospectChildRecord");
					
					for (int x = 0; x < allChildren.length(); x++)
					{
						JSONObject singleChild = allChildren.getJSONObject(x);
						// Parsing the text form accepts a child id stored either as a number or as
						// a string.
						int childId = Integer.parseInt(singleChild.get("prospectChildId").toString());
						
						// As with prospects, a negative child id marks a record not yet known to
						// the server.
						if (childId < 0)
						{
							prospectChildRecords.put(singleChild);
						}
					}
				}
				
				if (conData.has("fnaData"))
				{
					JSONObject fnaObject = conData.getJSONObject("fnaData");
					
					// Any fnaData is expected to hold a baseRecord; getJSONObject throws
					// otherwise.
					JSONObject baseRecord = fnaObject.getJSONObject("baseRecord");
					
					if (recordIsNew(baseRecord))
					{
						fnaBaseRecords.put(baseRecord);
					}
					
					copyNewFnaRecords(fnaObject, fnaIndividualRecords, "individualRecords");
					copyNewFnaRecords(fnaObject, fnaQuotesRecords, "quotesRecords");
					copyNewFnaRecords(fnaObject, fnaQuotePreferencesRecords, "quotePreferencesRecords");
					copyNewFnaRecords(fnaObject, fnaQuoteProductsRecords, "quoteProductsRecords");
				}
			}
		}

		return newObjects;
	}

	/**
	 * Returns a list of new prospect note records to send on to the synchronization server.
	 * 
	 * @param clearMarks  True to clear the 'dirty' marks on the prospect notes collection after the
	 *   list is created, and false to leave the collection untouched.
	 * @return  A list of JSONObjects, each representing a new prospect note.
	 * 
	 */
	public List<JSONObject> getNewNoteRecords(boolean clearMarks) throws JSONStoreException, JSONException
	{
		return getNewRecords(prospectNotesStoreName, clearMarks);
	}
	
	/**
	 * Returns a JSONObject whose attributes are all the 'prospectid' keys and whose values are the hash of prospect
	 * statuses stored in the contact data collection.
	 * 
	 */
	public JSONObject getQapsrData() throws JSONStoreException, JSONException
	{
		JSONObject qapsr = new JSONObject();
		
		JSONStoreCollection contactCollection = getCollection(contactDataStoreName);
		
		if (contactCollection != null)
		{
			JSONStoreFindOptions fo = new JSONStoreFindOptions();
			fo.addSearchFilter("_id");
			fo.addSearchFilter("prospectId");
			fo.addSearchFilter("qapsrHash");
			
			List<JSONObject> prospectRecords = contactCollection.findAllDocuments(fo);
			
			for (JSONObject prospectRecord : prospectRecords)
			{
				// Entries are keyed on the prospect id as a string. Duplicate ids keep the last
				// hash read.
				qapsr.put(prospectRecord.get("prospectid").toString(), prospectRecord.getInt("qapsrhash"));
			}
		}
		
		return qapsr;
	}
	
	/**
	 * Builds a SyncControlRecord object based on the first document of the sync control collection, or on an
	 * empty document if there is none.
	 * 
	 * @return  A SyncControlRecord object wrapping the JSONStore control record document.
	 * 
	 */
	public SyncControlRecord getSyncControlRecord() throws JSONStoreException, JSONException
	{
		JSONStoreCollection syncControlCollection = getCollection(syncControlStoreName);

		JSONObject syncControlDocument = null;
		
		if (syncControlCollection != null)
		{
			List<JSONObject> syncControlRecords = syncControlCollection.findAllDocuments();
			
			if (syncControlRecords.size() > 0)
			{
				syncControlDocument = syncControlRecords.get(0);
			}
		}

		// With no stored control record, a document holding only an empty "json" object is used.
		// Every getLastSyncTime then returns INITIAL_SYNC_DATE, and hasSynced returns false.
		if (syncControlDocument == null)
		{
			syncControlDocument = new JSONObject();
			
			syncControlDocument.put("json", new JSONObject());
		}

		return new SyncControlRecord(syncControlDocument);
	}
	
	/**
	 * Tells whether a JSONStore transaction is currently in progress.
	 * 
	 * @return True if a transaction is in progress, false otherwise or if no JSONStore is available.
	 * 
	 */
	public boolean isSyncInProgress()
	{
		// Without a JSONStore, this reports false rather than throwing.
		boolean synchronizing = jsonStore != null ? jsonStore.isTransactionInProgress() : false;
		
		return synchronizing;
	}
	
	/**
	 * Opens the sync collections in the named JSONStore with the given password.
	 * 
	 * @param jsonStoreName  The name of the JSONStore to open.
	 * @param jsonStorePassword  The password to unlock that JSONStore.
	 * 
	 */
	public BackgroundSyncDataStore open(String jsonStoreName, String jsonStorePassword) throws JSONStoreException
	{
		JSONStoreInitOptions jsio = new JSONStoreInitOptions(jsonStoreName);
		// The password is set on the options before the availability check, and the options are
		// used only for openCollections.
		jsio.setPassword(jsonStorePassword);
		
		if (jsonStore == null)
		{
			throw new JSONStoreDatabaseClosedException(getClass().getName() + ": JSONStore is not available.");
		}
		
		jsonStore.openCollections(collections, jsio);
		
		// This returns the singleton rather than this instance.
		return syncStore;
	}
	
	/**
	 * Replaces the contents of the teams collection with the given records.
	 * 
	 */
	public void replaceTeamData(JSONArray teamData) throws JSONStoreException
	{
		if (teamData != null)
		{
			JSONStoreCollection teamCollection = jsonStore.getCollectionByName(teamsStoreName);
			
			if (teamCollection != null)
			{
				teamCollection.clearCollection();
				
				// The collection is always cleared first. An empty array leaves it empty, without
				// an addData call.
				if (teamData.length() > 0)
				{
					teamCollection.addData(teamData);
				}
				
				LOGGER.info(".. Replaced team data with " + teamData.length() + " records.");
			}
		}
	}
	
	/**
	 * Rolls back the ongoing sync transaction.
	 * 
	 * @return  The result of the JSONStore transaction rollback.
	 * 
	 */
	public boolean rollbackSync() throws JSONStoreNoTransactionInProgressException, JSONStoreTransactionFailureException, JSONStoreDatabaseClosedException
	{
		if (jsonStore == null)
		{
			throw new JSONStoreDatabaseClosedException(getClass().getName() + ": JSONStore is not available for transactions.");
		}
		
		return jsonStore.rollbackTransaction();
	}
	
	/**
	 * Starts a JSONStore transaction or raises an exception.
	 * 
	 * @throws JSONStoreTransactionInProgressException
	 * 
	 */
	public void startSync() throws JSONStoreTransactionInProgressException, JSONStoreTransactionFailureException, JSONStoreDatabaseClosedException
	{
		if (jsonStore == null)
		{
			throw new JSONStoreDatabaseClosedException(getClass().getName() + ": JSONStore is not available for transactions.");
		}
		
		jsonStore.startTransaction();
	}
	
	/**
	 * Handles synchronization of appointment related data in the JSONStore.
	 * 
	 * @param addedRecords  Maps the negative client-side apptNbr to the server-approved number.
	 * @param deletedRecords  The set of apptNbr values of records to keep; local records whose apptNbr is not
	 *    in this set are removed, and an empty set clears the collection.
	 * @param updatedRecords  Appointment records retrieved from the server as latest copies, keyed on apptNbr.
	 */
	public void syncApptData(HashMap<Integer, Integer> addedRecords, HashSet<Integer> deletedRecords, HashMap<Integer, JSONObject> updatedRecords) throws JSONStoreException, JSONException
	{
		syncData(prospectAppointmentsStoreName, "apptNbr", addedRecords, deletedRecords, updatedRecords);
	}
	
	/**
	 * Looks through a JSONObject of key-array pairs in the form:<pre>
	 *   { "prospectId":["propectChildId", "propectChildId", ...], ... }
	 * </pre>
	 * For prospects listed there, child records whose ids are not in the list are dropped.  For prospects not
	 * listed, any child records are removed.  Changed prospect documents are replaced in the JSONStore.
	 * 
	 * @param childIdLists  A JSONObject holding the prospect child id lists retrieved from the sync server.
	 * @return  True if any prospect documents were changed and replaced in the JSONStore collection, false otherwise.
	 * 
	 */
	public boolean syncChildIds(JSONObject childIdLists) throws JSONStoreException, JSONException
	{
		JSONStoreCollection contactStore = jsonStore.getCollectionByName(contactDataStoreName);
		
		boolean updatedSomeDocuments = false;
		
		if (contactStore != null)
		{
			final int CHUNK_SIZE = 2000;
			
			List<JSONObject> docsToUpdate = new LinkedList<JSONObject>();
			boolean doIteration = true;
			int pos = 0;
			
			JSONStoreFindOptions fo = new JSONStoreFindOptions();
			fo.setLimit(CHUNK_SIZE);
			
			// Documents are read in pages of 2000. Paging stops at the first page holding fewer
			// than CHUNK_SIZE documents, so a collection of exactly 4000 takes a third, empty
			// query. Changed documents are collected and replaced together after all pages have
			// been read.
			while (doIteration)
			{
				fo.setOffset(pos);
				List<JSONObject> contactRecords = contactStore.findAllDocuments(fo);

				for (JSONObject contactRecord : contactRecords)
				{
					JSONObject contact = contactRecord.getJSONObject("json");
					String prospectId = Integer.toString(contact.getInt("prospectId"));
					
					if (childIdLists.has(prospectId))
					{
						if (contact.has("prospectChildRecord"))
						{
							JSONArray jsonChildIds = childIdLists.getJSONArray(prospectId);
							
							// Gun-sight search for matching existing child records.
							//
							// join quotes string ids, so the quotes are dropped to compare them.
							String allChildIds = "|" + jsonChildIds.join("|").replace("\"", "") + "|";
							
							JSONArray prospectChildren = contact.getJSONArray("prospectChildRecord");
							JSONArray reducedChildList = new JSONArray();
							
							for (int x = 0; x < prospectChildren.length(); x++)
							{
								JSONObject child = prospectChildren.getJSONObject(x);
								char termination = '|';
								String childId = termination + Integer.toString(child.getInt("prospectChildId")) + termination;
								
								if (allChildIds.indexOf(childId) >= 0)
								{
									reducedChildList.put(child);
								}
							}

							// A document is replaced only when at least one child was dropped.
							if (prospectChildren.length() != reducedChildList.length())
							{
								contact.put("prospectChildRecord", reducedChildList);
								updatedSomeDocuments = true;
								docsToUpdate.add(contactRecord);
							}
						}
						else
						{
							LOGGER.error(".. Error syncing child for prospect " + prospectId + ".  No child records found in JSONStore data.");
						}
					}
					else if (contact.has("prospectChildRecord") && contact.getJSONArray("prospectChildRecord").length() > 0)
					{
						// A prospect missing from the server lists loses its whole child array,
						// but only when it has at least one child.
						contact.remove("prospectChildRecord");
						updatedSomeDocuments = true;
						docsToUpdate.add(contactRecord);
					}
				}
				
				if (contactRecords.size() == CHUNK_SIZE)
				{
					pos += CHUNK_SIZE;
				}
				else
				{
					doIteration = false;
				}
			}
			
			if (updatedSomeDocuments)
			{
				contactStore.replaceDocuments(docsToUpdate);
				LOGGER.info(".. Updated children for " + docsToUpdate.size() + " record(s) in collection " + contactDataStoreName + ".");
			}
		}
		
		return updatedSomeDocuments;
	}
	
	/**
	 * Applies the results of a contact sync to the contact data collection: deletes removed prospects, merges
	 * new server data and updated prospect values into existing documents, and adds the remaining new prospects.
	 * 
	 * @param addedRecords  Maps the negative client-side prospectId to the server-approved prospectId.
	 * @param deletedRecords  Contains the set of prospectId values of records to delete from the JSONStore.
	 * @param updatedRecords  Prospect record values to merge into the local prospect records, keyed on prospectId.
	 * @param newContactData  Full contact data retrieved from the server, keyed on prospectId.  Entries not
	 *   matching an existing document are added to the collection.
	 * @return  True if any document was deleted, replaced or added, false otherwise.
	 * 
	 */
	public boolean syncContactData(HashMap<Integer, Integer> addedRecords, HashSet<Integer> deletedRecords, HashMap<Integer, JSONObject> updatedRecords, HashMap<Integer, JSONObject> newContactData) throws JSONStoreException, JSONException
	{
		boolean changesMade = false;
		
		JSONStoreCollection contactCollection = jsonStore.getCollectionByName(contactDataStoreName);
		
		if (contactCollection != null)
		{
			HashMap<Integer, Integer> reverseMap = new HashMap<Integer, Integer>();
			
			// reverseMap inverts addedRecords, mapping server-approved id to placeholder. If two
			// placeholders map to the same server id, only one of them is kept.
			for (Integer placeHolderId : addedRecords.keySet())
			{
				Integer realProspectId = addedRecords.get(placeHolderId);
				reverseMap.put(realProspectId, placeHolderId);
			}
			
			// Producing a list of keys for reverse map search
			//
			ArrayList<Integer> prospectIdsToLookup = new ArrayList<Integer>(deletedRecords);
			prospectIdsToLookup.addAll(updatedRecords.keySet());
			
			for (Integer prospectId : newContactData.keySet())
			{
				// New server data is keyed on the server-approved id, but the local document is
				// still stored under its negative placeholder. For addedRecords {-3: 1045}, data
				// for 1045 is looked up as -3.
				if (reverseMap.containsKey(prospectId))
				{
					prospectIdsToLookup.add(reverseMap.get(prospectId));
				}
				else
				{
					prospectIdsToLookup.add(prospectId);
				}
			}
			
			if (prospectIdsToLookup.size() > 0)
			{
				ArrayList<Integer> deleteIds = new ArrayList<Integer>();
				
				JSONStoreQueryParts qps = new JSONStoreQueryParts();
				JSONStoreQueryPart qp = new JSONStoreQueryPart();
				qp.addInside("prospectId", new ArrayList<Object>(prospectIdsToLookup));
				qps.addQueryPart(qp);
				
				List<JSONObject> matchingRecords = contactCollection.findDocuments(qps);
	
				List<JSONObject> updateDocuments = new LinkedList<JSONObject>(matchingRecords);
				
				// Deleted records are removed from the update list; all others are updated in place.
				//
				for (JSONObject contactObject : matchingRecords)
				{
					Integer jsonStoreId = contactObject.getInt("_id");
					JSONObject contactSet = contactObject.getJSONObject("json");
					Integer prospectId = contactSet.getInt("prospectId");
					
					// The delete test uses the id stored in the document, before any placeholder
					// mapping is applied.
					if (deletedRecords.contains(prospectId))
					{
						deleteIds.add(jsonStoreId);
						// The remove finds the same JSONObject instance taken from
						// matchingRecords.
						updateDocuments.remove(contactObject);
					}
					else
					{
						if (prospectId < 0)
						{
							prospectId = addedRecords.get(prospectId);  // Server-approved prospect ID
						}
						
						// Every matched document that is not deleted gets hasNewRecords set to 0
						// and is replaced, even when neither new data nor an update applies to it.
						contactSet.put("hasNewRecords", 0);
						
						JSONObject newProspectData = newContactData.get(prospectId);
						
						if (newProspectData != null)
						{
							// This overwrites a negative placeholder with the server-approved id.
							contactSet.put("prospectId", prospectId);
							
							if (newProspectData.has("prospectRecord"))
							{
								JSONObject pr = newProspectData.getJSONObject("prospectRecord");
								contactSet.put("prospectRecord", pr);
								
								int localQapsrHash = calculateQapsrHash(pr);
								contactSet.put("qapsrHash", localQapsrHash);
							}
							
							if (newProspectData.has("prospectChildRecord"))
							{
								contactSet.put("prospectChildRecord", newProspectData.getJSONArray("prospectChildRecord"));
							}
							
							if (newProspectData.has("fnaData"))
							{
								JSONObject newFnaData = newProspectData.getJSONObject("fnaData");
								JSONObject localFnaData = null;
								
								if (contactSet.has("fnaData"))
								{
									localFnaData = contactSet.getJSONObject("fnaData");
								}
								else
								{
									localFnaData = new JSONObject();
									contactSet.put("fnaData", localFnaData);
								}
								
								if (newFnaData.has("baseRecord"))
								{
									JSONObject newFnaBase = newFnaData.getJSONObject("baseRecord");
									
									int newLastFnaSequence = newFnaBase.getInt("sequence");
									contactSet.put("lastFnaSequence", newLastFnaSequence);
									
									// Mobile FNA has been deleted on the primary DB.  We won't want it on the device.
									//
									if (newFnaBase.has("deleted") && newFnaBase.getInt("deleted") != 0)
									{
										contactSet.getJSONObject("prospectRecord").put("hasMobileFna", false);
										
										contactSet.remove("fnaData");
										localFnaData = null;
									}
									else
									{
										if (localFnaData.has("baseRecord"))
										{
											JSONObject localFnaBase = localFnaData.getJSONObject("baseRecord");
											
											// Local FNA children belong to a specific sequence.
											// When the server sends a different sequence, the
											// local set is replaced by an empty object, so
											// children of the old sequence are not merged with the
											// new ones.
											if (localFnaBase.getInt("sequence") != newLastFnaSequence)
											{
												// If the locally loaded FNA record was for a different sequence than
												// the new one, it's not going to be used to patch this object.
												//
												localFnaData = new JSONObject();
												
												contactSet.put("fnaData", localFnaData);
											}
										}
										
										// Now the fnaData object can be updated to have the new base record.
										//
										contactSet.getJSONObject("prospectRecord").put("hasMobileFna", true);
										localFnaData.put("baseRecord", newFnaBase);
									}
								}
								
								// If the mobile FNA was deleted, there is no place to merge the child record sets.
								//
								if (localFnaData != null)
								{
									String[] fnaRecordSetNames = new String[]{FNA_INDIVIDUAL_RECORDS, FNA_QUOTE_PREFERENCES_RECORDS, FNA_QUOTE_PRODUCTS_RECORDS, FNA_QUOTES_RECORDS};
									
									for (String fnaRecordSetName : fnaRecordSetNames)
									{
										if (newFnaData.has(fnaRecordSetName))
										{
											updateRecordSet(localFnaData, fnaRecordSetName, newFnaData.getJSONArray(fnaRecordSetName));
										}
									}
								}
							}
							
							// Consumed entries leave the caller's map. Those left at the end match
							// no local document and are added as new documents.
							newContactData.remove(prospectId);
						}
						else if (updatedRecords.containsKey(prospectId))
						{
							JSONObject prospectRecord = contactSet.getJSONObject("prospectRecord");
							
							JSONObject newValues = updatedRecords.get(prospectId);
							
							Iterator<String> keys = newValues.keys();
							
							while (keys.hasNext())
							{
								String key = keys.next();
								
								prospectRecord.put(key, newValues.get(key));
							}
							
							// Recomputes the status hash after the merge
							//
							int localQapsrHash = calculateQapsrHash(prospectRecord);
							contactSet.put("qapsrHash", localQapsrHash);
						}
					}
				}
				
				// Deletions are applied first, then replacements, then the remaining new documents
				// are added.
				if (deleteIds.isEmpty() == false)
				{
					contactCollection.removeDocumentsById(deleteIds);
					changesMade = true;
					LOGGER.info(".. Deleted " + deleteIds.size() + " record(s) in collection " + contactDataStoreName + ".");
				}
				
				if (updateDocuments.isEmpty() == false)
				{
					contactCollection.replaceDocuments(updateDocuments);
					changesMade = true;
					LOGGER.info(".. Updated " + updateDocuments.size() + " record(s) in collection " + contactDataStoreName + ".");
				}
			}
			
			if (newContactData.isEmpty() == false)
			{
				changesMade = true;
				
				for (Integer prospectId : newContactData.keySet())
				{
					contactCollection.addData(newContactData.get(prospectId));
				}
				
				LOGGER.info(".. Added " + newContactData.size() + " record(s) in collection " + contactDataStoreName + ".");
			}
		}
		
		return changesMade;
	}
	
	/**
	 * Handles synchronization of prospect notes (records and IDs) in the JSONStore.
	 * 
	 * @param addedRecords  Maps the negative client-side noteNbr to the server-approved number.
	 * @param deletedRecords  The set of noteNbr values of records to keep; local records whose noteNbr is not
	 *    in this set are removed, and an empty set clears the collection.
	 * @param updatedRecords  Note records retrieved from the server as latest copies, keyed on noteNbr.
	 * 
	 */
	public void syncNoteData(HashMap<Integer, Integer> addedRecords, HashSet<Integer> deletedRecords, HashMap<Integer, JSONObject> updatedRecords) throws JSONStoreException, JSONException
	{
		syncData(prospectNotesStoreName, "noteNbr", addedRecords, deletedRecords, updatedRecords);
	}
	
	/**
	 * Updates the sync control store with a new or updated version of the sync control record, eg. if the user's 
	 * synchronization time changes.
	 * 
	 */
	public void syncControlRecord(SyncControlRecord syncControlRecord) throws JSONStoreException
	{
		JSONStoreCollection syncControlCollection = jsonStore.getCollectionByName(syncControlStoreName);
		
		syncControlCollection.replaceDocument(syncControlRecord.getDocument());
	}
	
	/**
	 * Appends the FNA child records marked as new to the given array.
	 * 
	 * @param newFnaData  The object under the overall 'fnaData' attribute.
	 * @param existingFnaChildSet  The array the new child records are added to.
	 * @param fnaChildSetAttributeName  The name of the attribute in newFnaData whose array elements are added
	 *   to existingFnaChildSet if they have a recordIsNew attribute that has a true value.
	 * 
	 */
	private void copyNewFnaRecords(JSONObject newFnaData, JSONArray existingFnaChildSet, String fnaChildSetAttributeName) throws JSONException
	{
		if (newFnaData.has(fnaChildSetAttributeName))
		{
			JSONArray scannedFnaChildSet = newFnaData.getJSONArray(fnaChildSetAttributeName);
			
			for (int x = 0; x < scannedFnaChildSet.length(); x++)
			{
				JSONObject newRecord = scannedFnaChildSet.getJSONObject(x);
				
				if (newRecord.has("recordIsNew") && newRecord.getBoolean("recordIsNew"))
				{
					existingFnaChildSet.put(newRecord);
				}
			}
		}
	}
	
	/**
	 * Retrieves a JSONStore data collection.
	 * 
	 * @param name  The name of a JSON collection to retrieve from the JSONStore.
	 * @return  The JSONStoreCollection instance for that name, or null if no JSONStore is available.
	 * 
	 */
	private JSONStoreCollection getCollection(String name)
	{
		return jsonStore != null ? jsonStore.getCollectionByName(name) : null;
	}
	
	/**
	 * Returns a list of new records available for the key record type and marks records classified as dirty
	 * as clean if instructed to do so.
	 * 
	 * @param collectionName  The name of the collection to retrieve dirty JSONObjects from.
	 * @param clearMarks  If true, the dirty records of the collection are also set no longer dirty.
	 * @return  A possibly-empty set of new records.
	 * 
	 */
	private List<JSONObject> getNewRecords(String collectionName, boolean clearMarks) throws JSONStoreException, JSONException
	{
		JSONStoreCollection collection = jsonStore.getCollectionByName(collectionName);
		
		List<JSONObject> newRecords = new LinkedList<JSONObject>();
		
		if (collection != null)
		{
			List<JSONObject> dirtyRecords = collection.findAllDirtyDocuments();
			
			for (JSONObject dirtyRecord : dirtyRecords)
			{
				dirtyRecord = dirtyRecord.getJSONObject("json");
				
				if (recordIsNew(dirtyRecord))
				{
					newRecords.add(dirtyRecord);
				}
			}
			
			// The whole dirty list is marked clean. Dirty records that are not new also lose their
			// mark, even though they are not returned.
			if (clearMarks && dirtyRecords.size() > 0)
			{
				collection.markDocumentsClean(dirtyRecords);
			}
		}
		
		return newRecords;
	}
	
	/**
	 * Creates an empty JSONArray and adds it to the given object under the given key.
	 * 
	 * @return The initialized new JSON array value stored under the specified key.
	 */
	private JSONArray initNewRecordSet(JSONObject newObjects, String key) throws JSONException
	{
		JSONArray newRecordSet = new JSONArray();
		
		newObjects.put(key, newRecordSet);
		
		return newRecordSet;
	}
	
	/**
	 * Encapsulates an object from a JSONStore collection with its JSONStore unique ID.
	 * 
	 * @param docId  The unique ID of a document in the JSONStore.
	 * @param data  The object inside the 'json' attribute of that document.
	 * 
	 */
	private JSONObject jsonStoreDocument(int docId, JSONObject data) throws JSONException
	{
		// The "_id" ties the replacement to the existing JSONStore document when passed to
		// replaceDocuments.
		JSONObject doc = new JSONObject();
		
		doc.put("_id", docId);
		doc.put("json", data);
		
		return doc;
	}
	
	/**
	 * Returns true if the object has a recordIsNew attribute with a true value.
	 * 
	 */
	private boolean recordIsNew(JSONObject jsonStoreObject) throws JSONException
	{
		return jsonStoreObject.has("recordIsNew") && jsonStoreObject.getBoolean("recordIsNew");
	}
	
	/**
	 * Replaces or removes local records with given updates, plus adds new records, covering
	 * notes and prospect appointment data.
	 * 
	 * @param addedRecords  Maps the negative client-side id to the server-approved id.
	 * @param deletedRecords  The set of ids of records to keep; local records whose id is not in this set are
	 *    removed, and an empty set clears the collection.
	 * @param updatedRecords  Records retrieved from the server as latest copies, keyed on id.  Those not
	 *    matching a local record are added.
	 * 
	 */
	@SuppressLint("DefaultLocale")
	private void syncData(String storeName, String idAttributeName, HashMap<Integer, Integer> addedRecords, HashSet<Integer> deletedRecords, HashMap<Integer, JSONObject> updatedRecords) throws JSONStoreException, JSONException
	{
		JSONStoreCollection collection = jsonStore.getCollectionByName(storeName);
		
		if (collection != null)
		{
			// An empty keep-set clears the whole collection and returns. Nothing in updatedRecords
			// is added in that case.
			if (deletedRecords.isEmpty())
			{
				collection.clearCollection();
				LOGGER.info(".. Cleared all records from collection " + storeName + ".");
			}
			else
			{
				ArrayList<Integer> deleteIds = new ArrayList<Integer>();
				LinkedList<JSONObject> updateDocuments = new LinkedList<JSONObject>();
				
				JSONStoreFindOptions fo = new JSONStoreFindOptions();
				fo.addSearchFilter(idAttributeName);
				fo.addSearchFilter("_id");
				
				List<JSONObject> records = collection.findAllDocuments(fo);
	
				for (JSONObject record : records)
				{
					// Find results restricted by search filters are read back under lowercase
					// attribute names, so "apptNbr" is read here as "apptnbr" and "noteNbr" as
					// "notenbr". getQapsrData reads "prospectid" and "qapsrhash" for the same
					// reason.
					Integer idObject = record.getInt(idAttributeName.toLowerCase());
					Integer jsonStoreId = record.getInt("_id");
					
					// The placeholder check must come before the keep-set check. Negative
					// client-side ids are never in the server's keep-set, so testing the keep-set
					// first would delete every locally created record before it could take its
					// server copy. A placeholder record with no server copy in updatedRecords is
					// left untouched.
					if (addedRecords.containsKey(idObject))
					{
						int serverAcceptedId = addedRecords.get(idObject);
						
						JSONObject recordUpdate = updatedRecords.get(serverAcceptedId);
						
						if (recordUpdate != null)
						{
							JSONObject updatedRecord = jsonStoreDocument(jsonStoreId, recordUpdate);
							
							updateDocuments.add(updatedRecord);
							// Entries are removed from the caller's map as they are matched.
							// Whatever remains after the loop is treated as new and added as
							// separate documents.
							updatedRecords.remove(serverAcceptedId);
						}
					}
					else if (deletedRecords.contains(idObject) == false)
					{
						deleteIds.add(jsonStoreId);
					}
					else if (updatedRecords.containsKey(idObject))
					{
						JSONObject updatedRecord = jsonStoreDocument(jsonStoreId, updatedRecords.get(idObject));
						
						updateDocuments.add(updatedRecord);
						updatedRecords.remove(idObject);
					}
				}
				
				// Added records go in before the replacements and the deletions are applied.
				if (updatedRecords.isEmpty() == false)
				{
					for (Integer updatedId : updatedRecords.keySet())
					{
						collection.addData(updatedRecords.get(updatedId));
					}
					
					LOGGER.info(".. Added " + updatedRecords.size() + " records in collection " + storeName + ".");
				}
				
				if (updateDocuments.isEmpty() == false)
				{
					collection.replaceDocuments(updateDocuments);
					LOGGER.info(".. Updated " + updateDocuments.size() + " records in collection " + storeName + ".");
				}
				
				if (deleteIds.isEmpty() == false)
				{
					collection.removeDocumentsById(deleteIds);
					LOGGER.info(".. Deleted " + deleteIds.size() + " records from collection " + storeName + ".");
				}
			}
		}
	}
	
	/**
	 * Updates a set of child objects by attribute.  Where a key match is found on an updated object,
	 * it is replaced-- otherwise it is added at the end of the list.
	 * 
	 */
	private void updateRecordSet(JSONObject localParent, String attributeName, JSONArray recordSet) throws JSONException
	{
		if (localParent.has(attributeName) == false)
		{
			localParent.put(attributeName, new JSONArray());
		}
		
		JSONArray localChildSet = localParent.getJSONArray(attributeName);
		
		// The key fields come from fnaKeyComputerFields, so attributeName must be one of the four
		// FNA record-set names.
		String[] fnaKeyFields = fnaKeyComputerFields.get(attributeName);
		
		for (int x = 0; x < recordSet.length(); x++)
		{
			JSONObject jsonObject = recordSet.getJSONObject(x);
			
			String comparator = keyComputer(jsonObject, fnaKeyFields);
			
			boolean foundObject = false;
			
			int y = 0;
			
			while (foundObject == false && y < localChildSet.length())
			{
				JSONObject referenceObject = localChildSet.getJSONObject(y);
				
				String referenceKey = keyComputer(referenceObject, fnaKeyFields);
				
				if (comparator.equals(referenceKey))
				{
					// Only the first local record with an equal key is replaced. An appended
					// record can be matched again by a later entry of the same recordSet, so for
					// duplicate keys the last entry wins.
					localChildSet.put(y, jsonObject);
					foundObject = true;
				}
				
				y++;
			}
			
			if (foundObject == false)
			{
				localChildSet.put(jsonObject);
			}
		}
	}
}
