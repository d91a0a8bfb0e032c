/*
 * Drives the host's smaller plugins through host.exec, which takes a service name, an action and a
 * JSON argument array and returns a call id. host.result(id) later gives that call's ok flag and
 * message. Launch-intent handling is checked through the "WL" log lines that sendActionToJS
 * writes, and other side effects through started intents, scheduled alarms, shared preferences and
 * the app's data directory.
 */
package com.Mirenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The small plugin jobs: launch intent, first run, calendar, wipe, config preferences, apps, plain store. */
public class PluginJobsTest extends HostTest {
    @Test
    public void launchIntentReachesTheWebPartAtStartAndAsNewIntent() throws Exception {
        // One URI arrives with the first start and one as a new intent; both must reach the web
        // part. destination becomes the action, and goto and uri fill "type" and "uri", with
        // slashes escaped in the JSON.
        host.start("priapp://notification?destination=openProspect&goto=prospects&uri=/p/1001");
        host.newIntent("priapp://notification?destination=openNote&goto=notes&uri=/n/7");

        assertTrue(logs("WL").contains("sendActionToJS: openProspect {\"uri\":\"\\/p\\/1001\",\"type\":\"prospects\"}"));
        assertTrue(logs("WL").contains("sendActionToJS: openNote {\"uri\":\"\\/n\\/7\",\"type\":\"notes\"}"));
    }

    @Test
    public void launchIntentDropsABadGotoAndNeedsADestinationAndTheNotificationUri() throws Exception {
        // Of these five URIs only two produce actions. The bad goto is blanked and the missing uri
        // becomes "". No action is sent without a destination, for a host other than notification,
        // or for the destination alert(1). A javascript: uri is blanked while goto is kept.
        host.start("priapp://notification?destination=openNote&goto=bad!value");
        host.newIntent("priapp://notification?goto=notes&uri=/n/7");
        host.newIntent("priapp://other?destination=openNote");
        host.newIntent("priapp://notification?destination=alert(1)&uri=/n/7");
        host.newIntent("priapp://notification?destination=openNote&goto=notes&uri=javascript:alert(1)");

        // destroyCollection comes from the first start of this version and is logged after the
        // action from the start URI.
        assertEquals(Arrays.asList("sendActionToJS: openNote {\"uri\":\"\",\"type\":\"\"}", "sendActionToJS: destroyCollection null",
                "sendActionToJS: openNote {\"uri\":\"\",\"type\":\"notes\"}"), logs("WL"));
    }

    @Test
    public void firstStartOfThisVersionAsksForDestroyCollectionOnce() throws Exception {
        host.start(null);
        // A second start after destroy must not repeat destroyCollection, because
        // pluginversionpref is stored as 1 the first time.
        host.destroy();
        host.start(null);

        assertEquals(Arrays.asList("sendActionToJS: destroyCollection null"), logs("WL"));
        assertEquals(1, host.app.getSharedPreferences("MirenixPrefs", 0).getInt("pluginversionpref", 0));
    }

    @Test
    public void calendarEventOpensTheEditScreenWithTitleAndStart() throws Exception {
        host.start(null);
        // The single argument wraps the event fields in setEventRecord, and eventDate and
        // eventTime are combined into one start time.
        String call = host.exec("MirenixCalendarPlugin", "createEvent",
                "[{\"setEventRecord\":{\"eventTitle\":\"Meet Ann\",\"eventDate\":\"2026-12-20\",\"eventTime\":\"12:30:00\"}}]");

        assertEquals("{\"success\":true}", host.result(call).message);
        Intent edit = host.startedIntents.get(0);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("vnd.android.cursor.item/event", edit.getType());
        assertEquals("Meet Ann", edit.getStringExtra("title"));
        // GregorianCalendar months are zero-based, so 11 is December. beginTime must equal the
        // combined date and time in milliseconds.
        assertEquals(new java.util.GregorianCalendar(2026, 11, 20, 12, 30).getTimeInMillis(), edit.getLongExtra("beginTime", 0));
    }

    @Test
    public void calendarAnswersBadInput() throws Exception {
        host.start(null);
        // Three failure kinds: setEventRecord missing, a date that cannot be parsed, and a string
        // where an object is expected.
        String missingRecord = host.exec("MirenixCalendarPlugin", "createEvent", "[{\"eventTitle\":\"Meet Ann\"}]");
        String badDate = host.exec("MirenixCalendarPlugin", "createEvent",
                "[{\"setEventRecord\":{\"eventTitle\":\"Meet Ann\",\"eventDate\":\"soon\",\"eventTime\":\"10:30:00\"}}]");
        String notAnObject = host.exec("MirenixCalendarPlugin", "createEvent", "[\"Meet Ann\"]");

        // The first two failures return their exception class name under an "exception" key. The
        // third returns a plain message with ok false, and none of them starts an activity.
        assertTrue(host.result(missingRecord).message.startsWith("{\"exception\":\"org.json.JSONException"));
        assertTrue(host.result(badDate).message.startsWith("{\"exception\":\"java.text.ParseException"));
        assertEquals("\"Failed to parse input\"", host.result(notAnObject).message);
        assertFalse(host.result(notAnObject).ok);
        assertTrue(host.startedIntents.isEmpty());
    }

