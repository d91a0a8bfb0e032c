package com.Mirenix.BackgroundSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.worklight.common.Logger;
import com.worklight.jsonstore.exceptions.JSONStoreDatabaseClosedException;
import com.worklight.jsonstore.exceptions.JSONStoreException;
import com.worklight.jsonstore.exceptions.JSONStoreNoTransactionInProgressException;
import com.worklight.jsonstore.exceptions.JSONStoreTransactionFailureException;
import com.worklight.jsonstore.exceptions.JSONStoreTransactionInProgressException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facilitates background synchronization between local stored data and
 * host network data.
 */
public class BackgroundSyncAdapter extends AbstractThreadedSyncAdapter {
	
	/**
	 * OS intent identifier used when broadcasting sync completion status.
	 */
	public static final String ACTION_BACKGROUND_SYNC_COMPLETE = "com.Mirenix.BackgroundSync.COMPLETE";
	
	/**
	 * Compared with estimateQapsrCacheSize() to choose between sending the cache inside the
	 * message or through a temporary file.
	 */
	private static int MAX_BROADCAST_MESSAGE_SIZE = 500000;
	
	/**
	 * Network connection timeout limit in milliseconds.
	 */
	public static final int NET_CONNECT_TIMEOUT_MILLIS = 30000; // 30 sec
	
	/**
	 * Network read timeout limit in milliseconds.
	 */
	public static final int NET_READ_TIMEOUT_MILLIS = 30000; // 30 sec
	
	/**
	 * String id for the sync account name used by the OS.
	 */
	public static final String SYNC_ACCOUNT_NAME = "syncaccount";
	/**
	 * String id for the sync account type used by the OS.
	 */
	public static final String SYNC_ACCOUNT_TYPE = "com.mirenix.backgroundsync.backgroundsyncadapter";
	/**
	 * String id for the sync authority used by the OS.
	 */
	public static final String SYNC_AUTHORITY = "com.Mirenix.SyncContentProvider";
	/**
	 * Build version identifier of the sync implementation.
	 */
	public static final String SYNC_BUILD_VERSION = "3237310";

	/**
	 * Amount of time in milliseconds between sync attempts.
	 */
	public static final long SYNC_INTERVAL_MILLIS = 2 * 60 * 60 * 1000; // 2 hours
	
	/**
	 * Amount of time in milliseconds required before sync actions can be overridden regardless of status.
	 */
	public static final long SYNC_TIMEOUT_MILLIS = 2 * 60 * 1000; // 2 mins
	
	/**
	 * Sent as syncVersion in the upload control record.
	 */
	private static final int SYNC_VERSION = 2;

	/**
	 * Shared formatter instance for sync dates.
	 */
	public static SimpleDateFormat syncDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
	
	private final String unableToSync = "Unable to sync at this time. Reason: ";
	
	/**
	 * Logger instance used for sync operation messages.
	 */
	private Logger LOGGER = Logger.getInstance("MirenixSync");
	
	private final Context applicationContext;
	private final AccountManager accountManager;
	/**
	 * These are loaded from account user data by canSync at the start of each run and overwritten
	 * on the next.
	 */
	private String userId = null;
	private String deviceKey = null;
	private String encryptedDeviceKey = null;
	private BackgroundSyncDataStore.SyncControlRecord syncControlRecord = null;
	private BackgroundSyncDataStore dataStore = null;

	
	private Messenger messenger = null;
	
	/**
	 * Keeps messenger in step with the binding: set on connect, cleared on disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			messenger = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			messenger = null;	
		}
		
	};

	/**
	 * Set up the sync adapter
	 *
	 * @param context        context The application context
	 * @param autoInitialize
	 */
	public BackgroundSyncAdapter(
			Context context,
			boolean autoInitialize) {
		super(context, autoInitialize);
		applicationContext = context;
		accountManager = (AccountManager) applicationContext.getSystemService(Context.ACCOUNT_SERVICE);
	}
	/**
	 * Set up the sync adapter.
	 *
	 * @param context        context The application context
	 * @param autoInitialize
	 */
	public BackgroundSyncAdapter(
			Context context,
			boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		applicationContext = context;
		accountManager = (AccountManager) applicationContext.getSystemService(Context.ACCOUNT_SERVICE);
	}


