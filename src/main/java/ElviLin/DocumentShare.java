package ElviLin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.Mirenix.LoggingConst;
import com.dynatrace.android.callback.Callback;
import com.worklight.androidgap.api.WL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows viewing and/or sharing of a file.
 * 
 * This class will be called on cordova.exec by invoking:
 * 
 * ElviLin.openWithContent, ElviLin.openContents, ElviLin.openWithUrl
 * or ElviLin.openStoredDocument
 * 
 * and each function needs:
 * 
 *   one params[] with 3 elements
 * 
 * - file name: the name of the file written to storage before it is opened.
 * - url/relFilePath/content: this value is the url/relativePath/base64 content that the user can choose to open with
 *   any application installed.
 * - mime: the mime type used to find the applications able to view the file.
 */
public class DocumentShare extends CordovaPlugin {
    /**
     * Tag used for every log line this plugin writes.
     */
    private final static String TAG = "DocumentShare";
    static final int DOWNLOAD_URL_CONNECTION_TIMEOUT = 90000;// 90 seconds
    // acceptable hosts
    static final String[] VALID_HOSTS = {".docportal.example", "media.docs-cdn.example"};
    static final String[] SHARE_INTENT_ACTIVITY_PACKAGE_WHITELIST = { "com.android" };
    /**
     * Resolved once, when the class loads. openWithContent, openWithUrl and openStoredDocument
     * write into this public Downloads directory.
     */
    static final String DOWNLOADS_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();



    final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    final int DOCUMENT_STORAGE_CODE = 1;

    private int SDKVersion;
    private int SDKVersionCode;

    private Method actionMethod;
    private String applicationId;
    private CallbackContext callback;
    private JSONArray args;
    private Context context;


    /**
     * Cordova creates plugins through this no-argument constructor.
     */
    public DocumentShare(){
    }


