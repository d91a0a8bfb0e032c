/*
 * Builds an ACTION_SEND_MULTIPLE email intent from a JSON object with optional subject, body, to,
 * cc, bcc and attachments, and returns it for the caller to start. getUriForPath resolves each
 * attachment string by its prefix. res: and www: are copied into the external cache's postOffice
 * folder and give file Uris; file: points at the existing path; base64: is decoded into the
 * internal cache's postOffice folder and gives a content Uri that AttachmentProvider serves;
 * anything else is parsed as it is. The activity given to the constructor supplies assets,
 * resources, cache directories and the package name.
 */
package JaldaLix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;

import com.worklight.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an email
 *
 */
public class PostOffice {

	/**
	 * Missing or unreadable attachments are only logged here, so the intent is still built and
	 * returned.
	 */
	Logger LOGGER = Logger.getInstance(PostOffice.class.getName());

  private Activity activity = null;
  /**
   * AttachmentProvider resolves names against getCacheDir() plus this folder, so base64
   * attachments must be written there for the provider to find them.
   */
  protected static final String STORAGE_FOLDER = File.separator + "postOffice";

  public PostOffice(Activity activity) {
    this.activity = activity;
  }

	public Intent startEmail(JSONObject emailProperties) throws JSONException {
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		if (emailProperties.has("subject"))
			this.setSubject(emailProperties.getString("subject"), emailIntent);
		if (emailProperties.has("body"))
			this.setBody(emailProperties.getString("body"), emailProperties.optBoolean("isHtml"), emailIntent);
		if (emailProperties.has("to"))
			this.setRecipients(emailProperties.getJSONArray("to"), emailIntent);
		if (emailProperties.has("cc"))
			this.setCcRecipients(emailProperties.getJSONArray("cc"), emailIntent);
		if (emailProperties.has("bcc"))
			this.setBccRecipients(emailProperties.getJSONArray("bcc"), emailIntent);
		if (emailProperties.has("attachments"))
			this.setAttachments(emailProperties.getJSONArray("attachments"), emailIntent);
		// This runs last and replaces the text/html or text/plain type that setBody set, so every
		// returned intent carries application/octet-stream.
		emailIntent.setType("application/octet-stream");
		return emailIntent;
	}
	
	
	private void setSubject(String subject, Intent intent) {
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}

	private void setBody(String text, Boolean isHtml, Intent intent) {
		
		if (isHtml) {
			// Html.fromHtml turns the markup into styled text instead of passing the raw tags.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
			intent.setType("text/html");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setType("text/plain");
		}
		
	}
	
