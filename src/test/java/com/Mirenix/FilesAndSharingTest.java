/*
 * Exercises DocumentShare, SaveFilePlugin and PostOffice together with the two content providers,
 * checking both the files on disk and the intents the host recorded. DocumentShare writes into the
 * public Downloads folder or the app's external Downloads folder. It then starts a chooser that
 * wraps a VIEW or SEND intent carrying a com.Mirenix.provider content URI. SaveFilePlugin shows a
 * folder dialog, driven through host.choose, host.type and host.click, and answers only when OK or
 * Cancel is pressed. HTTPS downloads come from a local HttpsFiles server over session/files, which
 * each test stops itself.
 */
package com.Mirenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.Mirenix.session.HttpsFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import JaldaLix.PostOffice;

import org.json.JSONObject;
import org.junit.Test;

/** Save As dialog, DocumentShare and email attachments. */
public class FilesAndSharingTest extends HostTest {
    /**
     * Base64 document body passed to the plugins; the tests that write it compare the file with
     * the decoded text they assert.
     */
    private static final String PDF = "JVBERi0xLjQK";

    /**
     * The public Downloads folder; tests use it both to read written files and to prove that a
     * refused call wrote nothing.
     */
    private static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * Reads the whole file with the platform default charset, which is enough for the ASCII
     * contents compared here.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * The chooser must be the most recently started intent, or the test fails; the wrapped
     * EXTRA_INTENT is returned so that its own action and data can be checked.
     */
    private Intent chosen() {
        Intent chooser = host.startedIntents.get(host.startedIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void contentIsWrittenAndOpenedAfterThePermissionsAreGranted() throws Exception {
        host.start(null);
        // openWithContent stores into the public Downloads folder and views the file; chosen() is
        // called straight after so that it picks up this call's chooser and not the next one.
        String pdf = host.exec("DocumentShare", "openWithContent", "[\"doc.pdf\",\"" + PDF + "\",\"application/pdf\"]");
        Intent view = chosen();
        // openContents writes to the app's external Downloads folder and sends the file, so its
        // URI uses the app_downloads path and travels in EXTRA_STREAM rather than as data.
        String text = host.exec("DocumentShare", "openContents", "[\"notes.txt\",\"aGVsbG8=\",\"text/plain\"]");
        Intent send = chosen();

        assertEquals("{\"success\":true}", host.result(pdf).message);
        assertEquals("%PDF-1.4\n", read(downloads("doc.pdf")));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.Mirenix.provider/downloads/doc.pdf", view.getData().toString());
        assertTrue(host.result(text).ok);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.Mirenix.provider/app_downloads/notes.txt", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("hello", read(new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.txt")));
    }

    @Test
    public void deniedPermissionsAndNamesLeavingTheFolderAreRefused() throws Exception {
        host.start(null);
        // With grantWhenAsked cleared, the permission prompt is refused and the call answers
        // success false with a reason; storagePermissions(true) then grants access up front, so
        // the second call can fail only on its "../" name.
        host.grantWhenAsked = false;
        String denied = host.exec("DocumentShare", "openWithContent", "[\"doc.pdf\",\"" + PDF + "\",\"application/pdf\"]");
        host.storagePermissions(true);
        String escaping = host.exec("DocumentShare", "openWithContent", "[\"../escape.pdf\",\"" + PDF + "\",\"application/pdf\"]");

        assertEquals("{\"success\":false,\"error\":\"user denied permission\"}", host.result(denied).message);
        assertFalse(host.result(escaping).ok);
        assertFalse(downloads("doc.pdf").exists());
        assertFalse(downloads("../escape.pdf").exists());
        // No chooser may have started for either refused call.
        assertTrue(host.startedIntents.stream().noneMatch(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction())));
    }

    @Test
    public void aDocumentIsDownloadedOverHttpsAndOpened() throws Exception {
        // The server is stopped as soon as exec returns, and the assertions still find the file
        // and chooser, so both are in place by the time the call answers.
        HttpsFiles server = HttpsFiles.start(new File("session/files"));
        host.storagePermissions(true);
        host.start(null);
        String call = host.exec("DocumentShare", "openWithUrl", "[\"brochure.pdf\",\"" + server.url() + "/brochure.pdf\",\"application/pdf\"]");
        server.stop();

        assertTrue(host.result(call).ok);
        assertEquals(read(new File("session/files/brochure.pdf")), read(downloads("brochure.pdf")));
        assertEquals("content://com.Mirenix.provider/downloads/brochure.pdf", chosen().getData().toString());
    }

    @Test
    public void otherStatusCodesAndPlainHttpAreRefused() throws Exception {
        HttpsFiles server = HttpsFiles.start(new File("session/files"));
        host.storagePermissions(true);
        host.start(null);
        // A name the server lacks and the same server reached over plain http get two different
        // error texts; neither leaves a file in Downloads.
        String missing = host.exec("DocumentShare", "openWithUrl", "[\"missing.pdf\",\"" + server.url() + "/missing.pdf\",\"application/pdf\"]");
        String plain = host.exec("DocumentShare", "openWithUrl", "[\"plain.pdf\",\"" + server.url().replace("https", "http") + "/brochure.pdf\",\"application/pdf\"]");
        server.stop();

        assertEquals("{\"success\":false,\"error\":\"The url for this file is invalid, please try again later.\"}", host.result(missing).message);
        assertEquals("{\"success\":false,\"error\":\"We're sorry, this file is not available at this time, please try again later.\"}",
                host.result(plain).message);
        assertFalse(downloads("missing.pdf").exists());
    }

    @Test
    public void aBundledDocumentIsCopiedToDownloadsAndOpened() throws Exception {
        host.storagePermissions(true);
        host.start(null);
        // The name "index" without an extension, an empty second argument and text/html lead to
        // the bundled page being saved as index.html, with the URI shared in EXTRA_STREAM.
        String call = host.exec("DocumentShare", "openStoredDocument", "[\"index\",\"\",\"text/html\"]");

        assertTrue(host.result(call).ok);
        assertTrue(read(downloads("index.html")).startsWith("<!DOCTYPE html>"));
        assertEquals("content://com.Mirenix.provider/downloads/index.html", chosen().getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void saveAsWritesWhereTheUserChoseRegistersTheDownloadAndViewsIt() throws Exception {
        host.start(null);
        String call = host.exec("SaveFilePlugin", "save", "[\"report.pdf\",\"" + PDF + "\",\"Quarterly report\",\"application/pdf\"]");
        // The dialog opens with the given file name and a list holding only ".."; choosing ".."
        // moves up to a folder that lists Download.
        assertTrue(host.describeDialog().contains("fileNameText=\"report.pdf\"") && host.describeDialog().endsWith("list=[..]"));
        host.choose("..");
        assertTrue(host.describeDialog().contains("Download"));
        host.choose("Download");
        host.type("fileNameText", "q4.pdf");
        host.click("okButton");

        // The answer, the written file, the two download records (description, type, size and
        // path) and a VIEW intent with a plain file URI must all result from one OK click.
        assertEquals("{\"success\":true}", host.result(call).message);
        assertEquals("%PDF-1.4\n", read(downloads("q4.pdf")));
        assertEquals(Arrays.asList("file q4.pdf", "registered q4.pdf (Quarterly report, application/pdf, 9 bytes) " + downloads("q4.pdf").getPath()),
                host.downloads());
        Intent view = host.startedIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(downloads("q4.pdf")), view.getData());
    }

    @Test
    public void saveAsMovesAFileSourceAndCancelAnswersSuccess() throws Exception {
        host.start(null);
        File source = new File(host.app.getFilesDir(), "draft.pdf");
        Files.write(source.toPath(), "%PDF draft".getBytes());
        String move = host.exec("SaveFilePlugin", "save", "[\"draft.pdf\",\"file://" + source.getPath() + "\"]");
        host.click("okButton");
        String cancel = host.exec("SaveFilePlugin", "save", "[\"memo.pdf\",\"" + PDF + "\"]");
        // Cancel still answers success, but writes nothing.
        host.click("cancelButton");

        assertTrue(host.result(move).ok);
        assertEquals("%PDF draft", read(downloads("draft.pdf")));
        assertFalse(source.exists());
        assertEquals("{\"success\":true}", host.result(cancel).message);
        assertFalse(downloads("memo.pdf").exists());
    }

    @Test
    public void okNeedsAFileName() throws Exception {
        host.start(null);
        String call = host.exec("SaveFilePlugin", "save", "[\"report.pdf\",\"" + PDF + "\"]");
        // An empty name disables OK, so the click changes nothing; the dialog stays open and the
        // call gets no answer at all.
        host.type("fileNameText", "");
        assertFalse(host.dialogView("okButton").isEnabled());
        host.click("okButton");

        assertTrue(host.dialog().isShowing());
        assertTrue(host.resultsFor(call).isEmpty());
    }

    @Test
    public void emailCarriesItsFieldsAndAttachmentsServedByTheProvider() throws Exception {
        host.start(null);
        // startEmail builds the intent from the JSON object; each attachment prefix goes its own
        // way, and the order of the list is kept in EXTRA_STREAM.
        Intent email = new PostOffice(host.activity).startEmail(new JSONObject("{\"subject\":\"Quote\",\"body\":\"Hello\","
                + "\"to\":[\"ann@example.com\"],\"cc\":[\"bo@example.com\"],\"bcc\":[\"cy@example.com\"],"
                + "\"attachments\":[\"base64:quote.txt//SGVsbG8gQW5u\",\"www://index.html\",\"res://xml/config.xml\",\"file:///no/such/file.txt\"]}"));

        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("Quote", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("bo@example.com", email.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertEquals("cy@example.com", email.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Uri base64 = attachments.get(0);
        // A base64: attachment is named before the "//" and its data follows it; the attachments
        // provider serves the decoded bytes under that name.
        assertEquals("content://com.Mirenix.attachments/quote.txt", base64.toString());
        try (InputStream in = host.app.getContentResolver().openInputStream(base64)) {
            assertEquals("Hello Ann", new String(in.readAllBytes()));
        }
        // A projected query answers the name and the size in bytes, 9 for the decoded text; a null
        // projection still returns DISPLAY_NAME, and the MIME type follows the file extension.
        Cursor cursor = host.app.getContentResolver().query(base64, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("quote.txt", cursor.getString(0));
        assertEquals(9, cursor.getLong(1));
        Cursor defaultColumns = host.app.getContentResolver().query(base64, null, null, null, null);
        assertTrue(defaultColumns.moveToFirst());
        assertEquals("quote.txt", defaultColumns.getString(defaultColumns.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals("text/plain", host.app.getContentResolver().getType(base64));
        assertTrue(read(new File(attachments.get(1).getPath())).startsWith("<!DOCTYPE html>"));
        assertTrue(new File(attachments.get(2).getPath()).length() > 0);
        assertEquals("file:///no/such/file.txt", attachments.get(3).toString());
    }

    @Test
    public void theAttachmentProviderRefusesNamesLeavingItsFolder() throws Exception {
        host.start(null);
        // The secret file is placed in the cache directory, which the encoded "../secret.txt"
        // reaches from the attachments folder. Uri.encode keeps the slash inside one path segment,
        // and the provider must throw FileNotFoundException rather than serve the file.
        Files.write(new File(host.app.getCacheDir(), "secret.txt").toPath(), "secret".getBytes());
        try {
            host.app.getContentResolver().openInputStream(Uri.parse("content://com.Mirenix.attachments/" + Uri.encode("../secret.txt")));
            fail("a file outside the attachments folder was served");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().startsWith("Unsupported uri"));
        }
    }
}
