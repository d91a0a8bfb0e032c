/*
 * Simulates the device, the user and the web page around MainActivity, so a script drives the app
 * through one object. The constructor resets app statics and sets up fresh storage, the keystore,
 * the sync manager and the contacts provider. start() launches the activity, plays the page load
 * and opens the Cordova bridge, whose secret exec() and settle() reuse. Nearly every act ends in
 * settle(), which runs the main looper and waits on Cordova's thread pool and timers until several
 * rounds pass with nothing new. Sync passes bind the app's sync service directly and poll
 * syncResult, which the adapter's thread sets.
 */
package com.Mirenix.session;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Mirenix.MainActivity;
import com.Mirenix.BackgroundSync.BackgroundSyncNotificationService;
import com.Mirenix.BackgroundSync.BackgroundSyncService;
import com.worklight.common.WLConfig;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import standin.AndroidKeyStoreStandIn;
import standin.ContactsProviderStandIn;
import standin.SyncServerStandIn;

/**
 * Plays the host around the app under Robolectric: the device (keystore, contacts, fingerprint
 * sensor, lock screen, installed apps, storage permissions, Downloads folder, sync manager), the
 * user, and the web part, which calls the plugins through Cordova's bridge as cordova.exec does.
 * Every plugin result, started intent and (through ShadowLog) log line is printed.
 */
public class Host {
    public static final String PACKAGE = "com.Mirenix";
    /**
     * The account type the sync account is looked up by.
     */
    public static final String ACCOUNT_TYPE = "com.mirenix.backgroundsync.backgroundsyncadapter";
    /**
     * The authority every sync request and syncable flag here uses.
     */
    public static final String AUTHORITY = "com.Mirenix.SyncContentProvider";
    /**
     * Created once per JVM and reused by later Host instances; each constructor empties its
     * Downloads folder.
     */
    private static Path sdcard;

    public final PrintStream out;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every decoded plugin result in arrival order; resultsFor and result search it by callback
     * id.
     */
    public final List<Result> results = new ArrayList<Result>();
    /**
     * Intents drained from the shadow application in settle, in the order they were started.
     */
    public final List<Intent> startedIntents = new ArrayList<Intent>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public SyncServerStandIn syncServer;
    /** What the user answers when the app asks for storage permissions. */
    public boolean grantWhenAsked = true;
    /**
     * Set in loadPage and null until an activity has started, so settle skips message retrieval
     * before then.
     */
    private CordovaBridge bridge;
    /**
     * The secret the bridge answers to the init prompt; every jsExec and message retrieval passes
     * it.
     */
    private int bridgeSecret;
    /**
     * Keeps callback ids unique within this Host: the first exec on service X gets X1, and the
     * next call on any service gets number 2.
     */
    private int callbackNumber = 1;
    /**
     * The request last answered. getLastRequestedPermission keeps returning it, so comparing by
     * identity keeps it from being answered twice.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * Written by the sync adapter's thread through onFinished and polled by startSync and
     * awaitSync; null means the pass has not ended.
     */
    private SyncResult syncResult;

    /** One plugin result as the web part receives it. */
    public static class Result {
        public final String callbackId;
        /**
         * True for a success message (leading S), false otherwise.
         */
        public final boolean ok;
        /**
         * Whether the callback stays registered for later results, so one id can collect several.
         */
        public final boolean keep;
        /**
         * The PluginResult.Status constant's name.
         */
        public final String status;
        /**
         * The payload as JSON text, as payload() decodes it.
         */
        public final String message;

        Result(String callbackId, boolean ok, boolean keep, String status, String message) {
            this.callbackId = callbackId;
            this.ok = ok;
            this.keep = keep;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            // e.g. "result Device1 OK (kept) \"ok\"".
            return "result " + callbackId + " " + status + (keep ? " (kept)" : "") + " " + message;
        }
    }

