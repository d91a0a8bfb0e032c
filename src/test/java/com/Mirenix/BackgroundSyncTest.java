/*
 * Drives the app through the test host and the BackgroundSyncAPIPlugin, then checks what a sync
 * pass leaves behind. It inspects the sync account's user data, the JSONStore collections and the
 * listener callbacks, along with the host's captured logs. Each test first starts a sync server
 * with seed data (or none) and starts the app. It then sets credentials and adds the syncControl
 * document that the pass requires. Only after that does it run startSync followed by awaitSync.
 * Reads through webPartCollection reopen the store under the same user and key that the
 * credentials carry.
 */
package com.Mirenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.webkit.CookieManager;

import com.Mirenix.BackgroundSync.BackgroundSyncDataStore;
import com.Mirenix.session.Host;
import com.worklight.jsonstore.api.JSONStoreCollection;
import com.worklight.jsonstore.api.WLJSONStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Background sync: account, credentials and status, listeners, the sync pass, session cleanup. */
public class BackgroundSyncTest extends HostTest {
    private static final String CREDENTIALS = "[{\"userId\":\"agent7\",\"deviceKey\":\"key-7\",\"encryptedDeviceKey\":\"enc-7\"}]";
    /**
     * A syncControl document; until one exists, a pass is expected to stop with "Initial sync has
     * not yet occurred", and a successful pass must move its table sync date later.
     */
    private static final String FIRST_SYNC = "{\"lastProspectTableSyncDate\":\"2026-12-01T08:00:00.000000\",\"lastProspectSyncDate.syncVersion\":2}";

    /**
     * Opens the data store with the user and device key from CREDENTIALS before looking up the
     * collection, so reads and seeds hit the same store the sync pass writes.
     */
    private JSONStoreCollection webPartCollection(String name) throws Exception {
        BackgroundSyncDataStore.getInstance(host.app).open("agent7", "key-7");
        return WLJSONStore.getInstance(host.app).getCollectionByName(name);
    }

    /**
     * Unwraps the "json" payload of each stored document, keeping findAllDocuments order, which
     * the positional asserts below depend on.
     */
    private JSONArray documents(String collection) throws Exception {
        JSONArray json = new JSONArray();
        for (JSONObject document : webPartCollection(collection).findAllDocuments()) {
            json.put(document.getJSONObject("json"));
        }
        return json;
    }

    /**
     * The seed file path is relative to the working directory, and the server is started before
     * the app.
     */
    private void startWithSeed() throws Exception {
        host.startSyncServer(new JSONObject(new String(Files.readAllBytes(Paths.get("session/seed.json")))));
        host.start(null);
    }

    /**
     * Returns null once the key is removed, as the clearSyncSettings asserts rely on.
     */
    private String userData(String key) {
        return AccountManager.get(host.app).getUserData(host.syncAccount(), key);
    }

    @Test
    public void syncAccountExistsWithAutomaticAndPeriodicSyncOnceTheAppHasStarted() throws Exception {
        host.start(null);

        Account account = host.syncAccount();
        assertEquals("syncaccount", account.name);
        assertTrue(ContentResolver.getSyncAutomatically(account, Host.AUTHORITY));
        // PeriodicSync.period is in seconds, so 7200 is a two-hour interval; get(0) requires that
        // at least one periodic sync is registered.
        assertEquals(7200L, ContentResolver.getPeriodicSyncs(account, Host.AUTHORITY).get(0).period);
    }

    @Test
    public void syncControlSetsAndClearsCredentialsAndReportsStatus() throws Exception {
        host.start(null);
        host.exec("BackgroundSyncAPIPlugin", "setSyncCredentials", CREDENTIALS);
        assertEquals("agent7", userData("userId"));
        assertEquals("enc-7", userData("encryptedDeviceKey"));
        String enabled = host.exec("BackgroundSyncAPIPlugin", "requestBackgroundSyncStatus", "[]");

        host.exec("BackgroundSyncAPIPlugin", "setSyncCredentials", CREDENTIALS.replace("}]", ",\"enabled\":false}]"));
        String disabled = host.exec("BackgroundSyncAPIPlugin", "requestBackgroundSyncStatus", "[]");
        String cleared = host.exec("BackgroundSyncAPIPlugin", "clearSyncSettings", "[]");

        assertEquals("{\"enabled\":true,\"running\":false,\"pending\":false}", host.result(enabled).message);
        // When disabled, the status carries only "enabled", while the enabled status above also
        // reports running and pending.
        assertEquals("{\"enabled\":false}", host.result(disabled).message);
        assertTrue(host.result(cleared).ok);
        assertNull(userData("userId"));
        assertNull(userData("deviceKey"));
    }