	/**
	 * Returns from the account's user data, whether or not background sync is
	 * currently running.
	 * @param accountManager Account manager used to access android account subsystem.
	 * @param backgroundSyncAccount Android account to be used for background sync identification.
	 * @return True if background sync is running.
	 */
	public static boolean backgroundSyncIsRunning(
	                                              final AccountManager accountManager,
	                                              final Account backgroundSyncAccount) {
		String sync = accountManager.getUserData(backgroundSyncAccount,
		                                         "backgroundSync");
		// Missing user data counts as not running. parseBoolean accepts "true" in any letter case
		// and treats anything else as false.
		return null == sync ? false : Boolean.parseBoolean(sync);
	}
	
	/**
	 * Returns the date and time now converted using the shared {@link #syncDateFormatter}.
	 * @return The current date and time as a formatted string.
	 */
	public static String nowAsSyncDate() {
		return syncDateFormatter.format( new Date());
	}
	
	private static long nowAsMillisecs() {
		return (new Date()).getTime();
	}

	/**
	 * Called by the Android system in response to a request to run the sync
	 * adapter.
	 *
	 * @param account
	 * 		The Android account associated with the sync event.
	 * @param extras
	 * 		Other parameters.
	 * @param authority
	 * 		The authority of the provider being synced.
	 * @param provider
	 * 		A ContentProviderClient own by the SyncAdapter framework.
	 * @param syncResult
	 * 		Return information back to Android.
	 */
	@Override
	public void onPerformSync(final Account account,
								 final Bundle extras,
								 final String authority,
								 final ContentProviderClient provider,
								 final SyncResult syncResult) {
		Date syncStartTime = new Date();
		// The formatted start time serves as the run's identifier in log messages.
		String syncId = syncDateFormatter.format(syncStartTime);
		boolean serviceBound = false;

		// Set before canSync so its timeout check sees a running background sync. The finally
		// block removes the value, which backgroundSyncIsRunning reads as false.
		accountManager.setUserData(account, "backgroundSync", Boolean.TRUE.toString());
		try {
			if (canSync(account)) {
				LOGGER.info("Background sync started at " + syncId);
				// Establish connection to notification service
				Intent bindIntent = new Intent(applicationContext,BackgroundSyncNotificationService.class);
				// Binding is asynchronous and messenger is only set when onServiceConnected runs.
				// It may still be null when results are handled, and handleSyncResults then just
				// logs.
				serviceBound = applicationContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				if (!serviceBound) {
					LOGGER.warn("Unable to bind background sync adapter to notification service.  Sync is proceeding without notification.");
				}
				// Null when building failed. Nothing is then sent, and the finally block still
				// clears the flag.
				JSONObject syncRequest = buildSyncRequest();
				if (null != syncRequest) {
					// Thread.interrupted() clears the interrupt status, so each check only sees a
					// cancellation raised since the previous check, including the one in
					// canSyncStore.
					if (Thread.interrupted()) {
						LOGGER.info(".. Sync process cancelled by OS before sending request to server for " + syncId);
					} else {
						BackgroundSyncResults result = sendSyncRequest(syncRequest);
						if (Thread.interrupted()) {
							LOGGER.info(".. Sync process cancelled by OS before processing results from server for " + syncId);
						} else {
							if (null != result) {
								handleSyncResults(result);
							} else {
								LOGGER.info(".. No results returned by background sync request scheduled for " + syncId);
							}
						}
						LOGGER.info("Background sync completed at " + nowAsSyncDate());
					}
				}
			} else {
				LOGGER.info("Skipping background sync request scheduled for " + syncId);
			}
		} catch (Exception e) {
			LOGGER.error("Error running background sync at " + syncId + ": " + e.getLocalizedMessage() + "\n" + summarizeStackTrace(e));
			LOGGER.info("Background sync terminated at " + nowAsSyncDate());
		} finally {
			// Clear the running flag.
			accountManager.setUserData(account, "backgroundSync", null);
		}
		// Unbinding only happens when the bind succeeded.
		if (serviceBound) {
			applicationContext.unbindService(serviceConnection);
		}
	}
	