    /** A freshly started device process: the app's static state is reset as a new process has it. */
    public Host(PrintStream out) throws Exception {
        this.out = out;
        // Routes Robolectric's log output to the same stream as everything else.
        ShadowLog.stream = out;
        // Done before any app class runs, so singletons left by an earlier Host are dropped.
        resetStatics();
        if (sdcard == null) {
            sdcard = Files.createTempDirectory("device-storage");
        }
        // Both external storage roots point at the same temporary folder, so Downloads under
        // either resolves to one place.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // Downloads and the databases folder are emptied and recreated so files from earlier runs
        // in this JVM do not leak into this one.
        deleteTree(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        deleteTree(new File("/data/data/" + PACKAGE + "/databases"));
        new File("/data/data/" + PACKAGE + "/databases").mkdirs();
        AndroidKeyStoreStandIn.install();
        installSyncManager();
        // Registers ContactsProviderStandIn under the contacts authority so the app's contact
        // queries reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /** The OS sync manager's answers that Robolectric lacks: the host starts each pass at once, so none waits. */
    private static void installSyncManager() throws Exception {
        // IContentService is a hidden platform interface, so it is loaded by name and implemented
        // by a dynamic proxy placed in ContentResolver's static sContentService.
        Class<?> service = Class.forName("android.content.IContentService");
        setStatic("android.content.ContentResolver", "sContentService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isSyncPendingAsUser": return false;
                        // The Object methods get identity semantics so the proxy can be compared,
                        // hashed and printed.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "sync manager";
                        // Any other platform call fails with its method name instead of returning
                        // a default.
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                }));
    }