    @Test
    public void blockWithoutARunningSyncAnswersAtOnceAndUnblockLiftsIt() throws Exception {
        host.start(null);
        String block = host.exec("BackgroundSyncAPIPlugin", "updateSyncStatus", "[{\"request\":\"block\"}]");
        // With no pass running, a block is granted at once and stored as the marker "-1", which
        // unblock turns back into "0".
        assertEquals("-1", userData("syncStartTime"));
        String unblock = host.exec("BackgroundSyncAPIPlugin", "updateSyncStatus", "[{\"request\":\"unblock\"}]");
        String unknown = host.exec("BackgroundSyncAPIPlugin", "updateSyncStatus", "[{\"request\":\"pause\"}]");

        assertEquals("{\"canSync\":true,\"syncStartTime\":-1}", host.result(block).message);
        assertEquals("{\"canSync\":true,\"syncStartTime\":0}", host.result(unblock).message);
        assertEquals("0", userData("syncStartTime"));
        // An unrecognised request such as "pause" is expected to fail instead of being ignored.
        assertFalse(host.result(unknown).ok);
    }

    @Test
    public void syncPassSendsNewRecordsAppliesTheAnswerAndNotifiesTheListener() throws Exception {
        startWithSeed();
        host.exec("BackgroundSyncAPIPlugin", "setSyncCredentials", CREDENTIALS);
        String listener = host.exec("BackgroundSyncAPIPlugin", "registerSyncListener", "[\"prospects\"]");
        webPartCollection("syncControl").addData(new JSONObject(FIRST_SYNC));
        // Record 999 has no new data, and the second record carries the temporary id -1 with
        // hasNewRecords 1. The appointment and note added below point at -1 too, so the pass must
        // carry the server-assigned id into those collections.
        webPartCollection("contactData").addData(new JSONArray("[{\"prospectId\":999,\"qapsrHash\":100000,\"hasNewRecords\":0,"
                + "\"prospectRecord\":{\"prospectId\":999,\"qualified\":0,\"appointment\":0,\"proposal\":0,\"sale\":0,\"recruit\":0}},"
                + "{\"prospectId\":-1,\"qapsrHash\":110000,\"hasNewRecords\":1,\"prospectRecord\":{\"prospectId\":-1,\"firstName\":\"Flo\","
                + "\"qualified\":1,\"appointment\":0,\"proposal\":0,\"sale\":0,\"recruit\":0,\"recordIsNew\":true}}]"));
        webPartCollection("prospectAppointments2").addData(new JSONObject("{\"apptNbr\":-1,\"prospectId\":-1,\"recordIsNew\":true}"));
        webPartCollection("prospectNotes").addData(new JSONObject("{\"noteNbr\":-1,\"clientId\":-1,\"text\":\"Met \\\"Bo\\\" at C:\\\\fair\",\"recordIsNew\":true}"));

        host.startSync();
        host.awaitSync();

        JSONArray contacts = documents("contactData");
        // Three documents with ids 1003, 1001 and 1002 remain, so record 999 is not expected to
        // survive, and the new record sorts first under its server id 1003.
        assertEquals(3, contacts.length());
        assertEquals(1003, contacts.getJSONObject(0).getInt("prospectId"));
        assertEquals("Flo", contacts.getJSONObject(0).getJSONObject("prospectRecord").getString("firstName"));
        assertEquals(1001, contacts.getJSONObject(1).getInt("prospectId"));
        assertEquals(5001, contacts.getJSONObject(1).getJSONArray("prospectChildRecord").getJSONObject(0).getInt("prospectChildId"));
        assertEquals(1002, contacts.getJSONObject(2).getInt("prospectId"));
        assertEquals(3002, documents("prospectAppointments2").getJSONObject(0).getInt("apptNbr"));
        // The appointment created against prospect -1 now carries the new prospect id 1003 and its
        // own server number 3002.
        assertEquals(1003, documents("prospectAppointments2").getJSONObject(0).getInt("prospectId"));
        assertEquals(2, documents("prospectAppointments2").length());
        assertEquals(4002, documents("prospectNotes").getJSONObject(0).getInt("noteNbr"));
        assertEquals("Met \"Bo\" at C:\\fair", documents("prospectNotes").getJSONObject(0).getString("text"));
        assertEquals(2, documents("teams").length());
        String lastSync = documents("syncControl").getJSONObject(0).getString("lastProspectTableSyncDate");
        // The dates are fixed-width ISO strings, so comparing them as strings also orders them in
        // time.
        assertTrue(lastSync.compareTo("2026-12-01T08:00:00.000000") > 0);

        Host.Result notified = host.result(listener);
        // keep means the listener callback stays registered for later passes after this
        // notification.
        assertTrue(notified.keep);
        JSONObject message = new JSONObject(notified.message);
        assertTrue(message.getBoolean("isSuccessful"));
        assertEquals(3, message.getJSONObject("cache").getJSONArray("data").length());
    }

