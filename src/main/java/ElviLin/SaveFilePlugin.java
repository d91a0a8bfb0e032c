package ElviLin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveFilePlugin extends CordovaPlugin {
  /**
   * Used only by promptToSave when the description or content type argument is null or absent.
   */
  static final String DEFAULT_DOWNLOAD_DESCRIPTION = "Example PDF";
  static final String DEFAULT_DOWNLOAD_CONTENT_TYPE = "application/pdf";

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("save")) {
        this.saveFile(args, callbackContext);
        return true;
    }
    // Any other action is reported to Cordova as not handled.
    return false;
  }

  private void sendError(CallbackContext callbackContext, Exception e) {
    // If the exception has no message, the error field is left out, because JSONObject.put with a
    // null value removes the key.
    sendError(callbackContext, e.getMessage());
  }

  private void sendError(CallbackContext callbackContext, String message) {
    JSONObject result = new JSONObject();

    try {
      result.put("success", false);
      result.put("error", message);
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
    } catch (JSONException je) {
      // put only throws for a null name or a non-finite number, neither of which occurs here, so
      // the checked exception is rethrown unchecked.
      throw new RuntimeException(je);
    }
  }

  private void sendSuccess(CallbackContext callbackContext) {
    JSONObject result = new JSONObject();

    try {
      result.put("success", true);
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    } catch (JSONException je) {
      throw new RuntimeException(je);
    }
  }

  /**
  * Given a source and destination file, copy all data from the source to destination.
  */
  private void copyFile(File source, File destination) throws IOException {
    InputStream inputStream = new FileInputStream(source);
    OutputStream outputStream = null;
    byte[] buffer = new byte[1024];

    int length;
    try {
      outputStream = new FileOutputStream(destination);
      // read returns -1 at end of stream, which stops the loop; each pass writes only the bytes
      // actually read.
      while ((length = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, length);
      }
    } finally {
      // The input stream is opened outside the try but is still closed here if creating the output
      // stream fails.
      inputStream.close();
      if (outputStream != null)
        outputStream.close();
    }
  }

  /**
  * Given some data and a file destination, writes the file.
  */
  private void writeFile(String data, File file) throws IOException {
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(file);

      // Write the data.
      byte[] bytes = Base64.decode(data, Base64.DEFAULT);

      try {
        fileOutputStream.write(bytes);
      } finally {
        fileOutputStream.close();
      }

      // Making the file readable lets the external viewer app started by viewContent open it.
      file.setReadable(true);
    } catch (FileNotFoundException fnfe) {
      throw fnfe;
    }
  }

  /**
  * On KitKat and later, we prompt the user to save the file.
  */
  private void promptToSave(JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Data from the arguments we expect;
    final String filename = args.getString(0);
    final String data = args.getString(1);
    // Default values we'll use for the "Save Dialog".
    final String defaultLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    // JSONArray.isNull is also true for an index past the end, so callers may omit the last two
    // arguments.
    final String description = args.isNull(2) ? DEFAULT_DOWNLOAD_DESCRIPTION : args.getString(2);
    final String contentType = args.isNull(3) ? DEFAULT_DOWNLOAD_CONTENT_TYPE : args.getString(3);

    // Execute on the UI thread.
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Create the result submission.
        SaveFileDialog.Result result = new SaveFileDialog.Result() {
          @Override
          public void onCancel() {
            // Cancelling sends the same success payload as a completed save, so JavaScript cannot
            // tell the two apart.
            sendSuccess(callbackContext);
          }

          @Override
          public void onSelection(String filePath) {
            try {
              File file = new File(filePath);

              if (data.startsWith("file://")) {
                // Data is a file path.
                File sourceFile = new File(new URI(data).getPath());

                copyFile(sourceFile, file);

                // The source is removed after copying, turning the copy into a move; a failed
                // delete is not reported.
                sourceFile.delete();
              } else {
                // Data is assume to be raw Base64.
                writeFile(data, file);
              }

              DownloadManager downloadManager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
              // Registers the file in the system Downloads list, marked scannable by the media
              // scanner and shown with a notification.
              downloadManager.addCompletedDownload(file.getName(), description, true, contentType, filePath, file.length(), true);
            } catch(Exception e) {
              sendError(callbackContext, e);
              // Returning here ensures a failed save sends only the error result.
              return;
            }

            // Show the downloaded PDF.
            viewContent(filePath);

            sendSuccess(callbackContext);
          }
        };

        new SaveFileDialog(cordova.getActivity()).show(result, filename, defaultLocation);
      }
    });
  }

  private void viewContent(String filePath) {
    try {
      MimeTypeMap myMime = MimeTypeMap.getSingleton();
      // The extension is taken after the last dot, so "/x/report.pdf" gives "pdf" and
      // "application/pdf"; a path with no dot makes lastIndexOf -1, passing the whole path as the
      // extension.
      int extPos = filePath.lastIndexOf(".");
      String ext = filePath.substring(extPos + 1);
      String mimeType = myMime.getMimeTypeFromExtension(ext);

      Uri uri = Uri.parse("file://" + filePath);

      String correctMimeType = mimeType == null ? "*/*" : mimeType;

      Intent newIntent = new Intent();
      newIntent.setAction(android.content.Intent.ACTION_VIEW);
      // NEW_TASK lets the viewer start as its own task.
      newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      newIntent.setDataAndType(uri, correctMimeType);
      // Failures such as no app handling the type are swallowed, because the file is already saved
      // and success is still sent.
      cordova.getActivity().startActivity(newIntent);
    } catch (Exception e) {
      // Silently fail.
    }
  }

  private void saveFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
    // API 19 and later use the interactive save dialog; earlier versions save silently to app
    // storage.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      promptToSave(args, callbackContext);
    } else {
      try {
        saveAsTempFileAndViewContent(args, callbackContext);
      } catch(IOException ioe) {
        sendError(callbackContext, ioe);
      }
    }
  }

  private boolean isInsideDirectory(File directory, File file) throws IOException {
    // Canonical paths resolve ".." and symlinks, and the trailing separator stops a sibling such
    // as "pdfs2" from matching "pdfs"; a filename of "../x.pdf" is therefore rejected.
    String base = directory.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  public boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as not
    // writable.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }

    return false;
  }

  private void saveAsTempFileAndViewContent(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
    if (!isExternalStorageWritable()) {
      sendError(callbackContext, "External storage is not mounted");
      return;
    }

    // Here the filename is optional; a missing one becomes a random UUID with a ".pdf" suffix.
    String filename = args.isNull(0) ? null : args.getString(0);
    String data = args.getString(1);

    if (filename == null) {
      filename = UUID.randomUUID().toString() + ".pdf";
    }

    File pdfDirectoryPath = new File(cordova.getActivity().getExternalFilesDir(null), "pdfs");

    if (!pdfDirectoryPath.exists()) {
      // mkdirs also creates any missing parent directories, and its false result aborts the save.
      if (!pdfDirectoryPath.mkdirs()) {
        sendError(callbackContext, "Could not make the correct directories to write the pdf");
        return;
      }
    }

    File file = new File(pdfDirectoryPath, filename);

    if (!isInsideDirectory(pdfDirectoryPath, file)) {
      sendError(callbackContext, "Invalid filename");
      return;
    }

    // An existing file of the same name is overwritten.
    writeFile(data, file);

    viewContent(file.getAbsolutePath());

    sendSuccess(callbackContext);
  }
}