    /**
     * Clears static state that a new app process would start without: the sync store and adapter
     * singletons, sync listeners, the local broadcast manager, the push plugin's state and
     * Leanplum's start flag and handlers.
     */
    private static void resetStatics() throws Exception {
        // The listener map and the handler list are emptied in place rather than replaced.
        setStatic("com.Mirenix.BackgroundSync.BackgroundSyncDataStore", "syncStore", null);
        setStatic("com.Mirenix.BackgroundSync.BackgroundSyncService", "sSyncAdapter", null);
        ((Map<?, ?>) getStatic("com.Mirenix.BackgroundSync.BackgroundSyncListener", "syncListeners")).clear();
        setStatic("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
        setStatic("com.fenrato.leanplum.LeanplumPlugin", "gWebView", null);
        setStatic("com.fenrato.leanplum.LeanplumPlugin", "notificationCallBackReady", false);
        setStatic("com.fenrato.leanplum.LeanplumPlugin", "lastPush", null);
        setStatic("com.leanplum.Leanplum", "started", false);
        ((List<?>) getStatic("com.leanplum.Leanplum", "handlers")).clear();
    }

    // ---------------------------------------------------------------- the app's activity

    /** Starts MainActivity with a VIEW intent for the uri, or the launcher intent. */
    public void start(String uri) throws Exception {
        // The explicit class name makes either intent target MainActivity.
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClassName(app, MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible before the page is
        // loaded.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        loadPage();
        settle();
        // syncadapter.xml makes the sync account always syncable
        if (syncAccount() != null && ContentResolver.getIsSyncable(syncAccount(), AUTHORITY) < 0) {
            ContentResolver.setIsSyncable(syncAccount(), AUTHORITY, 1);
        }
    }

    /** The WebView's part: the start page loads and cordova.js opens the bridge. */
    private void loadPage() throws Exception {
        // Robolectric's WebView runs no page, so the host plays the page's start and finish on the
        // last loaded URL itself.
        WebView webView = (WebView) webView().getView();
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // The engine's private bridge field is the object cordova.js talks to through prompts.
        bridge = (CordovaBridge) field(webView().getEngine(), "bridge");
        // The init prompt answers with the bridge secret as text.
        bridgeSecret = Integer.parseInt(bridge.promptOnJsPrompt(url, "", "gap_init:0"));
    }

    public CordovaWebView webView() throws Exception {
        // Reads appView through CordovaActivity's own Field because it is declared there, not on
        // MainActivity.
        return (CordovaWebView) field(activity, CordovaActivity.class.getDeclaredField("appView"));
    }

    public CordovaPlugin plugin(String service) throws Exception {
        return webView().getPluginManager().getPlugin(service);
    }

    public void newIntent(String uri) throws Exception {
        // Delivers a VIEW intent to the running activity, as when a link opens the app while it is
        // already up.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        settle();
    }

    public void pause() throws Exception {
        controller.pause();
        settle();
    }

    public void resume() throws Exception {
        controller.resume();
        settle();
    }

    public void destroy() throws Exception {
        // Goes through pause and stop before destroy, in the order the lifecycle requires.
        controller.pause().stop().destroy();
        settle();
    }

    // ---------------------------------------------------------------- the web part

    /** Calls a plugin as cordova.exec does; answers the callback id. */
    public String exec(String service, String action, String args) throws Exception {
        // e.g. the first call with service "Device" gets "Device1".
        String callbackId = service + callbackNumber++;
        // jsExec returns messages a plugin has already queued; they are decoded before settle
        // collects later ones.
        decode(bridge.jsExec(bridgeSecret, service, action, callbackId, args));
        settle();
        return callbackId;
    }

    /**
     * All results for the id in arrival order; a kept callback can have several.
     */
    public List<Result> resultsFor(String callbackId) {
        List<Result> found = new ArrayList<Result>();
        for (Result result : results) {
            if (result.callbackId.equals(callbackId)) {
                found.add(result);
            }
        }
        return found;
    }

    /** The last result sent to the callback, or null. */
    public Result result(String callbackId) {
        List<Result> found = resultsFor(callbackId);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Decodes the bridge's messages, in the format cordova.js reads. */
    private void decode(String messages) {
        // The queue is a run of entries "<length> <message>"; null, an empty string or a lone "*"
        // leaves nothing to decode.
        while (messages != null && messages.length() > 0 && !messages.equals("*")) {
            int space = messages.indexOf(' ');
            int length = Integer.parseInt(messages.substring(0, space));
            // length counts the message's characters, so messages holding spaces are cut
            // correctly; e.g. "15 S11 Device1 sok" yields the message "S11 Device1 sok" and an
            // empty remainder.
            String message = messages.substring(space + 1, space + 1 + length);
            messages = messages.substring(space + 1 + length);
            // Messages starting with J are JavaScript for the page and are only printed.
            if (message.charAt(0) == 'J') {
                out.println("js " + message.substring(1));
                continue;
            }
            int statusEnd = message.indexOf(' ');
            int idEnd = message.indexOf(' ', statusEnd + 1);
            // Tracing "S11 Device1 sok": S makes ok true, the second character 1 makes keep true,
            // the digits from index 2 to the first space give status ordinal 1, the id runs to the
            // next space, and "sok" is the payload.
            int status = Integer.parseInt(message.substring(2, statusEnd));
            Result result = new Result(message.substring(statusEnd + 1, idEnd), message.charAt(0) == 'S', message.charAt(1) == '1',
                    PluginResult.Status.values()[status].name(), payload(message.substring(idEnd + 1)));
            results.add(result);
            out.println(result);
        }
    }

    /**
     * Turns the encoded payload into JSON text: t, f and N become true, false and null, n prefixes
     * a number and s a string that gets quoted; anything else, such as object or array text,
     * passes through. e.g. "sok" gives "\"ok\"" and "n42" gives "42".
     */
    private static String payload(String encoded) {
        switch (encoded.charAt(0)) {
            case 't': return "true";
            case 'f': return "false";
            case 'N': return "null";
            case 'n': return encoded.substring(1);
            case 's': return JSONObject.quote(encoded.substring(1));
            default: return encoded;
        }
    }

    /**
     * Lets the app finish what the last act started: the main looper runs, work on Cordova's
     * thread pool and timers ends, results reach the web part, started intents are printed and
     * permission requests are answered as the user would.
     */
    public void settle() throws Exception {
        // Stops after four quiet rounds in a row, or after 30 seconds even if the app stays busy.
        long deadline = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < deadline; ) {
            // Runs what is due on the main looper first, since that work can start background
            // tasks the checks below then see.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = appThreadsBusy();
            if (bridge != null) {
                String messages = bridge.jsRetrieveJsMessages(bridgeSecret, false);
                // Any retrieved message counts as activity, since a plugin may answer again.
                busy |= messages != null;
                decode(messages);
            }
            // Each started intent is taken from the shadow once, printed and kept, and marks the
            // round busy.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                startedIntents.add(intent);
                out.println("intent " + describe(intent));
            }
            busy |= answerPermissionRequest();
            // A busy round restarts the count, so settling needs four consecutive rounds with
            // nothing new.
            quiet = busy ? 0 : quiet + 1;
            // The short sleep gives background threads time to post results before the next round.
            Thread.sleep(5);
        }
    }

    private boolean appThreadsBusy() throws Exception {
        // The pool is read from the activity's private cordovaInterface; with no activity only the
        // thread scan applies.
        ExecutorService pool = activity == null ? null : ((org.apache.cordova.CordovaInterface) field(activity, "cordovaInterface")).getThreadPool();
        if (pool instanceof ThreadPoolExecutor && !((ThreadPoolExecutor) pool).getQueue().isEmpty()) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            // Only running or blocked threads can be doing work; waiting ones, such as idle pool
            // workers or timers between tasks, are skipped, and so is the settling thread itself.
            if (thread.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts as busy when its stack shows a pool worker running a task or a
                // timer thread's loop.
                if (frame.getClassName().equals("java.util.concurrent.ThreadPoolExecutor") && frame.getMethodName().equals("runWorker")
                        || frame.getClassName().equals("java.util.TimerThread")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return false;
        }
        answeredRequest = request;
        int[] grants = new int[request.requestedPermissions.length];
        for (int i = 0; i < grants.length; i++) {
            // Every requested permission gets the same answer, taken from grantWhenAsked.
            grants[i] = grantWhenAsked ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grantWhenAsked) {
            // Grants are recorded in the shadow application too, so later permission checks agree
            // with the answer; a denial leaves the prior state.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        out.println("permissions " + String.join(", ", request.requestedPermissions) + " asked: " + (grantWhenAsked ? "granted" : "denied"));
        // Calls the activity's callback directly with the request's code, where the system would
        // after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        return true;
    }

    /**
     * One line with only the parts present; extras are sorted by key so output is stable, nested
     * intents are described recursively in brackets and arrays are printed deeply.
     */
    public static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction());
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        if (intent.getComponent() != null) text.append(" component=").append(intent.getComponent().flattenToShortString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            text.append(" extras={");
            String separator = "";
            for (String key : new java.util.TreeSet<String>(extras.keySet())) {
                Object value = extras.get(key);
                text.append(separator).append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                        : value instanceof Object[] ? java.util.Arrays.deepToString((Object[]) value) : String.valueOf(value));
                separator = ", ";
            }
            text.append('}');
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- time

    /** Lets time pass: the main looper's clock moves on and the app's timers come due as much earlier. */
    public void passTime(long millis) throws Exception {
        // Reaches into each java.util.Timer thread's private queue and moves every task's next run
        // time earlier by millis, holding the queue's lock as the timer thread does.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Object queue = field(thread, "queue");
                synchronized (queue) {
                    TimerTask[] tasks = (TimerTask[]) field(queue, "queue");
                    int size = (Integer) field(queue, "size");
                    // The loop reads slots 1 to size of the queue's array; e.g. after passing 1000
                    // ms a task due in 3000 ms becomes due in 2000 ms. Shifting all tasks by the
                    // same amount keeps their order.
                    for (int i = 1; i <= size; i++) {
                        Field next = TimerTask.class.getDeclaredField("nextExecutionTime");
                        next.setAccessible(true);
                        next.setLong(tasks[i], next.getLong(tasks[i]) - millis);
                    }
                    // Wakes the timer thread so it rechecks its earliest task against the moved
                    // time instead of sleeping on.
                    queue.notify();
                }
            }
        }
        // Then advances the main looper's clock by the same span, running the delayed messages
        // that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Gives timer threads a moment to start the tasks that came due, so settle's thread scan
        // finds them running.
        Thread.sleep(50);
        settle();
    }

