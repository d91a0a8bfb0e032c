/*
 * Stand-in for the Leanplum SDK's variables-changed callback (see Leanplum).
 */
package com.leanplum.callbacks;

public abstract class VariablesChangedCallback {
    public abstract void variablesChanged();
}