	private void setRecipients(JSONArray recipients, Intent intent) throws JSONException {
		String[] r = new String[recipients.length()];
		for (int i = 0; i < recipients.length(); i++) {
			r[i] = recipients.getString(i);
		}
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, r);
	}

	private void setCcRecipients(JSONArray recipients, Intent intent) throws JSONException {		
		String[] r = new String[recipients.length()];
		for (int i = 0; i < recipients.length(); i++) {
			r[i] = recipients.getString(i);
		}
		intent.putExtra(android.content.Intent.EXTRA_CC, r);
	}
	
	private void setBccRecipients(JSONArray recipients, Intent intent) throws JSONException {
		String[] r = new String[recipients.length()];
		for (int i = 0; i < recipients.length(); i++) {
			r[i] = recipients.getString(i);
		}
		intent.putExtra(android.content.Intent.EXTRA_BCC, r);
	}
	
	private void setAttachments(JSONArray attachments, Intent intent) throws JSONException {
		ArrayList<Uri> uriArray = new ArrayList<Uri>();
		for (int i = 0; i < attachments.length(); i++) {
			uriArray.add(this.getUriForPath(attachments.getString(i)));
		}
		// The list of Uris keeps the order of the attachments array.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
	}

	//Resolves the uri of an attachment from its scheme
	private Uri getUriForPath(String str) {
		Uri uri;
		if (str.startsWith("res:")) {
			uri = this.getUriForResourcePath(str);

		} else if (str.startsWith("file:")) {
			uri = this.getUriForAbsolutePath(str);

		} else if (str.startsWith("www:")) {
			uri = this.getUriForAssetPath(str);

		} else if (str.startsWith("base64:")) {
			uri = this.getUriForBase64Content(str);

		} else {
			uri = Uri.parse(str);
		}

		return uri;
	}
	
	// Gets Uri for path for attachments from file scheme
	private Uri getUriForAbsolutePath(String str) {		
		String file = str.replaceFirst("file://", "");

		File f = new File(file);
		// A missing file is only logged; a file Uri for the path is still returned.
		if (!f.exists()) {
			LOGGER.error("Attachment path not found: " + f.getAbsolutePath());
		}

		return Uri.fromFile(f);
	}
	
	//Gets Uri for path for attachments from assets folder (www)
	private Uri getUriForAssetPath(String str) {		
		String assetPath = str.replaceFirst("www:/", "www");
		int indexFileName = assetPath.lastIndexOf('/') + 1;
		String fileName = assetPath.substring(indexFileName); 
		String attachmentsStorage = activity.getExternalCacheDir().toString() + STORAGE_FOLDER;
		// mkdir creates only the last directory level; it relies on the external cache directory
		// already existing.
		File f = new File(attachmentsStorage,fileName);
		(new File(attachmentsStorage)).mkdir();
		try {
			AssetManager assets = activity.getAssets();
			FileOutputStream out = new FileOutputStream(f);
			try {
				// copyFile closes the asset stream, and the finally block closes the output. On
				// failure the error is logged and the Uri of a possibly empty or partial file is
				// still returned.
				copyFile(assets.open(assetPath), out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LOGGER.error("Attachment asset not found: " + "assets/" + assetPath, e);
		}

		return Uri.fromFile(f);
	}
	
	//Gets Uri for path for attachments from res folder
	private Uri getUriForResourcePath(String str) {		
		String resourcePath = str.replaceFirst("res://", "");
		int indexFileNameR = resourcePath.lastIndexOf('/') + 1;
		String fileNameR = resourcePath.substring(indexFileNameR); 
		fileNameR = fileNameR.substring(0, fileNameR.lastIndexOf('.'));
		String extFileNameR = resourcePath.substring(resourcePath.lastIndexOf('.')); 
		String attachmentsStorage = activity.getExternalCacheDir().toString() + STORAGE_FOLDER;
		// getResId returns 0 when no resource matches. That case is logged, and openRawResource(0)
		// then throws, and that exception is caught and logged below.
		int id = getResId(resourcePath);

		File f = new File(attachmentsStorage, fileNameR + extFileNameR);

		if (id == 0) {
			LOGGER.error("Attachment resource not found: " + resourcePath);
		}

		(new File(attachmentsStorage)).mkdir();
		try {
			Resources resources = activity.getResources();
			FileOutputStream out = new FileOutputStream(f);
			try {
				copyFile(resources.openRawResource(id), out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}

		return Uri.fromFile(f);
	}
	
	/**
	 * Gets Uri for attachments given as base64 content, in the form
	 * base64:fileName//content
	 * The file is served through AttachmentProvider.
	 * @return Uri
	 */
	private Uri getUriForBase64Content(String str) {	
		
		// Extract the file name placed between "base64:" and "//"
		String fileName = str.substring(str.indexOf(":") + 1, str.indexOf("//"));

		// For "base64:report.pdf//<data>", fileName is "report.pdf" and s64 is everything after
		// the first "//", so a file name cannot contain "//".
		String s64 = str.substring((str.indexOf("//") + 2));
		byte[] data = Base64.decode(s64, Base64.DEFAULT);
		
		// path plus fileName
		String attachmentsStorage = activity.getCacheDir() + STORAGE_FOLDER;

		// This uses the internal cache, not the external one, because AttachmentProvider reads
		// from getCacheDir() plus STORAGE_FOLDER.
		File f = new File(attachmentsStorage,fileName);

		(new File(attachmentsStorage)).mkdir();
		try {			
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.flush();
			out.close();
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}
		
		final String CONTENT_DELIMITER = "://";
		String contentUri = getPackageName() + AttachmentProvider.AUTHORITY + "/" + fileName;
		Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + CONTENT_DELIMITER + contentUri);
		return uri;

	}
	
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// The loop copies in 1 KB chunks until read returns -1. The input stream is closed here,
		// and the caller closes the output.
		byte[] buffer = new byte[1024];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
			  out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
	}
	
	private int getResId(String resPath) {
		Resources resources = activity.getResources();
		String pkgName = getPackageName();
		
		// For "drawable/icon.png", the resource type is "drawable" and the name is "icon". The
		// path needs a '/', because otherwise substring(0, -1) throws. getIdentifier returns 0
		// when nothing matches.
		String subPath = resPath.substring(0, resPath.lastIndexOf('/'));
		
		String fileName = resPath.substring(resPath.lastIndexOf('/') + 1);
		fileName = fileName.substring(0, fileName.lastIndexOf('.'));

		return resources.getIdentifier(fileName, subPath, pkgName);
	}
	
	private String getPackageName() {
		return activity.getPackageName();
	}
	
	
}