    /**
     * Prepares to execute the action.  Aborts if the action is not recognized as valid by reflection.
     * @param action
     * @param args
     * @param callback
     * @return
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        try {
            SDKVersionCode = Build.VERSION_CODES.N;
            SDKVersion = android.os.Build.VERSION.SDK_INT;
            applicationId = (String)BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID");
            // A stored "applicationId" preference overrides the build value. The provider
            // authority built from it must match the one declared in the manifest.
            applicationId = preferences.getString("applicationId", applicationId);
            context = cordova.getActivity().getApplicationContext();
            // Request state lives in fields because the action may run later, from
            // onRequestPermissionResult. A second call made before that callback replaces the
            // first call's arguments and callback.
            this.callback = callback;
            this.args = args;

            // Get the actionMethod to run.
            actionMethod = getClass().getDeclaredMethod(action, JSONArray.class, CallbackContext.class);

            // The action runs right away only when both storage permissions are granted,
            // otherwise it runs after the permission request succeeds.
            if(!cordova.hasPermission(READ_EXTERNAL_STORAGE) || !cordova.hasPermission(WRITE_EXTERNAL_STORAGE)){
                cordova.requestPermissions(this, DOCUMENT_STORAGE_CODE, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE});
            } else {
                processDocument();
            }

            return true;
        } catch (Exception exception) {
            // Any failure while preparing, including a missing activity or build value, reports
            // the action as not handled.
            return false;
        }
    }

    public synchronized void processDocument(){
        try {
            // Needed because the action methods are private.
            actionMethod.setAccessible(true);
            actionMethod.invoke(this, args, callback);
        } catch (InvocationTargetException invocationTargetException){
            Log.e(TAG, "processDocument " + invocationTargetException.getMessage());
            sendError(callback, "error processing your request");
        } catch (Exception ex) {
            Log.e(TAG, "processDocument " + ex.getMessage());
            sendError(callback, "error processing your request");
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {
        // A single denied permission aborts with an error. An empty result array, as from an
        // interrupted request, passes this loop.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                Log.e(TAG, "onRequestPermissionResult, permission denied");
                sendError(callback, "user denied permission");
                return;
            }
        }

        // The permission-denied check above runs for any request code. Only this plugin's code
        // resumes the pending action.
        if(requestCode == DOCUMENT_STORAGE_CODE)
        {
            processDocument();
        }
    }

    private void openStoredDocument(JSONArray args, CallbackContext callbackContext) throws JSONException{

        final String fileName = args.getString(0);
        final String relFilePath = args.getString(1);
        Log.d(TAG, "relFilePath " + relFilePath);
        String mainHtml = WL.getInstance().getMainHtmlFilePath().replace("/index.html", "");
        Log.d(TAG, "mainHtml " + WL.getInstance().getMainHtmlFilePath());
        final String mime = args.getString(2);
        Log.d(TAG, "fileNameNoExtension " + fileName);

        final Context myContext = cordova.getActivity().getApplicationContext();
        // Adds the extension for the MIME type, e.g. "report" with "application/pdf" becomes
        // "report.pdf". An unknown type yields a null extension, and concat then throws
        // NullPointerException, which processDocument reports as a generic error.
        final String filename = fileName.concat(".").concat(MimeTypeMap.getSingleton().getExtensionFromMimeType(mime));
        Log.d(TAG, "filename " + filename);
        final String filePath = mainHtml.concat(relFilePath).concat("/").concat(filename);

        Log.d(TAG, "filePath " + filePath);

        // File I/O runs on Cordova's thread pool, and the result is sent from that thread.
        cordova.getThreadPool().execute(new Runnable () {
            public void run() {
                try {
                    File outFile = resolveInside(DOWNLOADS_DIR, filename);
                    outFile.setReadable(true);
                    String pdfAssets[] = myContext.getAssets().list("www/modules/quickquote/submodules/pdfs");
                    Log.d(TAG, "list " +  Arrays.toString(pdfAssets));

                    //Open the bundled asset as the input stream
                    InputStream myInput = myContext.getAssets().open("www" + relFilePath + "/" + filename);

                    FileOutputStream myOutput = null;

                    //transfer bytes from the input file to the output file
                    try {
                        //Open the downloads file as the output stream
                        myOutput = new FileOutputStream(outFile);
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 only at end of stream. Only the bytes actually read are
                        // written on each pass.
                        while ((length = myInput.read(buffer)) != -1) {
                            myOutput.write(buffer, 0, length);
                        }
                    } finally {

                        //Close the streams
                        myInput.close();
                        if (myOutput != null)
                            myOutput.close();
                    }

                    // The chooser starts only after both streams are closed, so the file is
                    // complete when another app reads it.
                    openContentWith(outFile, mime);
                    if(LoggingConst.LoggingEnabled)
                    Log.d(TAG,"It worked perfectly");
                    sendSuccess(callbackContext);
                } catch (Exception e) {
                    Log.d(TAG, "Its not working " + e);
                    sendError(callbackContext, "We're sorry, this file is not available at this time, please try again later. " + e);
                }
            }
        });
    }

    /**
    * Takes base64 content in a string format and opens it with any application
    * capable of viewing it.
    * @param args
    * @throws JSONException
    */
    private void openWithContent(JSONArray args, CallbackContext callbackContext) throws JSONException{
        final String title = args.getString(0);
        final String contents = args.getString(1);
        final String mime = args.getString(2);

        try {
            // Runs on the calling thread, unlike the URL and stored-asset variants.
            final File outFile = resolveInside(DOWNLOADS_DIR, title);
            outFile.setReadable(true);
            // Invalid base64 throws IllegalArgumentException, which is caught and reported as the
            // generic error.
            writeFile(outFile, Base64.decode(contents, Base64.DEFAULT));
            openContentWith(outFile, mime);
            sendSuccess(callbackContext);
        } catch (Exception e) {
            sendError(callbackContext, "We're sorry, this file is not available at this time, please try again later.");
        }
    }

