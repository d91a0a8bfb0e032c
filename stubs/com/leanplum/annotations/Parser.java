/*
 * Stand-in for the Leanplum SDK's annotation parser (see Leanplum). Variables are declared through
 * annotations that this stand-in does not have and the plugin does not use, so there is nothing
 * to define.
 */
package com.leanplum.annotations;

public class Parser {
    public static void parseVariables(Object... instances) {
    }
}
