/*
 * Builds the sync adapter endpoint from the configured root URL and opens HTTP connections to it.
 * When the static testConnection is set, no URL is built and openConnection returns that same
 * connection every time. Otherwise the URL is created lazily on the first open and reused after
 * that. Each new connection is passed through Callback.openConnection before it is returned.
 */
package com.Mirenix.BackgroundSync;

import com.dynatrace.android.callback.Callback;
import com.worklight.common.WLConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BackgroundSyncURL
{
    private static HttpURLConnection testConnection = null;

    private URL syncURL = null;
    private String invokeString = null;

    public BackgroundSyncURL()
    {
        if ( testConnection == null )
            invokeString = WLConfig.getInstance().getRootURL() + "/adapters/SyncAdapter2/syncData";
    }

    public HttpURLConnection openConnection() throws IOException
    {
        if (syncURL == null && testConnection == null)
            syncURL = new URL(invokeString);

        HttpURLConnection connection = testConnection;
        if (connection == null)
        {
            URLConnection uConn = syncURL.openConnection();
            Callback.openConnection(uConn);
            connection = (HttpURLConnection)uConn;
        }

        return connection;
    }
    public String getUrl()
    {
        // Null when testConnection was already set at construction.
        return invokeString;
    }
}
