/*
 * Drives LeanplumPlugin through the host and checks its answers against the messages logged under
 * the Leanplum tags, read with HostTest.logs. start takes an optional user id and an attribute
 * object; without a user id, the kept device id is reported as the user. Variables set before
 * start are saved in the CustomVariables preferences, and a getVariable made before start stays
 * pending until start answers it. Push payloads go in through the static sendPushPayload and are
 * held in lastPush until the web side registers.
 */
package com.Mirenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrato.leanplum.LeanplumPlugin;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Leanplum plugin on the Leanplum stand-in: session, variables and push. */
public class LeanplumTest extends HostTest {
    /**
     * Returns the call id that host.result resolves, or null while the plugin has not answered.
     */
    private String exec(String action, String args) throws Exception {
        return host.exec("LeanplumPlugin", action, args);
    }

    @Test
    public void sessionStartsWithOrWithoutAUserAndReportsTheKeptDeviceId() throws Exception {
        host.start(null);
        // The with-user answer echoes the argument count and the attributes in Java map form; the
        // no-user answer must name the device id, which is stripped of its JSON quotes before
        // comparing.
        String withUser = exec("start", "[\"agent7\",{\"region\":\"south\"}]");
        String withoutUser = exec("start", "[]");
        String deviceId = exec("getDeviceId", "[]");

        assertEquals("\"Leanplum just started: true. User id is: agent7 args array length: 2 user Id -> agent7 userAttributes-> {region=south}\"",
                host.result(withUser).message);
        assertEquals("\"Leanplum just started: true. User id is: " + host.result(deviceId).message.replace("\"", "") + " userAttributes-> {}\"",
                host.result(withoutUser).message);
        assertTrue(logs("Leanplum").contains("App id app_placeholder in development mode"));
    }

    @Test
    public void unhandledActionsAndAStartWithBadAttributesAreAnsweredAsErrors() throws Exception {
        host.start(null);
        // An action the plugin does not handle answers "Invalid action", and a string where the
        // attribute object belongs makes start fail.
        String unhandled = exec("setAppDeviceId", "[\"device-1\"]");
        String badAttributes = exec("start", "[\"agent7\",\"south\"]");

        assertEquals("\"Invalid action\"", host.result(unhandled).message);
        assertFalse(host.result(badAttributes).ok);
    }

    @Test
    public void userDataEventsAndStatesAreRecorded() throws Exception {
        host.start(null);
        // The calls run in array order, before the session starts, and each one must answer ok;
        // advanceTo with null parameters is logged with an empty map.
        String[] calls = {exec("setUserId", "[\"agent7\"]"), exec("setUserAttributes", "[{\"level\":3}]"), exec("track", "[\"quoteViewed\"]"),
                exec("track", "[\"quoteViewed\",{\"premium\":38.48}]"), exec("advanceTo", "[\"Quote\",\"opened\",{\"product\":\"Term 30\"}]"),
                exec("advanceTo", "[\"Quote\",\"closed\",null]"), exec("forceContentUpdate", "[]")};

        for (String call : calls) {
            assertTrue(host.result(call).ok);
        }
        List<String> logged = logs("Leanplum");
        assertTrue(logged.contains("User id set to agent7"));
        assertTrue(logged.contains("User attributes set to {level=3}"));
        assertTrue(logged.contains("Tracked event quoteViewed"));
        assertTrue(logged.contains("Tracked event quoteViewed with {premium=38.48}"));
        assertTrue(logged.contains("Advanced to state Quote (opened) with {product=Term 30}"));
        assertTrue(logged.contains("Advanced to state Quote (closed) with {}"));
    }

