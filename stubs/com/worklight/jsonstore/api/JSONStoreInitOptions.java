/*
 * Stand-in for MobileFirst JSONStore's init options (see WLJSONStore): the store's name and its
 * password.
 */
package com.worklight.jsonstore.api;

public class JSONStoreInitOptions {
    final String username;
    String password = "";

    public JSONStoreInitOptions(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