	private JSONObject buildSyncRequest() {
		// init sync times data
		String[] participants = new String[] {"sync.background.participant"};
		JSONObject requestData = null;
		JSONObject jsonRoot = new JSONObject();
		JSONObject syncData =  new JSONObject();
		JSONObject syncTimes = new JSONObject();
		JSONObject syncUploadControl = new JSONObject();
		
		try {
			syncTimes.put("build", initSyncTimes(nowAsMillisecs()));
			// A start of 0 leaves begin empty. sendSyncRequest and handleSyncResults fill in the
			// send and process begin times later.
			syncTimes.put("process", initSyncTimes(0));
			syncTimes.put("send", initSyncTimes(0));
			syncTimes.put("participants",  new JSONArray(Arrays.asList(participants)));
			
			
			//init upload control
			syncUploadControl.put("syncVersion",  SYNC_VERSION);
			syncUploadControl.put("returnProspectQapsrRecords",  true);
			syncUploadControl.put("returnMobileFNADeltaRecords",  true);
			syncUploadControl.put("returnProspectApptTableRecords",  true);
			// syncControlRecord and dataStore are set by canSyncStore, so this method relies on
			// canSync having returned true.
			syncUploadControl.put("returnProspectChildIDList",  syncControlRecord.isSyncChildIdListRequired());
			syncUploadControl.put("returnProspectChildTableRecords",  true);
			syncUploadControl.put("returnProspectIDListRecords",  true);
			syncUploadControl.put("returnProspectNotesTableRecords",  true);
			syncUploadControl.put("returnProspectTableRecords",  true);
			syncUploadControl.put("returnTeamTabListRecords",  true);
			syncUploadControl.put("lastMobileFNASyncDate",                  syncControlRecord.getLastSyncTime("lastMobileFNASyncDate"));
			syncUploadControl.put("lastProspectApptTableSyncDate",          syncControlRecord.getLastSyncTime("lastProspectApptTableSyncDate"));
			syncUploadControl.put("lastProspectChildTableSyncDate",         syncControlRecord.getLastSyncTime("lastProspectChildTableSyncDate"));
			syncUploadControl.put("lastProspectNotesTableSyncDate",         syncControlRecord.getLastSyncTime("lastProspectNotesTableSyncDate"));
			syncUploadControl.put("lastProspectSyncDate",                   syncControlRecord.getLastSyncTime("lastProspectSyncDate"));
			syncUploadControl.put("lastProspectTableSyncDate",              syncControlRecord.getLastSyncTime("lastProspectTableSyncDate"));

			//init main sync record
			syncData.put("initialContactDataSync",false);
			syncData.put("deltaUpdateRecord",dataStore.getDeltaRecords());
			syncData.put("qapsrControlRecord",dataStore.getQapsrData());
			syncData.put("syncTimes", syncTimes);
			syncData.put("syncUploadControlRecord", syncUploadControl);
			// add new data to upload
			JSONObject newContactData = dataStore.getNewContactData();
			// Each key of the new contact data becomes a top-level syncData key, and empty arrays
			// are left out. A value that isn't an array throws JSONException, which makes the
			// method return null.
			for (Iterator<String> iterator = newContactData.keys(); iterator.hasNext(); ) {
				String key = iterator.next();
				JSONArray jsonData = newContactData.getJSONArray(key);
				if (jsonData.length() > 0) {
					syncData.put(key, jsonData);
				}
			}
			JSONArray jsonNewApptRecords =  new JSONArray(dataStore.getNewApptRecords(true));
			if (jsonNewApptRecords.length() > 0) {
				syncData.put("prospectApptRecord", jsonNewApptRecords);
			}
			JSONArray jsonNewNoteRecords =  new JSONArray(dataStore.getNewNoteRecords(true));
			if (jsonNewNoteRecords.length() > 0) {
				syncData.put("prospectNotesRecord", jsonNewNoteRecords);
			}
			
			jsonRoot.put("userId", userId);
			jsonRoot.put("encryptedDeviceKey", encryptedDeviceKey);
			jsonRoot.put("syncData", syncData);
	
			// Set after all JSONStore reads, so the build time covers the whole assembly.
			syncTimes.getJSONObject("build").getJSONObject("client").put("end",nowAsMillisecs());
			requestData = jsonRoot;
		} catch (JSONException e) {
			LOGGER.error("Data format error occurred building the sync request.  Reason: " + e.getLocalizedMessage());
		} catch (JSONStoreException e) {
			LOGGER.error("An error occurred building the sync request when attempting to access the JSONStore.  Reason: " + e.getLocalizedMessage());
		}
		
		return requestData; 
	}
	