    @Test
    public void wipeKeepsOnlyLibAndDatabases() throws Exception {
        host.start(null);
        File data = host.dataDir();
        // Puts a file into each top-level directory, including a nested files/docs, so the test
        // can see what the wipe keeps.
        for (String dir : new String[] {"lib", "databases", "files/docs", "shared_prefs"}) {
            new File(data, dir).mkdirs();
            assertTrue(new File(data, dir + "/kept-or-not.txt").createNewFile());
        }
        String call = host.exec("PriDestroyAndroidFilesPlugin", "wipe", "[]");

        assertEquals("{\"success\":\"Application data has been wiped.\"}", host.result(call).message);
        String[] left = data.list();
        Arrays.sort(left);
        // Only lib and databases survive at the top level, and their files are kept too.
        assertEquals(Arrays.asList("databases", "lib"), Arrays.asList(left));
        assertTrue(new File(data, "lib/kept-or-not.txt").exists());
        assertTrue(new File(data, "databases/kept-or-not.txt").exists());
    }

    @Test
    public void configPreferencesLeaveUnknownKeysOut() throws Exception {
        host.start(null);
        String call = host.exec("PriGetConfigPreferencesPlugin", "get", "[\"loglevel\",\"noSuchPreference\"]");

        // The unknown key is left out rather than returned as null.
        assertEquals("{\"loglevel\":\"DEBUG\"}", host.result(call).message);
    }

    @Test
    public void appsAreFoundLaunchedAndTheAppRelaunched() throws Exception {
        // The package is registered before start so AppCheck can find it and resolve its launch
        // activity.
        host.installApp("com.example.viewer");
        host.start(null);
        String other = host.exec("AppCheck", "isAppInstalled", "[\"com.example.viewer\"]");
        String launch = host.exec("AppCheck", "launchApp", "[\"com.example.viewer\"]");
        String relaunch = host.exec("AppCheck", "relaunchApp", "[]");

        assertTrue(host.result(other).ok);
        assertTrue(host.result(launch).ok);
        assertEquals("com.example.viewer/.MainActivity", host.startedIntents.get(0).getComponent().flattenToShortString());
        assertTrue(host.result(relaunch).ok);
        // relaunchApp schedules one alarm aimed at the app's own MainActivity instead of starting
        // it directly.
        assertEquals(Arrays.asList("action=null component=com.Mirenix/.MainActivity"), host.scheduledAlarms());
    }

    @Test
    public void missingAppsAreErrors() throws Exception {
        host.start(null);
        String installed = host.exec("AppCheck", "isAppInstalled", "[\"com.example.missing\"]");
        String launch = host.exec("AppCheck", "launchApp", "[\"com.example.missing\"]");

        assertFalse(host.result(installed).ok);
        assertFalse(host.result(launch).ok);
        assertTrue(host.startedIntents.isEmpty());
    }

    @Test
    public void plainStoreWritesReadsAndRemoves() throws Exception {
        host.start(null);
        // write answers with the stored value, and read answers with an object keyed by the
        // requested key.
        String write = host.exec("IxtaTro_2", "write", "[{\"key\":\"greeting\",\"value\":\"hello\"}]");
        String read = host.exec("IxtaTro_2", "read", "[{\"key\":\"greeting\"}]");
        host.exec("IxtaTro_2", "remove", "[{\"key\":\"greeting\"}]");
        String readRemoved = host.exec("IxtaTro_2", "read", "[{\"key\":\"greeting\"}]");

        assertEquals("\"hello\"", host.result(write).message);
        assertEquals("{\"greeting\":\"hello\"}", host.result(read).message);
        // Reading a removed key still succeeds, with the message "OK" in place of a value.
        assertTrue(host.result(readRemoved).ok);
        assertEquals("\"OK\"", host.result(readRemoved).message);
    }

    @Test
    public void plainStoreRefusesAnEmptyKey() throws Exception {
        host.start(null);
        // An empty key fails both calls: write returns a generic error text and read is not ok.
        String write = host.exec("IxtaTro_2", "write", "[{\"key\":\"\",\"value\":\"hello\"}]");
        String read = host.exec("IxtaTro_2", "read", "[{\"key\":\"\"}]");

        assertEquals("\"Unknown error occured.\"", host.result(write).message);
        assertFalse(host.result(read).ok);
    }
}
