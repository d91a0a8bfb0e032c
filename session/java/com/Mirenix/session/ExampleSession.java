/*
 * Drives the app from a text script under Robolectric. main passes the script path in a system
 * property and runs the single JUnit test, which reads the script line by line, substitutes
 * placeholders and hands each command to run(String). Most commands act through a Host, which owns
 * the activity, the plugin bridge and the simulated device. The rest call app classes directly
 * (rate engine, contacts import, mail intent, key utility, age calculation) and print what they
 * return. A failing command prints its error and the script goes on; only a failure outside that
 * per-line catch fails the test and makes main exit with status 1.
 */
package com.Mirenix.session;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;

import com.Mirenix.BackgroundSync.BackgroundSyncDataStore;
import com.Mirenix.DatabaseUtilities.QQDataBaseHelper;
import com.Mirenix.DatabaseUtilities.QuickQuotePremiumTable;
import com.Mirenix.DatabaseUtilities.Utilities;
import com.Mirenix.ImportDeviceContacts.ImportDeviceContactResult;
import com.Mirenix.ImportDeviceContacts.ImportDeviceContacts;
import com.Mirenix.RateEngine.RateEngineCalculator;
import com.Mirenix.RateEngine.RateEngineInput;
import com.Mirenix.RateEngine.RateEnginePersonalInfo;
import com.Mirenix.RateEngine.RateEngineProductInfo;
import com.fenrato.leanplum.LeanplumPlugin;
import com.worklight.jsonstore.api.JSONStoreCollection;
import com.worklight.jsonstore.api.WLJSONStore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import JaldaLix.PostOffice;
import JaldaLix.StringEncryptDecryptUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example session (the start): launches MainActivity under Robolectric and runs a script, one
 * command a line, printing what comes back. See README.md for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession {
    /**
     * Created at the start of run(); every command reads it.
     */
    private Host host;
    /**
     * Stays null until an https-start command; while it is null, ${https} is left untouched in
     * script lines.
     */
    private HttpsFiles https;

    /**
     * The script path is args[0]. The exit status is 0 only when the test passed, so a caller can
     * check the process result.
     */
    public static void main(String[] args) {
        System.setProperty("session.script", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(ExampleSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // A new Host resets the app's static state and wipes the simulated storage, so each script
        // starts on a fresh device.
        host = new Host(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session.script")), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are script comments and are not echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (https != null) {
                line = line.replace("${https}", https.url());
            }
            // Both folder placeholders are expanded on every line; e.g. ${downloads}/a.pdf becomes
            // the temporary device storage's Downloads path followed by /a.pdf.
            line = line.replace("${downloads}", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath())
                    .replace("${app-downloads}", host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath());
            // Echoes the line after substitution, so the output shows the real paths and URL that
            // were used.
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        // Servers are stopped after the last line so their threads do not outlive the test.
        if (https != null) {
            https.stop();
        }
        if (host.syncServer != null) {
            host.syncServer.stop();
        }
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : null;
        String[] args = rest == null ? new String[0] : rest.split("\\s+");
        // Commands that set up device state or servers run before any activity exists, so they can
        // shape what MainActivity sees at launch. Every other command first launches it with the
        // launcher intent if none is running.
        if (host.activity == null && !words[0].matches("fingerprint|lockscreen|app|storage|contact|server-start|server-delay|https-start|start")) {
            host.start(null);
        }
        switch (words[0]) {
            case "start":
                host.start(rest);
                break;
            // Only the activity is rebuilt; the Host and its static resets are not redone, so the
            // app keeps its process state across the restart.
            case "restart":
                host.destroy();
                host.start(rest);
                break;
            case "intent":
                host.newIntent(rest);
                break;
            case "pause":
                host.pause();
                break;
            case "resume":
                host.resume();
                break;
            case "destroy":
                host.destroy();
                break;
            // rest is the number of milliseconds to let pass.
            case "wait":
                host.passTime(Long.parseLong(rest));
                break;
            // Takes a service, an action and an optional JSON argument array that may contain
            // spaces; with no third word the plugin gets an empty array.
            case "exec": {
                String[] call = rest.split("\\s+", 3);
                host.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
                break;
            }
            case "cookie":
                // Splitting rest in two keeps everything after the URL, spaces included, as the
                // cookie value.
                CookieManager.getInstance().setCookie(args[0], rest.split("\\s+", 2)[1]);
                break;
            case "cookies":
                System.out.println("cookies " + rest + ": " + CookieManager.getInstance().getCookie(rest));
                break;
            case "fingerprint":
                // "none" means no sensor, and "enrolled" means a sensor with one fingerprint; any
                // other word gives a sensor with none enrolled.
                host.fingerprint(!rest.equals("none"), rest.equals("enrolled"));
                break;
            case "lockscreen":
                host.lockScreen(rest.equals("secure"));
                break;
            case "app":
                host.installApp(rest);
                break;
            case "storage":
                // "granted" grants both storage permissions and any other word denies them.
                // "deny-when-asked" also makes later runtime requests be answered with a denial,
                // while every other word answers them with a grant.
                host.storagePermissions(rest.equals("granted"));
                host.grantWhenAsked = !rest.equals("deny-when-asked");
                break;
            case "contact":
                System.out.println("contact added with id " + host.addContact(new JSONObject(rest)));
                break;
            case "finger":
                host.finger(rest.equals("match"));
                break;
            case "confirm":
                host.confirmCredential(rest.equals("ok"));
                break;
            case "dialog":
                System.out.println("dialog: " + host.describeDialog());
                break;
            case "click":
                host.click(rest);
                break;
            case "type": {
                String[] typed = rest.split("\\s+", 2);
                host.type(typed[0], typed.length > 1 ? typed[1] : "");
                break;
            }
            case "choose":
                host.choose(rest);
                break;
            case "store-add":
                // The line has the form store-add, two words that open the store, the collection
                // name, then JSON; that fourth part is parsed as one JSON value, object or array,
                // and the count addData returns is printed.
                System.out.println("added " + collection(args).addData(new JSONTokener(rest.split("\\s+", 4)[3]).nextValue()) + " document(s)");
                break;
            case "store-list":
                for (JSONObject document : collection(args).findAllDocuments()) {
                    System.out.println("document " + document);
                }
                break;
            case "server-start":
                // rest is the path of a JSON file whose content seeds the sync server.
                host.startSyncServer(new JSONObject(new String(Files.readAllBytes(Paths.get(rest)), StandardCharsets.UTF_8)));
                break;
            case "server-delay":
                // Needs an earlier server-start, since host.syncServer is set only there.
                host.syncServer.setDelay(Long.parseLong(rest));
                break;
            case "sync":
                // Runs a whole pass; sync-start and sync-wait split it so other commands can run
                // while the pass is in progress.
                host.startSync();
                host.awaitSync();
                break;
            case "sync-start":
                host.startSync();
                break;
            case "sync-wait":
                host.awaitSync();
                break;
            case "push":
                // The push payload is a flat map of the JSON's top-level keys; settle then lets
                // the plugin deliver it.
                LeanplumPlugin.sendPushPayload(toMap(new JSONObject(rest)));
                host.settle();
                break;
            case "https-start":
                https = HttpsFiles.start(new File(rest));
                System.out.println("https server at " + https.url());
                break;
            case "files":
                for (String file : host.files()) {
                    System.out.println("file " + file);
                }
                break;
            case "downloads":
                for (String download : host.downloads()) {
                    System.out.println("download " + download);
                }
                break;
            case "alarms":
                for (String alarm : host.scheduledAlarms()) {
                    System.out.println("alarm " + alarm);
                }
                break;
            case "qq-install":
                new QQDataBaseHelper(host.activity).createQQDataBase();
                // Reopens the installed database read-only from the app's databases folder, which
                // Host empties at startup, to print its user_version.
                SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/com.Mirenix/databases/QQAndroid", null, SQLiteDatabase.OPEN_READONLY);
                System.out.println("QQAndroid installed, user_version " + db.getVersion());
                db.close();
                break;
            case "premium":
                premium(new JSONObject(rest));
                break;
            case "premium-table":
                System.out.println("premium table " + new QuickQuotePremiumTable().BuildTable(host.activity, new JSONObject(rest)));
                break;
            case "contacts-import": {
                ImportDeviceContactResult result = new ImportDeviceContacts(host.activity).GetDeviceContacts();
                System.out.println("contacts errorOccurred=" + result.errorOccurred + " errorMessage=\"" + result.errorMessage + "\" " + result.resultJson);
                break;
            }
            case "email":
                email(new JSONObject(rest));
                break;
            case "decrypt": {
                // args[0] to args[2] build the key, which is printed too, and args[3] is the text
                // to decrypt.
                String key = StringEncryptDecryptUtil.generateKeyString(args[0], args[1], args[2]);
                System.out.println("key " + key);
                System.out.println("decrypted \"" + new StringEncryptDecryptUtil(StringEncryptDecryptUtil.AES_ENCRYPTION_SCHEME, key).decrypt(args[3]) + "\"");
                break;
            }
            case "age": {
                String[] date = args[0].split("-");
                // The date is written YYYY-MM-DD; GregorianCalendar counts months from zero, so
                // 1990-03-15 becomes month index 2.
                GregorianCalendar birth = new GregorianCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                Utilities utilities = new Utilities();
                // With only the date, CalcAge gets true and the output says "today"; any second
                // word passes false and labels the result "in six months".
                System.out.println("age " + utilities.CalcAge(birth, args.length < 2) + (args.length < 2 ? " today" : " in six months")
                        + ", default date " + utilities.dateIsDefaultDate(birth));
                break;
            }
            default:
                // run() catches this and prints it as an error line, so the script goes on.
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** The web part's own JSONStore, opened with the sync feature's collection definitions. */
    private JSONStoreCollection collection(String[] args) throws Exception {
        // The store is opened with the first two words before the lookup, and args[2] names the
        // collection.
        BackgroundSyncDataStore.getInstance(host.app).open(args[0], args[1]);
        return WLJSONStore.getInstance(host.app).getCollectionByName(args[2]);
    }

    private void premium(JSONObject json) throws Exception {
        RateEngineInput input = rateEngineInput(json);
        RateEngineCalculator calculator = new RateEngineCalculator();
        // The validator can show an alert, so settle runs before the latest alert dialog is read.
        boolean valid = calculator.ValidateInput(input, host.activity, true);
        host.settle();
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing is reported, and it is dismissed so a later dialog
        // command does not find it open.
        if (alert != null && alert.isShowing()) {
            System.out.println("alert " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
            alert.dismiss();
        }
        System.out.println("valid " + valid);
        if (valid) {
            // The premium is computed only for valid input and printed through dump as JSON.
            System.out.println("premium " + dump(calculator.CalculatePremium(input, true, host.activity)));
        }
    }

    /** The rate engine's input from the JSON form that QuickQuotePremiumTable reads. */
    public static RateEngineInput rateEngineInput(JSONObject json) throws Exception {
        RateEngineInput input = new RateEngineInput();
        input.StateOfSale = json.getString("stateOfSale");
        // Optional fields default to country code 1 and to 0 for child rider units, include spouse
        // and waiver of premium; the other getters throw JSONException when their key is missing.
        input.CountryCode = json.optInt("countryCode", 1);
        input.PremiumMode = json.getInt("premiumMode");
        input.ChildRiderUnits = json.optInt("childRiderUnits");
        input.IncludeSpouse = json.optInt("includeSpouse");
        input.PrimaryPersonalInfo = personalInfo(json.getJSONObject("primaryPersonalInfo"));
        // Key names differ in case: primaryPersonalInfo but PrimaryProductInfo, and likewise for
        // the spouse.
        input.PrimaryProductInfo = products(json.getJSONArray("PrimaryProductInfo"));
        // The spouse fields stay unset when spousePersonalInfo is absent; when it is present,
        // SpouseProductInfo becomes required.
        if (json.has("spousePersonalInfo")) {
            input.SpousePersonalInfo = personalInfo(json.getJSONObject("spousePersonalInfo"));
            input.SpouseProductInfo = products(json.getJSONArray("SpouseProductInfo"));
        }
        return input;
    }

    private static RateEnginePersonalInfo personalInfo(JSONObject json) throws Exception {
        return new RateEnginePersonalInfo(json.getInt("age"), json.getInt("insuranceClass"), json.optInt("waiverOfPremium"), json.getInt("productGroup"));
    }

    private static List<RateEngineProductInfo> products(JSONArray json) throws Exception {
        List<RateEngineProductInfo> products = new ArrayList<RateEngineProductInfo>();
        for (int i = 0; i < json.length(); i++) {
            // Each element needs ProductID and Units; e.g. [{"ProductID":5,"Units":10}] gives one
            // product built from those two numbers.
            products.add(new RateEngineProductInfo(json.getJSONObject(i).getInt("ProductID"), json.getJSONObject(i).getInt("Units")));
        }
        return products;
    }

    /** The public fields of a result object, as JSON. */
    public static Object dump(Object value) throws Exception {
        // Null, numbers, strings and booleans are returned as they are, which ends the recursion.
        if (value == null || value instanceof Number || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // A List becomes a JSON array, each element dumped recursively.
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(dump(item));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        // getFields lists public fields, inherited ones included; e.g. an object with public int
        // total = 12 and a public list of two results becomes
        // {"total":12,"results":[{...},{...}]}.
        for (Field field : value.getClass().getFields()) {
            object.put(field.getName(), dump(field.get(value)));
        }
        return object;
    }

    private void email(JSONObject properties) throws Exception {
        // PostOffice builds the mail intent from the JSON properties; it is printed in the same
        // form as the intents settle catches.
        Intent intent = new PostOffice(host.activity).startEmail(properties);
        System.out.println("email intent " + Host.describe(intent));
        ArrayList<Uri> attachments = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // An intent without EXTRA_STREAM has no attachments, and the loop runs over an empty list.
        for (Uri uri : attachments == null ? new ArrayList<Uri>() : attachments) {
            if ("content".equals(uri.getScheme())) {
                // Content uris are described through the resolver: display name, size and MIME
                // type, then the whole content read as UTF-8 text.
                Cursor cursor = host.app.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                cursor.moveToFirst();
                String described = "attachment " + uri + " name=" + cursor.getString(0) + " size=" + cursor.getLong(1) + " type="
                        + host.app.getContentResolver().getType(uri);
                cursor.close();
                try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
                    System.out.println(described + " content=\"" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\"");
                }
            } else {
                // Any other scheme is taken as a file path, and only its existence and length are
                // printed.
                File file = new File(uri.getPath());
                System.out.println("attachment " + uri + " exists=" + file.exists() + " size=" + file.length());
            }
        }
    }

    /**
     * Copies only the top level; nested objects and arrays stay JSONObject and JSONArray values.
     */
    private static java.util.Map<String, Object> toMap(JSONObject json) throws Exception {
        java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
}
