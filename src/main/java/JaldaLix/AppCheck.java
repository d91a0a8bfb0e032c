/*
 * Lets JavaScript check whether a package is installed, launch it, or restart the host app.
 * isAppInstalled and launchApp take a package name from data[0] and report the result only through
 * which callback fires, with no payload. relaunchApp schedules the app's entry activity with
 * AlarmManager about 100 ms ahead, then kills the current process so that the alarm starts a fresh
 * one.
 */
package JaldaLix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppCheck extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext cb)
            throws JSONException {

        if (action.equals("isAppInstalled")) {
            // getString(0) throws JSONException when no argument is given, and it propagates out
            // of execute.
            isAppInstalled(data.getString(0), cb);
            return true;
        }
        if (action.equals("launchApp")) {
            launchApp(data.getString(0), cb);
            return true;
        }
        if (action.equals("relaunchApp")) {
            // relaunchApp ends by killing this process, so the success call after it is normally
            // not reached. The catch reports failures that happen before the kill, such as a class
            // that cannot be loaded.
            try {
                relaunchApp();
                cb.success();
            } catch (Exception e) {
                cb.error("Unknown error occured.");
            }
            return true;
        }
        cb.error("Invalid action.");
        return false;

    }

    private void isAppInstalled(String uri, CallbackContext cb) {

        PackageManager manager = cordova.getActivity().getApplicationContext()
                .getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which maps to an
            // error callback with an empty message.
            manager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            cb.success();
        } catch (PackageManager.NameNotFoundException e) {
            cb.error("");
        }
    }

    private void launchApp(String uri, CallbackContext cb) {
        Context context = cordova.getActivity().getApplicationContext();
        // The result is null when the package is absent or has no launcher activity, and that case
        // leads to the error branch.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(
                uri);
        Toast.makeText(cordova.getActivity(),
                "This is my Toast message! " + i + "  uri " + uri, Toast.LENGTH_LONG)
                .show();
        if (i != null) {
            // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the
            // application context, not on an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            cb.success();
        } else {
            cb.error("");
        }
    }

    private void relaunchApp() throws ClassNotFoundException {
        Context context = cordova.getActivity().getApplicationContext();
        Class activityClass = null;
        // Try to load the MFP application class first.
        try {
            // When this class is on the classpath it takes priority; otherwise the lookup below
            // uses the app's own launcher activity.
            activityClass = Class.forName("com.ibm.MFPApplication");
        } catch (ClassNotFoundException ex) {
            // Not available: fall back to the launch activity below.
        }

        if (activityClass == null) {
            String packageName = context.getPackageName();
            // Asking for the launch intent of our own package gives the launcher activity's class
            // name, which is then loaded by name.
            String activityName = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName).getComponent()
                    .getClassName();
            activityClass = Class.forName(activityName);
        }

        Intent intent = new Intent(context, activityClass);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent, so the alarm uses a new
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                (int) Math.random() * 100000, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The alarm must be set before the kill, because nothing in this process runs after it.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                pendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