    // ---------------------------------------------------------------- device state

    public void fingerprint(boolean hardware, boolean enrolled) {
        // Sets both the package feature and the sensor's detection flag, so checks of either
        // agree.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, hardware);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(hardware);
        // enrolled means one registered fingerprint, otherwise none.
        sensor.setDefaultFingerprints(enrolled ? 1 : 0);
    }

    public void lockScreen(boolean secure) {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Both the device-secure and the keyguard-secure flag follow secure.
        shadowOf(keyguard).setIsDeviceSecure(secure);
        shadowOf(keyguard).setIsKeyguardSecure(secure);
    }

    /** Another app installed on the device, with a launcher activity. */
    public void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The launcher is packageName plus ".MainActivity", exported, with MAIN, LAUNCHER and
        // DEFAULT, so launch-intent lookups for the package resolve to it.
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        activityInfo.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    public void storagePermissions(boolean granted) {
        // Read and write are granted or denied together.
        String[] storage = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (granted) {
            shadowOf(app).grantPermissions(storage);
        } else {
            shadowOf(app).denyPermissions(storage);
        }
    }

    /** Adds a contact with its data rows (each row's "kind": name, nickname, phone, postal, email, event). */
    public long addContact(JSONObject contact) throws Exception {
        ContentValues values = new ContentValues();
        values.put("display_name", contact.getString("displayName"));
        // visible defaults to 1, which puts the contact in a visible group.
        values.put("in_visible_group", contact.optInt("visible", 1));
        Uri uri = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        // The new contact's id is the last segment of the returned uri.
        long id = Long.parseLong(uri.getLastPathSegment());
        for (int i = 0; i < contact.getJSONArray("data").length(); i++) {
            JSONObject row = contact.getJSONArray("data").getJSONObject(i);
            ContentValues data = new ContentValues();
            data.put("contact_id", id);
            // rawContactId defaults to the contact id; e.g. {"kind":"phone","data1":"555"} on
            // contact 3 inserts contact_id 3, raw_contact_id 3, the phone MIME type and data1
            // "555".
            data.put("raw_contact_id", row.optLong("rawContactId", id));
            data.put("mimetype", mimetype(row.getString("kind")));
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Only keys starting with data are copied, each as a string, so kind and
                // rawContactId do not become columns.
                if (key.startsWith("data")) {
                    data.put(key, row.getString(key));
                }
            }
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        }
        return id;
    }

    private static String mimetype(String kind) {
        switch (kind) {
            case "name": return ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
            case "nickname": return ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE;
            case "phone": return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            case "postal": return ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
            case "email": return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            case "event": return ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
            // An unknown kind throws, and data rows inserted before it stay.
            default: throw new IllegalArgumentException("Unknown contact data kind " + kind);
        }
    }

    public List<String> scheduledAlarms() {
        List<String> alarms = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each alarm is described by the intent saved in its PendingIntent.
            alarms.add(describe(shadowOf(alarm.operation).getSavedIntent()));
        }
        return alarms;
    }

    // ---------------------------------------------------------------- the user

    public void finger(boolean matches) throws Exception {
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        if (matches) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        // Lets the app handle the sensor's answer before returning.
        settle();
    }

    /** Answers the confirm-credential screen the app opened. */
    public void confirmCredential(boolean ok) throws Exception {
        // Drains started-for-result intents in order; any others ahead of the confirm screen are
        // consumed and dropped.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(started.intent.getAction())) {
                // Delivers the result with the original request code and no data; ok chooses
                // RESULT_OK, otherwise RESULT_CANCELED.
                shadowOf(activity).callOnActivityResult(started.requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                settle();
                return;
            }
        }
        throw new IllegalStateException("No confirm-credential screen is open.");
    }

    public Dialog dialog() {
        // Only the most recently created dialog is considered, and it must still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("No dialog is open.");
        }
        return dialog;
    }

    public View dialogView(String idName) {
        // The id is resolved by resource name in the app package, e.g. "fileList".
        View view = dialog().findViewById(app.getResources().getIdentifier(idName, "id", PACKAGE));
        if (view == null) {
            throw new IllegalArgumentException("The open dialog has no view " + idName);
        }
        return view;
    }

    public void click(String idName) throws Exception {
        dialogView(idName).performClick();
        settle();
    }

    public void type(String idName, String text) throws Exception {
        ((TextView) dialogView(idName)).setText(text);
        settle();
    }

    /** Chooses the entry of the dialog's list at this position, or with this name. */
    public void choose(String entry) throws Exception {
        ListView list = (ListView) dialogView("fileList");
        Adapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches either the position as text or the entry's shown text; the loop runs to the
            // end, so when several entries match the last one wins.
            if (entry.equals(String.valueOf(i)) || entry.equals(((TextView) adapter.getView(i, null, list)).getText().toString())) {
                position = i;
            }
        }
        if (position < 0) {
            throw new IllegalArgumentException("The dialog's list has no entry " + entry);
        }
        // The position also serves as the item id passed to the click listener.
        list.performItemClick(adapter.getView(position, null, list), position, position);
        settle();
    }

    /** The open dialog's texts, with the entries of its list. */
    public String describeDialog() {
        StringBuilder text = new StringBuilder();
        // Walks the window from its decor view, so the texts appear in view-tree order.
        describeViews(dialog().getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    private void describeViews(View view, StringBuilder text) {
        // A list is described by its adapter's entries, and its child views are not walked.
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            text.append(" list=[");
            for (int i = 0; i < adapter.getCount(); i++) {
                text.append(i == 0 ? "" : ", ").append(((TextView) adapter.getView(i, null, (ListView) view)).getText());
            }
            text.append(']');
        } else if (view instanceof TextView && view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
            text.append(' ').append(app.getResources().getResourceEntryName(view.getId())).append("=\"").append(((TextView) view).getText())
                    .append('"').append(view.isEnabled() ? "" : " (disabled)");
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                describeViews(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    // ---------------------------------------------------------------- the sync server and the OS sync manager

    public SyncServerStandIn startSyncServer(JSONObject seed) throws Exception {
        // A second server-start replaces the running server.
        if (syncServer != null) {
            syncServer.stop();
        }
        syncServer = SyncServerStandIn.start(seed);
        // The root URL property points the app's WLConfig at the new server.
        System.setProperty(WLConfig.ROOT_URL_SETTING, syncServer.getRootURL());
        out.println("sync server at " + syncServer.getRootURL());
        return syncServer;
    }

    public Account syncAccount() {
        Account[] accounts = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE);
        // The first account of the sync type, or null before the app has made one.
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Starts one sync pass as the OS sync manager does: it binds BackgroundSyncService and asks its
     * sync adapter to sync the account, which it does on its own thread. The adapter binds the
     * app's real BackgroundSyncNotificationService. Returns once the pass runs (or has ended).
     */
    public void startSync() throws Exception {
        // The notification service is created and its binder registered, so the adapter's
        // bindService reaches the app's real service.
        BackgroundSyncNotificationService notifications = Robolectric.buildService(BackgroundSyncNotificationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundSyncNotificationService.class),
                notifications.onBind(new Intent()));
        BackgroundSyncService service = Robolectric.buildService(BackgroundSyncService.class).create().get();
        IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));
        // Cleared before the pass, so a result from an earlier pass is not taken as this one's.
        syncResult = null;
        // The request also goes through ContentResolver, as the app would see it.
        ContentResolver.requestSync(syncAccount(), AUTHORITY, new Bundle());
        // The binder call is made under the system uid, as the OS sync manager's call would be;
        // finally restores the real uid even if startSync throws.
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        try {
            android.content.ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    syncResult = result;
                }
            }, AUTHORITY, syncAccount(), new Bundle());
        } finally {
            ShadowBinder.setCallingUid(android.os.Process.myUid());
        }
        // Waits up to 10 s for the pass to end or for the account's backgroundSync user data to
        // read "true", then returns either way.
        for (long deadline = System.currentTimeMillis() + 10000; syncResult == null && System.currentTimeMillis() < deadline
                && !"true".equals(AccountManager.get(app).getUserData(syncAccount(), "backgroundSync")); ) {
            Thread.sleep(2);
        }
        out.println("sync pass started");
    }

    /** Waits for the pass to end while the main looper runs. */
    public SyncResult awaitSync() throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        // Idles the main looper meanwhile so work the adapter posts there can run, and gives up
        // after 60 s.
        while (syncResult == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Cancels the requested sync whether or not the pass ended.
        ContentResolver.cancelSync(syncAccount(), AUTHORITY);
        settle();
        // Prints "still running" when the deadline passed with no result.
        out.println("sync pass finished: " + (syncResult == null ? "still running" : syncResult));
        return syncResult;
    }

    // ---------------------------------------------------------------- files

    /** The app's data folder, as PriDestroyAndroidFilesPlugin finds it. */
    public File dataDir() {
        return app.getCacheDir().getParentFile();
    }

    public List<String> files() {
        List<String> files = new ArrayList<String>();
        // Relative paths from the data folder, folders marked with a slash, e.g. "databases/" then
        // "databases/QQAndroid".
        listFiles(dataDir(), "", files);
        return files;
    }

    private static void listFiles(File dir, String prefix, List<String> files) {
        // A missing or unreadable folder lists as nothing.
        String[] names = dir.list();
        if (names == null) {
            return;
        }
        // Sorted so the output order does not depend on the file system.
        java.util.Arrays.sort(names);
        for (String name : names) {
            File file = new File(dir, name);
            files.add(prefix + name + (file.isDirectory() ? "/" : ""));
            if (file.isDirectory()) {
                listFiles(file, prefix + name + "/", files);
            }
        }
    }

    /** The public Downloads folder's files and the downloads registered with the download manager. */
    public List<String> downloads() {
        List<String> downloads = new ArrayList<String>();
        // The folder's own files come first, sorted by name.
        String[] names = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();
        java.util.Arrays.sort(names);
        for (String name : names) {
            downloads.add("file " + name);
        }
        ShadowDownloadManager manager = Shadow.extract(app.getSystemService(DownloadManager.class));
        // Completed downloads are probed by id from 0 until as many as the manager counts are
        // found, or id 999 is passed, skipping unused ids.
        for (long id = 0, found = 0; found < manager.getCompletedDownloadsCount() && id < 1000; id++) {
            ShadowDownloadManager.CompletedDownload download = manager.getCompletedDownload(id);
            if (download == null) {
                continue;
            }
            found++;
            downloads.add("registered " + download.getTitle() + " (" + download.getDescription() + ", " + download.getMimeType() + ", "
                    + download.getLength() + " bytes) " + download.getPath());
        }
        return downloads;
    }

    static void deleteTree(File file) {
        // Children go before their folder, which must be empty to delete; a missing file has no
        // children and its delete fails silently.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    // ---------------------------------------------------------------- reflection on what the host reaches into

    static Object field(Object target, String name) throws Exception {
        // Walks up from the runtime class so private fields declared in a superclass are found;
        // the nearest declaring class wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                return field(target, type.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    private static Object field(Object target, Field field) throws Exception {
        // setAccessible lets private fields be read.
        field.setAccessible(true);
        return field.get(target);
    }

    private static Field staticField(String className, String name) throws Exception {
        // Looks only in the named class, not its superclasses.
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(String className, String name) throws Exception {
        return staticField(className, name).get(null);
    }

    private static void setStatic(String className, String name, Object value) throws Exception {
        // The null target is used because the field is static.
        staticField(className, name).set(null, value);
    }
}