    @Test
    public void fnaRecordsReachTheServerAndItsFnaDataIsMergedByKeyReplacedOrRemoved() throws Exception {
        String status = "\"qualified\":0,\"appointment\":0,\"proposal\":0,\"sale\":0,\"recruit\":0";
        String[] serverFna = {"{\"baseRecord\":{\"sequence\":2,\"deleted\":0},\"individualRecords\":[{\"sequence\":2,\"individualSequence\":1,\"name\":\"Ann\"}]}",
                "{\"baseRecord\":{\"sequence\":3,\"deleted\":0},\"quotesRecords\":[{\"sequence\":3,\"quoteType\":\"term\"}]}",
                "{\"baseRecord\":{\"sequence\":1,\"deleted\":1}}", null};
        String[] localFna = {"{\"baseRecord\":{\"sequence\":2},\"individualRecords\":[{\"sequence\":2,\"individualSequence\":1,\"name\":\"A\"},"
                + "{\"sequence\":2,\"individualSequence\":2,\"name\":\"Kid\"}]}",
                "{\"baseRecord\":{\"sequence\":2},\"individualRecords\":[{\"sequence\":2,\"individualSequence\":1}]}",
                "{\"baseRecord\":{\"sequence\":1}}",
                "{\"baseRecord\":{\"prospectId\":4,\"sequence\":1,\"recordIsNew\":true},\"quoteProductsRecords\":[{\"prospectId\":4,\"sequence\":1,"
                + "\"individualSequence\":1,\"quoteType\":\"term\",\"productId\":101,\"recordIsNew\":true}]}"};
        JSONArray prospects = new JSONArray();
        JSONArray contacts = new JSONArray();
        // hasNewRecords is id / 4 in integer division, so only prospect 4 (4 / 4 = 1) is marked
        // new, while 1 to 3 give 0. putOpt skips the null entry, so the server sends no fnaData
        // for prospect 4.
        for (int id = 1; id <= 4; id++) {
            String record = "{\"prospectId\":" + id + "," + status + ",\"hasMobileFna\":true}";
            prospects.put(new JSONObject("{\"prospectId\":" + id + ",\"prospectRecord\":" + record + ",\"prospectChildRecord\":[]}")
                    .putOpt("fnaData", serverFna[id - 1] == null ? null : new JSONObject(serverFna[id - 1])));
            contacts.put(new JSONObject("{\"prospectId\":" + id + ",\"qapsrHash\":100000,\"hasNewRecords\":" + (id / 4) + ",\"prospectRecord\":" + record
                    + ",\"fnaData\":" + localFna[id - 1] + "}"));
        }
        host.startSyncServer(new JSONObject().put("users", new JSONObject().put("agent7", new JSONObject().put("prospects", prospects))));
        host.start(null);
        host.exec("BackgroundSyncAPIPlugin", "setSyncCredentials", CREDENTIALS);
        webPartCollection("syncControl").addData(new JSONObject(FIRST_SYNC));
        webPartCollection("contactData").addData(contacts);

        host.startSync();
        host.awaitSync();

        // Keyed by prospectId because the asserts below do not assume an order for the synced
        // documents.
        Map<Integer, JSONObject> merged = new HashMap<Integer, JSONObject>();
        JSONArray synced = documents("contactData");
        for (int i = 0; i < synced.length(); i++) {
            merged.put(synced.getJSONObject(i).getInt("prospectId"), synced.getJSONObject(i));
        }
        // Only prospect 4's FNA has records flagged recordIsNew, its base record and one quote
        // product, matching the two records the server log reports.
        assertTrue(logs("SyncServer").get(0).contains(" 2 FNA record(s)"));
        JSONObject sentFna = merged.get(4).getJSONObject("fnaData");
        assertEquals(0, sentFna.getJSONObject("baseRecord").getInt("deleted"));
        assertFalse(sentFna.getJSONArray("quoteProductsRecords").getJSONObject(0).has("recordIsNew"));
        // Prospect 1 is merged by individualSequence: sequence 1 takes the server's name, and
        // sequence 2, which exists only locally, is kept, giving two entries.
        JSONArray individuals = merged.get(1).getJSONObject("fnaData").getJSONArray("individualRecords");
        assertEquals(2, individuals.length());
        assertEquals("Ann", individuals.getJSONObject(0).getString("name"));
        assertEquals("Kid", individuals.getJSONObject(1).getString("name"));
        // The server's base record for prospect 2 has a higher sequence (3 against 2), so its
        // local FNA is replaced whole and loses individualRecords.
        JSONObject replaced = merged.get(2).getJSONObject("fnaData");
        assertFalse(replaced.has("individualRecords"));
        assertEquals("term", replaced.getJSONArray("quotesRecords").getJSONObject(0).getString("quoteType"));
        assertEquals(3, merged.get(2).getInt("lastFnaSequence"));
        // The server marks prospect 3's FNA deleted, so the local FNA is dropped and hasMobileFna
        // turns false.
        assertFalse(merged.get(3).has("fnaData"));
        assertFalse(merged.get(3).getJSONObject("prospectRecord").getBoolean("hasMobileFna"));
    }

