/*
 * Stand-in for the Dynatrace monitoring hooks: the stream and response-code calls pass straight
 * through to the call they monitor; the others do nothing.
 */
package com.dynatrace.android.callback;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class Callback {
    public static void onCreate(Application application) {
    }

    public static void restoreCookies() {
    }

    public static void openConnection(URLConnection connection) {
    }

    public static OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }
}