    private void openContents(JSONArray args, CallbackContext callbackContext) throws JSONException{
        String title = args.getString(0);
        String contents = args.getString(1);
        String mime = args.getString(2);
        // App-specific external directory rather than public Downloads. It can be null when
        // external storage is unavailable. That fails outside the try block and surfaces through
        // processDocument.
        String downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        try {
            final File outFile = resolveInside(downloadDir, title);
            outFile.setReadable(true);
            writeFile(outFile, Base64.decode(contents, Base64.DEFAULT));
            openContentWith(outFile, mime);
            sendSuccess(callbackContext);
        } catch (Exception e) {
            sendError(callbackContext, "We're sorry, this file is not available at this time, please try again later.");
        }
    }

    /**
    * Downloads the file from the url and opens it with any application
    * capable of viewing it.
    * @param args
    * @throws JSONException
    */
    private void openWithUrl(JSONArray args, CallbackContext callbackContext) throws JSONException{
        final String fileName = args.getString(0);
        final String contentUrl = args.getString(1);
        final String mime = args.getString(2);

        cordova.getThreadPool().execute(new Runnable () {
            public void run() {
                try {
                    File outFile = resolveInside(DOWNLOADS_DIR, fileName);
                    outFile.setReadable(true);
                    URL url = new URL(contentUrl);
                    URLConnection urlConnection = url.openConnection();
                    Callback.openConnection(urlConnection);
                    // A non-HTTPS URL fails this cast with ClassCastException, which is caught
                    // below.
                    HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
                    // Timeout and verifier are set before getResponseCode connects. An entry
                    // starting with "." allows its subdomains; any other must match the host.
                    httpsUrlConnection.setConnectTimeout(DOWNLOAD_URL_CONNECTION_TIMEOUT);
                    httpsUrlConnection.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            for (int index = 0; index < VALID_HOSTS.length; index++) {
                                if (VALID_HOSTS[index].startsWith(".") ? hostname.endsWith(VALID_HOSTS[index]) : hostname.equals(VALID_HOSTS[index])) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                    int responseCode = Callback.getResponseCode(httpsUrlConnection);
                    // Only a 200 response is downloaded. Redirect and error codes get the
                    // invalid-URL message.
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        InputStream is = Callback.getInputStream(httpsUrlConnection);
                        FileOutputStream myOutput = null;

                        //transfer bytes from the input file to the output file
                        try {
                            myOutput = new FileOutputStream(outFile);
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = is.read(buffer)) != -1) {
                                myOutput.write(buffer, 0, length);
                            }
                        } finally {

                            //Close the streams
                            is.close();
                            if (myOutput != null)
                                myOutput.close();
                        }
                        openContentWith(outFile, mime);
                        sendSuccess(callbackContext);
                    } else {
                        sendError(callbackContext, "The url for this file is invalid, please try again later.");
                    }
                } catch (Exception e) {
                    sendError(callbackContext, "We're sorry, this file is not available at this time, please try again later.");
                }
            }
        });
    }

  /**
   * Returns the file for name inside baseDir, rejecting names that resolve outside of it.
   * @param baseDir
   * @param name
   * @throws IOException
   */
    private File resolveInside(String baseDir, String name) throws IOException{
        // Canonical paths collapse ".." and symlinks, so "../x" under "/sdcard/Download" becomes
        // "/sdcard/x" and is rejected.
        String basePath = new File(baseDir).getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching. With base "/a/Download",
        // the name "../Download2/f" resolves to "/a/Download2/f", which starts with "/a/Download"
        // but not "/a/Download/".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        File file = new File(baseDir, name);
        // A name resolving to the base itself, such as ".", is rejected too, since its path lacks
        // the trailing separator.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("invalid file name");
        }
        return file;
    }

  /**
   * Writes contents to the outFile.
   * @param outFile
   * @param contents
   * @throws Exception
   */
    private void writeFile(File outFile, byte[] contents) throws Exception{
        // Replaces any existing file. The stream is closed even when the write fails.
        FileOutputStream outStream = new FileOutputStream(outFile);
        try {
            outStream.write(contents);
        } finally {
            outStream.close();
        }
    }

  /**
   * Share a file with any application authorized to open files of this type.
   * @param outFile
   * @param mime
   */
    private void openContentWith(File outFile, String mime){
        Activity activity = cordova.getActivity();
        Uri uri;

        String provider = this.applicationId+".provider";

        if(SDKVersion >= SDKVersionCode)
            uri = FileProvider.getUriForFile(context, provider, outFile);
        else
            uri = Uri.fromFile(outFile);

        Intent withSubjectIntent = getShareIntent(outFile.getName(), uri);

        if(mime.equals("application/pdf")){
            Log.d(TAG, "opening pdf");
            withSubjectIntent = new Intent(Intent.ACTION_VIEW);
            withSubjectIntent.setDataAndType(uri, "application/pdf");
            withSubjectIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        Intent shareIntent = Intent.createChooser(withSubjectIntent, "Open file with...");

        // Adds one explicit view intent per matching activity, so viewers appear in the chooser
        // beside the base intent's targets.
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, getViewIntents(activity, uri, mime));
        activity.startActivity(shareIntent);
    }

  /**
   * Creates a share intent based on the info received.
   * @param title The title of the intent.
   * @param uri a URI to the contents of the file/url.
   * @return A send intent.
   */
    private Intent getShareIntent(String title, Uri uri){
      Intent shareIntent = new Intent(Intent.ACTION_SEND);

      // The file name goes out as text and the file itself as EXTRA_STREAM.
      shareIntent.setType("text/plain");
      shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      shareIntent.putExtra(Intent.EXTRA_TEXT, title);
      shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
      return shareIntent;
    }

  /**
   * Creates a set of view intents based on the passed in activity's package manager, stream (uri) and mime type.
   * @param activity
   * @param uri
   * @param mime
   * @return
   */
    private Intent[] getViewIntents(Activity activity, Uri uri, String mime){
      List<Intent> intentList = new ArrayList<Intent>();
      Intent shareIntent = new Intent(Intent.ACTION_VIEW);
      shareIntent.setType(mime);
      shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        
      // The query matches on MIME type alone. No matching activity gives an empty array, which
      // leaves the chooser unchanged.
      List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

      for (int index = 0; index < activities.size(); ++index) {
        ResolveInfo resolveInfo = activities.get(index);
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Each intent targets one component and carries its own read grant, because these intents
        // bypass the chooser's base intent.
        intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        intentList.add(new LabeledIntent(intent, activityInfo.packageName, activityInfo.loadLabel(activity.getPackageManager()), activityInfo.icon));
      }

      return intentList.toArray(new Intent[intentList.size()]);
    }

  /**
   * Checks if the package matches any of our preapproved apps
   * @param packageName the package name to check against.
   * @return true if the package name starts with an entry of SHARE_INTENT_ACTIVITY_PACKAGE_WHITELIST.  false otherwise.
   */
    private boolean isIntentPackageWhitelisted(String packageName){
      for(int i = 0; i < SHARE_INTENT_ACTIVITY_PACKAGE_WHITELIST.length; i++){
        if(packageName.startsWith(SHARE_INTENT_ACTIVITY_PACKAGE_WHITELIST[i]))
          return true;
      }
      return false;
    }

  /**
   * Sends a success message to the webview.
   * @param callback the callback function being handled to return the success event.
   */
    private void sendSuccess(CallbackContext callback){
      JSONObject jsonResult = new JSONObject();
      try{
        // The web side receives {"success": true}.
        jsonResult.put("success", true);
        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonResult);
        callback.sendPluginResult(result);
      } catch (JSONException jsonException){
        // put with a boolean or string key does not fail in practice. A failure is rethrown
        // unchecked rather than left unreported.
        throw new RuntimeException(jsonException);
      }
    }

  /**
   * Sends an error message to the webview.  Used for displaying errors to the user and
   * and handling errors from within the app.
   * @param callback the callback function being handled to return the error event.
   * @param message the error message to send to the user.
   */
    private void sendError(CallbackContext callback, String message){
      JSONObject jsonError = new JSONObject();
      try{
        jsonError.put("success", false);
        // The web side receives {"success": false, "error": message}.
        jsonError.put("error", message);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, jsonError);
        callback.sendPluginResult(result);
      } catch (JSONException jsonException){
        throw new RuntimeException(jsonException);
      }
    }
}