    @Test
    public void noPassWithoutCredentialsWhileBlockedOrBeforeTheFirstSync() throws Exception {
        startWithSeed();
        webPartCollection("contactData").addData(new JSONObject("{\"prospectId\":-1,\"qapsrHash\":100000,\"hasNewRecords\":1,"
                + "\"prospectRecord\":{\"prospectId\":-1,\"qualified\":0,\"appointment\":0,\"proposal\":0,\"sale\":0,\"recruit\":0}}"));
        // Three passes, each missing one precondition in turn: no credentials, then no syncControl
        // document, then an active block.
        host.startSync();
        host.awaitSync();
        host.exec("BackgroundSyncAPIPlugin", "setSyncCredentials", CREDENTIALS);
        host.startSync();
        host.awaitSync();
        webPartCollection("syncControl").addData(new JSONObject(FIRST_SYNC));
        host.exec("BackgroundSyncAPIPlugin", "updateSyncStatus", "[{\"request\":\"block\"}]");
        host.startSync();
        host.awaitSync();

        List<String> skipped = logs("MirenixSync");
        assertTrue(skipped.contains("Unable to sync at this time. Reason: Sync credentials are not available."));
        assertTrue(skipped.contains("Unable to sync at this time. Reason: Initial sync has not yet occurred."));
        assertTrue(skipped.contains("Unable to sync at this time. Reason: Background sync is blocked by user activity."));
        // No pass reached the server, and the new record keeps its temporary id -1.
        assertTrue(logs("SyncServer").isEmpty());
        assertEquals(-1, documents("contactData").getJSONObject(0).getInt("prospectId"));
    }

    @Test
    public void aFailureApplyingTheAnswerRollsBackTheWholePass() throws Exception {
        startWithSeed();
        host.exec("BackgroundSyncAPIPlugin", "setSyncCredentials", CREDENTIALS);
        String listener = host.exec("BackgroundSyncAPIPlugin", "registerSyncListener", "[\"prospects\"]");
        webPartCollection("syncControl").addData(new JSONObject(FIRST_SYNC));
        webPartCollection("prospectAppointments2").addData(new JSONObject("{\"apptNbr\":-1,\"prospectId\":1001,\"recordIsNew\":true}"));
        // The only malformed record here is the note lacking noteNbr, which this test expects to
        // make the apply step fail.
        webPartCollection("prospectNotes").addData(new JSONObject("{\"clientId\":1001,\"text\":\"a note without its number\"}"));

        host.startSync();
        host.awaitSync();

        assertTrue(logs("MirenixSync").contains("..Roll back of sync changes was successful."));
        // After the rollback, the appointment keeps its temporary number, no teams were stored,
        // syncControl is unchanged and the listener was never called.
        assertEquals(1, documents("prospectAppointments2").length());
        assertEquals(-1, documents("prospectAppointments2").getJSONObject(0).getInt("apptNbr"));
        assertEquals(0, documents("teams").length());
        assertEquals(new JSONObject(FIRST_SYNC).toString(), documents("syncControl").getJSONObject(0).toString());
        assertNull(host.result(listener));
    }