	private boolean canSync(Account account) throws JSONException {
		boolean proceed = false;
		
		try {
			// Validate if necessary information for authentication is available.
			userId = accountManager.getUserData(account, "userId");
			deviceKey = accountManager.getUserData(account, "deviceKey");
			encryptedDeviceKey = accountManager.getUserData(account, "encryptedDeviceKey");
			if (null != userId && userId.length() != 0 &&
					null != encryptedDeviceKey && encryptedDeviceKey.length() != 0 &&
					null != deviceKey && deviceKey.length() != 0 ) {
				// Can only effectively sync pending remote updates if the app isn't syncing.
				// Defer the sync until the app completes if active.
				String syncStartString = accountManager.getUserData(account,"syncStartTime");
				// A missing or non-numeric syncStartTime counts as 0, meaning no app sync has
				// started, and leads straight to canSyncStore.
				long syncStartTimeMillis = 0;
				if (null != syncStartString) {
					try {
						syncStartTimeMillis = Long.parseLong(syncStartString);	
					} catch (NumberFormatException e) {
						syncStartTimeMillis = 0;
					}
				}
				// sync start times are in milliseconds; a negative value blocks background sync
				if (syncStartTimeMillis >= 0) {	
					if (syncStartTimeMillis > 0) {
						// Determine if a sync in progress
						long currentTime = nowAsMillisecs();
						// Since onPerformSync sets the backgroundSync flag just before calling
						// canSync, the outcome here turns on elapsed time. A syncStartTime
						// recorded 120000 ms (SYNC_TIMEOUT_MILLIS) ago or less refuses the sync,
						// and one millisecond more lets it proceed.
						if (backgroundSyncIsRunning(accountManager, account) && (currentTime - syncStartTimeMillis) >  SYNC_TIMEOUT_MILLIS){
							proceed = canSyncStore();
							if (proceed) {
								// A previous sync stopped before completing.
								// Roll it back and check if sync can proceed.
								if (dataStore.isSyncInProgress()) {
									dataStore.rollbackSync();
									proceed = canSyncStore();
								}
							}
						} else {
							LOGGER.info( unableToSync + "Another sync action is already in progress.");
						}
					} else {
						proceed = canSyncStore();
					}
				} else {
					LOGGER.info( unableToSync + "Background sync is blocked by user activity.");
				} 
			} else {
				LOGGER.info( unableToSync + "Sync credentials are not available.");
				// Drops any store reference left from an earlier run.
				dataStore = null;
			}
		} catch (JSONStoreException e) {
			LOGGER.error("Unable to access JSONStore: " + e.getLocalizedMessage());
		}
		
		return proceed;
	}
	
	private boolean canSyncStore() throws JSONStoreException, JSONException {
		boolean proceed = false;
		
		// Opens the store with this run's credentials. It stays open only when sync may proceed
		// and is closed on every other path.
		dataStore = BackgroundSyncDataStore.getInstance(applicationContext);
		dataStore.open(userId, deviceKey);
		syncControlRecord = dataStore.getSyncControlRecord();
		if (syncControlRecord.hasSynced()) {
			if (Thread.interrupted()) {
				LOGGER.info( unableToSync + "Sync process cancelled by OS before beginning.");
			} else {
				proceed = true;
			}
		} else {
			LOGGER.info( unableToSync + "Initial sync has not yet occurred.");
		}
		if (!proceed && null != dataStore) {
			dataStore.close();
		}
		return proceed;
	}

