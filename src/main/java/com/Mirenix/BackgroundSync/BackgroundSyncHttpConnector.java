/*
 * Performs one synchronous round trip to the sync adapter. It wraps the request JSON as a
 * form-encoded params field and POSTs it over a connection from BackgroundSyncURL. It then reads
 * the whole response body and hands it to BackgroundSyncResults.parseResults. Results come back
 * only for HTTP 200 with a successful result, after the client send end time is stamped into
 * syncTimes. Other outcomes (a non-200 status, an unsuccessful result, an I/O error or any other
 * exception) are logged and give null. The connection is disconnected in the finally block
 * whenever it was opened.
 */
package com.Mirenix.BackgroundSync;

import com.dynatrace.android.callback.Callback;
import com.worklight.common.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles communications with the Sync Adapter on Worklight.
 */
class BackgroundSyncHttpConnector
{
    private static final Logger LOGGER = Logger.getInstance("MirenixSync");

    /** Send a REST request to the server, and return the results
     *
     * @param request JSON object sent to the sync adapter.
     * @param headerValues not used.
     * @return the parsed results, or null on failure
     * @throws JSONException
     */
    public BackgroundSyncResults sendSyncRequest(JSONObject request, JSONObject headerValues)
            throws JSONException
    {
        // Assigned only on the HTTP 200 path, so null is what callers see for every failure that
        // happens before parsing.
        BackgroundSyncResults rval = null;
        String invokeParams = null;


        LOGGER.info("Sending syncRequest, begin connect to server adapter ; v" + BackgroundSyncAdapter.SYNC_BUILD_VERSION);

        // Only the URL object is built here; the connection is opened inside the try below, so
        // errors while opening reach the catch blocks.
        BackgroundSyncURL invoker = new BackgroundSyncURL();
        LOGGER.info("Continue with syncRequest, connecting to adapter URL " + invoker.getUrl());

        // Construct SyncAdapter Request
        {
            HttpURLConnection httpUrlConnection = null;
            InputStream inputStream = null;

            try
            {
                // Form-encoded body: params=["<request JSON with escaped quotes>"]
                StringBuilder builder = new StringBuilder();
                builder.append("params=");
                // The request JSON is sent as a one-element array holding it as a string, with
                // inner backslashes and quotes escaped: {"a":1} becomes ["{\"a\":1}"]. The whole
                // value is then URL-encoded as the form field "params".
                String content = "[\"" + request.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" + "]";
                // URL-encoding leaves only ASCII characters, so the default-charset byte count
                // used for Content-Length matches what writeBytes sends, one byte per char.
                builder.append(URLEncoder.encode(content, "UTF-8"));
                invokeParams = builder.toString();
                httpUrlConnection = invoker.openConnection();

                // Method, headers and timeouts must all be set before the output stream is
                // requested, because HttpURLConnection connects at that point and rejects later
                // changes.
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(invokeParams.getBytes().length));

                httpUrlConnection.setReadTimeout(BackgroundSyncAdapter.NET_READ_TIMEOUT_MILLIS);
                httpUrlConnection.setConnectTimeout(BackgroundSyncAdapter.NET_CONNECT_TIMEOUT_MILLIS);
                httpUrlConnection.setUseCaches(false);
                // Required for HttpURLConnection to allow a request body to be written.
                httpUrlConnection.setDoOutput(true);

                DataOutputStream outputStream = new DataOutputStream(Callback.getOutputStream(httpUrlConnection));
                outputStream.writeBytes(invokeParams);
                outputStream.flush();
                outputStream.close();

                inputStream = Callback.getInputStream(httpUrlConnection);
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

                StringBuffer buffer = new StringBuffer();

                // Line terminators are dropped while joining; for JSON this only removes
                // whitespace, because newlines inside JSON strings must already be escaped.
                for (String line = in.readLine(); line != null; line = in.readLine())
                    buffer.append(line);

                in.close();

                int responseCode = Callback.getResponseCode(httpUrlConnection);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    rval = BackgroundSyncResults.parseResults(new JSONObject(buffer.toString()));

                    // If syncTimes, send or client is missing, the exception thrown on the next
                    // line is caught below, but rval is already set, so the results are still
                    // returned without the end time.
                    if (rval.isSuccessful()) {
                        rval.getSyncTimes().getJSONObject("send").getJSONObject("client")
                            .put("end", BackgroundSyncAdapter.nowAsSyncDate());
                    }
                    else {
                        LOGGER.error("Error response from sync adapter: " + rval.getClientErrorMessage());
                        // An unsuccessful result is turned into the same null as a network
                        // failure; the server's display message survives only in this log line.
                        rval = null;
                    }
                }
                else {
                    LOGGER.error("Unexpected response code from sync adapter: " + Callback.getResponseCode(httpUrlConnection));
                }
            }
            catch (IOException ex)
            {
                LOGGER.error("Error at open connection", ex);
                LOGGER.error("Unable to open connection to Worklight server for background sync: " + ex.getLocalizedMessage());
            }
            catch (Exception ex)
            {
                LOGGER.error("Unexpected error attempting background sync: " + ex.getLocalizedMessage()
                        + "\n" + BackgroundSyncAdapter.summarizeStackTrace(ex));
                LOGGER.error("Error Details:", ex);
            }
            finally
            {
                if (httpUrlConnection != null)
                    httpUrlConnection.disconnect();

                // On the normal path the reader has already closed this stream; closing again is
                // harmless, and it covers exits that skip that close.
                if (inputStream != null)
                    try { inputStream.close(); } catch (IOException ex) {}
            }
        }

        return rval;
    }

} // BackgroundSyncHttpConnector