    @Test
    public void blockWithWaitKeepsTheCallbackUntilTheRunningPassEnds() throws Exception {
        startWithSeed();
        host.exec("BackgroundSyncAPIPlugin", "setSyncCredentials", CREDENTIALS);
        webPartCollection("syncControl").addData(new JSONObject(FIRST_SYNC));
        // A 2000 ms delay keeps the pass running while the plugin calls below are made.
        host.syncServer.setDelay(2000);
        host.startSync();
        String running = host.exec("BackgroundSyncAPIPlugin", "requestBackgroundSyncStatus", "[]");
        // With wait false, the block is refused at once with syncStartTime 0 instead of waiting.
        String noWait = host.exec("BackgroundSyncAPIPlugin", "updateSyncStatus", "[{\"request\":\"block\",\"wait\":false}]");
        // With syncing true, a block during a running pass answers canSync false at first and
        // keeps the callback open.
        String block = host.exec("BackgroundSyncAPIPlugin", "updateSyncStatus", "[{\"request\":\"block\",\"syncing\":true}]");
        assertEquals("{\"canSync\":false}", host.result(block).message);
        assertTrue(host.result(block).keep);

        host.awaitSync();
        // After the pass ends and the virtual time has advanced, the same callback gets a second,
        // final answer granting the block with a positive start time, for two results in all.
        host.passTime(6000);

        assertEquals("{\"enabled\":true,\"running\":true,\"pending\":false}", host.result(running).message);
        assertEquals("{\"canSync\":false,\"syncStartTime\":0}", host.result(noWait).message);
        JSONObject last = new JSONObject(host.result(block).message);
        assertTrue(last.getBoolean("canSync"));
        assertTrue(last.getLong("syncStartTime") > 0);
        assertFalse(host.result(block).keep);
        assertEquals(2, host.resultsFor(block).size());
    }

    @Test
    public void aCacheTooLargeForTheMessageIsDeliveredFromItsFile() throws Exception {
        JSONArray prospects = new JSONArray();
        // 2600 prospect records are expected to exceed what the listener message carries inline,
        // so the cache is sent through a file.
        for (int id = 1; id <= 2600; id++) {
            prospects.put(new JSONObject().put("prospectId", id).put("prospectChildRecord", new JSONArray()).put("prospectRecord",
                    new JSONObject().put("prospectId", id).put("qualified", 1).put("appointment", 0).put("proposal", 0).put("sale", 0).put("recruit", 0)));
        }
        host.startSyncServer(new JSONObject().put("users", new JSONObject().put("agent7", new JSONObject().put("prospects", prospects))));
        host.start(null);
        host.exec("BackgroundSyncAPIPlugin", "setSyncCredentials", CREDENTIALS);
        String listener = host.exec("BackgroundSyncAPIPlugin", "registerSyncListener", "[\"prospects\"]");
        // Only the table sync date of the syncControl document is changed here.
        webPartCollection("syncControl").addData(new JSONObject(FIRST_SYNC.replace("2026-12-01", "9999-12-31")));

        host.startSync();
        host.awaitSync();

        JSONObject message = new JSONObject(host.result(listener).message);
        assertTrue(message.getBoolean("cacheAvailable"));
        assertEquals(2600, new JSONObject(message.getString("cache")).getJSONArray("data").length());
        // The cache file is expected to be removed from the cache directory once its content has
        // been delivered.
        assertEquals(0, host.app.getCacheDir().listFiles().length);
    }

    @Test
    public void sessionCleanupClearsCookiesAnHourAfterPauseUnlessResumed() throws Exception {
        host.start(null);
        CookieManager.getInstance().setCookie("https://app.example", "session=1");
        host.pause();
        host.resume();
        // 60 * 60 * 1000 ms is one hour; because resume came after the pause, the cookie must
        // still be present.
        host.passTime(60 * 60 * 1000);
        assertEquals("session=1", CookieManager.getInstance().getCookie("https://app.example"));

        host.pause();
        host.passTime(60 * 60 * 1000);
        assertNull(CookieManager.getInstance().getCookie("https://app.example"));
    }

    @Test
    public void destroyClearsCookiesRemovesListenersAndLiftsAFinishedBlock() throws Exception {
        host.start(null);
        CookieManager.getInstance().setCookie("https://app.example", "session=1");
        host.exec("BackgroundSyncAPIPlugin", "registerSyncListener", "[\"prospects\"]");
        host.exec("BackgroundSyncAPIPlugin", "updateSyncStatus", "[{\"request\":\"block\"}]");
        host.destroy();

        assertNull(CookieManager.getInstance().getCookie("https://app.example"));
        // The block set above ("-1") is lifted on destroy, back to "0".
        assertEquals("0", userData("syncStartTime"));
        // syncListeners is a static map, read reflectively to confirm that destroy emptied it.
        Map<?, ?> listeners = (Map<?, ?>) field(Class.forName("com.Mirenix.BackgroundSync.BackgroundSyncListener"), "syncListeners");
        assertTrue(listeners.isEmpty());
    }

    /**
     * Reads a static field, so the receiver passed to get is null; setAccessible allows private
     * fields.
     */
    private static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