	/* 
	 * Applies the sync results returned by the server to the local data store
	 * within a sync transaction, rolling back on failure, and notifies the
	 * main process when the changes are committed.
	 */
	private boolean handleSyncResults(BackgroundSyncResults results) throws JSONException {
		boolean success = true;
		
		// The server results must carry syncTimes.process.client. Otherwise JSONException escapes
		// before startSync and is logged by onPerformSync.
		JSONObject syncProcessTimes = results.getSyncTimes().getJSONObject("process").getJSONObject("client");
		syncProcessTimes.put("begin",nowAsMillisecs());
		try {
			dataStore.startSync();
		} catch (JSONStoreTransactionInProgressException e) {
			LOGGER.warn("..A sync operation is already in progress. Terminating current request with message: " + e.getLocalizedMessage());
			success = false;
		} catch (JSONStoreTransactionFailureException e) {
			LOGGER.error("..Unexpected JSONStore transaction failure occurred at start of sync process: " + e.getLocalizedMessage());
			success = false;
		} catch (JSONStoreDatabaseClosedException e) {
			LOGGER.error("..Expected JSONStore database to be open at start of sync process: " + e.getLocalizedMessage());
			success = false;
		}

		// A failed startSync skips both the apply steps and the rollback below, and only the
		// process end time is still recorded.
		if (success) {
			try {
				// Apply contact id mappings, deleted contacts, qapsr updates and contact data.
				dataStore.syncContactData(results.getOldToNewContactMappings(), results.getDeletedContacts(), results.getQapsrUpdates(), results.getContactData());
				JSONObject validChildIdMap = results.getValidChildIds();
				if (null != validChildIdMap) {
					// Apply the server's child id list.
					dataStore.syncChildIds(validChildIdMap);
				}

				// Apply appt id mappings, valid appt ids and appt records.
				dataStore.syncApptData(results.getOldToNewApptMappings(), results.getValidApptIds(), results.getApptRecords());
				
				// Apply note id mappings, valid note ids and note records.
				dataStore.syncNoteData(results.getOldToNewNoteMappings(), results.getValidNoteIds(), results.getNoteRecords());
				
				// Replace team lists.
				dataStore.replaceTeamData(results.getTeamData());
				
				// Remove any delta updates from the sync request.
				dataStore.clearDeltaRecords();
				
				// Record sync control updates.
				syncControlRecord.syncUpdateTimes(results.getSyncControl(), (null != validChildIdMap));
				dataStore.syncControlRecord(syncControlRecord);
				success = dataStore.commitSync();
				if (success) {
					if (null != messenger) {
						// use in-memory cache if result is small enough; otherwise, write to local file.
						boolean useMessageCache = results.estimateQapsrCacheSize() < MAX_BROADCAST_MESSAGE_SIZE;
						JSONObject notifyMessage = new JSONObject();
						notifyMessage.put("isSuccessful",true);
						notifyMessage.put("inMessageCache",useMessageCache);
						if (useMessageCache) {
							notifyMessage.put("cache",results.getQapsrCache());
						} else {
							try {
								// The suffix has no leading dot, so the file name simply ends in
								// "json". The receiver gets the absolute path.
								File tempCacheFile = File.createTempFile("syncCache", "json", applicationContext.getCacheDir());
								String fileName = tempCacheFile.getAbsolutePath();
								OutputStreamWriter cacheWriter = new OutputStreamWriter(new FileOutputStream(tempCacheFile));
								try {
									cacheWriter.write(results.getQapsrCache().toString());
								} finally {
									cacheWriter.close();
								}
								notifyMessage.put("cache",fileName);
							} catch (IOException e) {
								LOGGER.warn(".. Failed to write temporary cache file for notification process.  Reason: " + e.getMessage());
								// org.json removes a key that is put with null, so the receiver
								// sees inMessageCache false and no cache entry.
								notifyMessage.put("cache",null);
							}
						}
						Message message = Message.obtain();
						Bundle data = new Bundle();
						data.putString("result",notifyMessage.toString());
						message.setData(data);
						try {
							messenger.send(message);
						} catch (RemoteException e) {
							LOGGER.warn(".. Failed to send sync complete notification to main process.  Reason: " + e.getMessage());
						}
					} else {
						LOGGER.warn(".. Notification service is not bound to adapter.");
					}
				}
			} catch (JSONStoreTransactionFailureException e) {
				LOGGER.error(".. Transaction failure attempting to roll back changes after commit failure. Reason: " + e.getLocalizedMessage());
				success = false;
			} catch (JSONStoreNoTransactionInProgressException e) {
				LOGGER.error(".. Expected transaction not in progress while attempting to roll back changes after commit failure. Reason: " + e.getLocalizedMessage());
				success = false;
			} catch (JSONStoreDatabaseClosedException e) {
				LOGGER.error(".. Database closed while attempting to roll back changes after commit failure. Reason: " + e.getLocalizedMessage());
				success = false;
			} catch (Exception e) {
				LOGGER.error(".. Attempting to roll back partial changes after failure to sync data.  Reason: " 
						+ e.getLocalizedMessage() + "\n" + summarizeStackTrace(e));
				success = false;				
			}
			
			// Every failure after startSync ends here, including commitSync returning false, so
			// partial changes are undone.
			if (!success) {
				try {
					if (dataStore.rollbackSync()) {
						LOGGER.warn("..Roll back of sync changes was successful.");
					} else {
						LOGGER.error("..Failed to roll back sync changes.");
					}
				} catch (JSONStoreNoTransactionInProgressException e) {
					LOGGER.error("..Failed to roll back sync changes due to unexpected transaction state.  Reason: " + e.getLocalizedMessage());
				} catch (JSONStoreTransactionFailureException e) {
					LOGGER.error("..Failed to roll back sync changes due to transaction failure.  Reason: " + e.getLocalizedMessage());
				} catch (JSONStoreDatabaseClosedException e) {
					LOGGER.error("..Failed to roll back sync changes due to closed database.  Reason: " + e.getLocalizedMessage());
				}
			}
		}
		syncProcessTimes.put("end",nowAsMillisecs());
		
		return success;
	}
	
