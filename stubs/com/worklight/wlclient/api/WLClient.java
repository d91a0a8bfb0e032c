/*
 * Stand-in for the MobileFirst (Worklight) runtime's WLClient: the background sync service creates
 * it before the adapter, which then reaches the server through its own HTTP connection.
 */
package com.worklight.wlclient.api;

import android.content.Context;

public class WLClient {
    public static WLClient createInstance(Context context) {
        return new WLClient();
    }
}
