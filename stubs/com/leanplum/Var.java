/*
 * Stand-in for the Leanplum SDK's variables (see Leanplum): no service overrides them, so a
 * variable keeps the value it is defined with.
 */
package com.leanplum;

import android.util.Log;

public class Var<T> {
    private final T value;

    private Var(String name, T value) {
        this.value = value;
        Log.i("Leanplum", "Defined variable " + name + " = " + value);
    }

    public static <T> Var<T> define(String name, T defaultValue) {
        return new Var<T>(name, defaultValue);
    }

    public static Var<String> defineAsset(String name, String defaultFilename) {
        return new Var<String>(name, defaultFilename);
    }

    public T value() {
        return value;
    }
}
