/*
 * Stand-in for the Leanplum SDK's device id modes (see Leanplum).
 */
package com.leanplum;

public enum LeanplumDeviceIdMode {
    ADVERTISING_ID
}