	private JSONObject initSyncTimes(long startTimeMillis) throws JSONException {
		JSONObject syncTimesRecord = new JSONObject();
		
		// create process record of sync times. 
		JSONObject clientTime = new JSONObject();
		// 0 stands for not started and is sent as an empty string rather than a number.
		clientTime.put("begin", 0==startTimeMillis? "" : startTimeMillis);
		clientTime.put("end", "");
		JSONObject wlTime = new JSONObject();
		wlTime.put("begin", "");
		wlTime.put("end", "");
		
		syncTimesRecord.put("client", clientTime);
		syncTimesRecord.put("wl", wlTime);
		
		return syncTimesRecord;
	}
	
	private BackgroundSyncResults sendSyncRequest(JSONObject request) throws JSONException {
		// This same client timing object is handed to the connector along with the request.
		JSONObject syncProcessTimes = request.getJSONObject("syncData").getJSONObject("syncTimes").getJSONObject("send").getJSONObject("client");
		syncProcessTimes.put("begin", nowAsMillisecs());
		return new BackgroundSyncHttpConnector().sendSyncRequest(request, syncProcessTimes);
	}
	
	/**
	 * Keeps at most three frames followed by "...". An empty stack trace yields just "...".
	 */
	public static String summarizeStackTrace(Exception e) {
		final int LINES = 3;
		StackTraceElement[] elements = e.getStackTrace();
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<Math.min(LINES, elements.length); i++) {
			buffer.append(elements[i]);
			buffer.append('\n');
		}
		buffer.append("...");
		return buffer.toString();
	}
	
}
