package com.Mirenix.BackgroundSync;

import com.dynatrace.android.callback.Callback;
import com.worklight.common.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
        BackgroundSyncResults rval = null;
        BackgroundSyncURL invoker = null;
        String invokeParams = null;


        LOGGER.info("Sending syncRequest, begin connect to server adapter ; v3237310");

        invoker = new BackgroundSyncURL();
        LOGGER.info("Continue with syncRequest, connecting to adapter URL " + invoker.getUrl());

        // Construct SyncAdapter Request
        {
            HttpURLConnection httpUrlConnection = null;
            InputStream inputStream = null;
            Logger logger = LOGGER;

            try
            {
                // Form-encoded body: params=["<request JSON with escaped quotes>"]
                StringBuilder builder = new StringBuilder();
                builder.append("params=");
                // The request JSON is sent as a one-element array holding it as a string, with
                // inner backslashes and quotes escaped: {"a":1} becomes ["{\"a\":1}"]. The whole
                // value is then URL-encoded as the form field "params".
                String content = "[\"" + request.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" + "]";
                String params = URLEncoder.encode(content, "UTF-8");
                builder.append(params);
                invokeParams = builder.toString();
                httpUrlConnection = invoker.openConnection();

                String method = "POST";
                httpUrlConnection.setRequestMethod(method);
                String type = "application/x-www-form-urlencoded; charset=UTF-8";
                String propKey = "Content-Type";
                httpUrlConnection.setRequestProperty(propKey, type);

                // Content-Length must equal the bytes written below. writeBytes emits one byte per
                // char, and URL-encoded output plus "params=" is all ASCII, so the two counts
                // agree.
                int postLength = invokeParams.getBytes().length;
                String size = Integer.toString(postLength);
                String contentLength = "Content-Length";
                httpUrlConnection.setRequestProperty(contentLength, size);

                // Both timeouts are 30000 ms (30 s), so a stalled server fails this call after
                // about 30 s per phase.
                httpUrlConnection.setReadTimeout(30000);
                httpUrlConnection.setConnectTimeout(30000);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setDoOutput(true);

                // The body is fully written and closed before the response stream is requested.
                OutputStream outputStream = Callback.getOutputStream(httpUrlConnection);
                DataOutputStream outputStream1 = new DataOutputStream(outputStream);
                outputStream1.writeBytes(invokeParams);
                outputStream1.flush();
                outputStream1.close();

                inputStream = Callback.getInputStream(httpUrlConnection);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader in = new BufferedReader(inputStreamReader);

                // Lines are joined without separators. This is harmless for JSON, where line
                // breaks only appear as whitespace between tokens.
                StringBuffer buffer = new StringBuffer();

                for (String line = in.readLine(); in != null;)
                {
                    if (line == null) break;
                    buffer.append(line);
                    line = in.readLine();
                }

                in.close();

                // Only status 200 is parsed. Any other status leaves rval null.
                int responseCode = Callback.getResponseCode(httpUrlConnection);
                if (responseCode == 200) {
                    rval = BackgroundSyncResults.parseResults(new JSONObject(buffer.toString()));

                    // A failed adapter response is logged and discarded, so the caller sees null
                    // just as for a transport error. On success the send.client.end time is
                    // stamped here.
                    if (rval.isSuccessful()) {
                        rval.getSyncTimes().getJSONObject("send").getJSONObject("client")
                            .put("end", BackgroundSyncAdapter.nowAsSyncDate());
                    }
                    else {
                        logger.error("Error response from sync adapter: " + rval.getClientErrorMessage());
                        rval = null;
                    }
                }
                else {
                    logger.error("Unexpected response code from sync adapter: " + Callback.getResponseCode(httpUrlConnection));
                }
            }
            catch (IOException ex)
            {
                logger.error("Error at open connection", ex);
                logger.error("Unable to open connection to Worklight server for background sync: " + ex.getLocalizedMessage());
            }
            catch (Exception ex)
            {
                logger.error("Unexpected error attempting background sync: " + ex.getLocalizedMessage()
                        + "\n" + BackgroundSyncAdapter.summarizeStackTrace(ex));
                logger.error("Error Details:", ex);
            }
            finally
            {
                // Runs on every path, including exceptions. It disconnects first, then closes the
                // response stream if one was obtained.
                if (httpUrlConnection != null)
                    httpUrlConnection.disconnect();

                if (inputStream != null)
                    try { inputStream.close(); } catch (IOException ex) {}
            }
        }

        return rval;
    }

} // BackgroundSyncHttpConnector