    @Test
    public void variablesAreSavedAndAnsweredOnceTheSessionHasStarted() throws Exception {
        host.start(null);
        String[] set = {exec("setVariable", "[\"welcome\",\"Hello\",\"string\"]"), exec("setVariable", "[\"maxQuotes\",\"5\",\"int\"]"),
                exec("setVariable", "[\"discount\",\"0.15\",\"float\"]"), exec("setVariable", "[\"showTips\",\"true\",\"boolean\"]"),
                exec("setVariable", "[\"banner\",\"banner.png\",\"asset\"]")};
        // getVariable before start gets no answer yet; the start below answers it with the value
        // saved earlier, which is why its result is checked only at the end.
        String beforeStart = exec("getVariable", "[\"welcome\",\"string\"]");
        assertNull(host.result(beforeStart));
        exec("start", "[\"agent7\"]");
        String maxQuotes = exec("getVariable", "[\"maxQuotes\",\"int\"]");
        // "float" was saved as the string "0.15" in CustomVariables, and asking for it as "double"
        // reads the same value back.
        String discount = exec("getVariable", "[\"discount\",\"double\"]");
        String showTips = exec("getVariable", "[\"showTips\",\"boolean\"]");
        String banner = exec("getVariable", "[\"banner\",\"asset\"]");

        assertEquals("\"Integer VARIABLE: maxQuotes AND VALUE: 5\"", host.result(set[1]).message);
        assertEquals("\"Float VARIABLE: discount AND VALUE: 0.15\"", host.result(set[2]).message);
        assertEquals("0.15", host.app.getSharedPreferences("CustomVariables", Context.MODE_PRIVATE).getString("discount", null));
        assertEquals("\"Success -> Leanplum.getVariable()Hello\"", host.result(beforeStart).message);
        assertEquals("\"Success -> Leanplum.getVariable()5\"", host.result(maxQuotes).message);
        assertEquals("\"Success -> Leanplum.getVariable()0.15\"", host.result(discount).message);
        assertEquals("\"Success -> Leanplum.getVariable()true\"", host.result(showTips).message);
        assertEquals("\"Success -> Leanplum.getVariable()banner.png\"", host.result(banner).message);
    }

    @Test
    public void aDeletedVariableIsNotSet() throws Exception {
        host.start(null);
        exec("start", "[]");
        exec("setVariable", "[\"welcome\",\"Hello\",\"string\"]");
        // After deleteVariable, getVariable stays unanswered and logs "Variable is not set" under
        // its own tag.
        String delete = exec("deleteVariable", "[\"welcome\"]");
        String get = exec("getVariable", "[\"welcome\",\"string\"]");

        assertTrue(host.result(delete).ok);
        assertNull(host.result(get));
        assertTrue(logs("get variable").contains("Variable is not set"));
    }

    @Test
    public void aPushIsHeldUntilTheWebPartRegistersThenSentAtOnce() throws Exception {
        host.start(null);
        // Sent before registration, this payload is held instead of dropped; registerNotification
        // delivers it, lastPush is empty again afterwards, and the later payload is sent at once.
        // settle runs pending work before the logs are read.
        LeanplumPlugin.sendPushPayload(Collections.<String, Object>singletonMap("message", "Your quote is ready"));
        String register = exec("registerPush", "[]");
        String token = exec("getRegistrationId", "[]");
        exec("registerNotification", "[]");
        LeanplumPlugin.sendPushPayload(Collections.<String, Object>singletonMap("message", "New lead"));
        host.settle();

        assertEquals("\"Success -> Enable Firebase()\"", host.result(register).message);
        assertEquals("\"Success -> Leanplum.GETUSERPUSHTOKEN(): null\"", host.result(token).message);
        assertNull(LeanplumPlugin.lastPush);
        assertTrue(logs("Leanplum Cordova Android Plugin").contains(
                "\tSent PUSH to view: javascript:Leanplum.onNotificationReceived({\"message\":\"Your quote is ready\"})"));
        assertTrue(logs("Leanplum Cordova Android Plugin").contains(
                "\tSent PUSH to view: javascript:Leanplum.onNotificationReceived({\"message\":\"New lead\"})"));
    }
}
