/*
 * Drives CredentialStorePlugin and the DalleNix_2 service through the shared host, then checks the
 * answers and what reached preferences and the AndroidKeyStore. Each test first sets up the
 * simulated device (fingerprint flags, lock screen, sometimes the SDK level) and calls host.start
 * before any exec. Secrets go to the CredStorePrefs preferences. A retrieval only answers once the
 * host feeds it a finger event, a dialog button click or a confirm-credential result. Answers are
 * JSON text, so strings keep their quotes and booleans do not.
 */
package com.Mirenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import java.security.KeyStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Credential store (queries, secrets, retrieval, settings) and the encrypted key-value store. */
public class CredentialStoreTest extends HostTest {
    /**
     * Returns the call id from host.exec; host.result turns it into the answer, and gives null
     * while the plugin has not answered yet.
     */
    private String exec(String action, String args) throws Exception {
        return host.exec("CredentialStorePlugin", action, args);
    }

    /**
     * Gives the device fingerprint hardware, an enrolled finger and a lock screen, then stores
     * "s3cret" under "pol" so that retrieval tests have something to read; the store answer is not
     * checked here.
     */
    private void startWithSecret() throws Exception {
        host.fingerprint(true, true);
        host.lockScreen(true);
        host.start(null);
        exec("storeSecret", "[\"pol\",\"s3cret\"]");
    }

    @Test
    public void queriesReportTheKeystoreSensorAndLockScreen() throws Exception {
        // No lockScreen call is made in this test, yet isPasscodeAuthenticationEnabled answers
        // true; with the second fingerprint flag false, as in the next test, it answers false
        // until lockScreen(true).
        host.fingerprint(true, true);
        host.start(null);
        String available = exec("credentialStoreAvailable", "[]");
        String feature = exec("hasBiometricFeature", "[]");
        String biometric = exec("isBiometricAuthenticationEnabled", "[]");
        String passcode = exec("isPasscodeAuthenticationEnabled", "[]");

        assertEquals("true", host.result(available).message);
        assertEquals("true", host.result(feature).message);
        assertEquals("true", host.result(biometric).message);
        assertEquals("true", host.result(passcode).message);
    }

    @Test
    public void queriesWithoutFingerprintsFollowTheLockScreen() throws Exception {
        host.fingerprint(true, false);
        host.start(null);
        String biometric = exec("isBiometricAuthenticationEnabled", "[]");
        String noLock = exec("isPasscodeAuthenticationEnabled", "[]");
        // The lock screen is switched on after start, and the next query reflects it, so the
        // plugin reads this state on each call rather than once at start.
        host.lockScreen(true);
        String lock = exec("isPasscodeAuthenticationEnabled", "[]");

        assertEquals("false", host.result(biometric).message);
        assertEquals("false", host.result(noLock).message);
        assertEquals("true", host.result(lock).message);
    }

    @Test
    public void secretsAreStoredEncipheredFoundAndErased() throws Exception {
        startWithSecret();
        // Reads the raw stored value before the later erase calls remove it.
        String stored = host.app.getSharedPreferences("CredStorePrefs", Context.MODE_PRIVATE).getString("pol", null);
        String has = exec("hasStoredSecret", "[\"pol\"]");
        // A second key lets the test show that eraseSecret removes only the named entry, while
        // eraseAll removes the rest.
        exec("storeSecret", "[\"other\",\"x\"]");
        exec("eraseSecret", "[\"pol\"]");
        String erased = exec("hasStoredSecret", "[\"pol\"]");
        String kept = exec("hasStoredSecret", "[\"other\"]");
        exec("eraseAll", "[]");
        String all = exec("hasStoredSecret", "[\"other\"]");

        // The stored text must neither contain the secret nor equal its plain base64 form, so the
        // secret is enciphered before it is saved.
        assertFalse(stored.contains("s3cret"));
        assertNotEquals(Base64.encodeToString("s3cret".getBytes(), Base64.NO_WRAP), stored);
        assertEquals("true", host.result(has).message);
        assertEquals("false", host.result(erased).message);
        assertEquals("true", host.result(kept).message);
        assertEquals("false", host.result(all).message);
        // After eraseAll the "CredStore" alias is gone from the AndroidKeyStore, so erasing
        // everything drops the key along with the entries.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("CredStore"));
    }

    @Test
    public void aSecretTooLongToEncipherIsRefused() throws Exception {
        host.lockScreen(true);
        host.start(null);
        // A 300-character secret fails to encipher; the answer is an error string and
        // hasStoredSecret stays false, so a failed store leaves nothing behind.
        String store = exec("storeSecret", "[\"pol\",\"" + "s".repeat(300) + "\"]");
        String has = exec("hasStoredSecret", "[\"pol\"]");

        assertEquals("\"Could not store password\"", host.result(store).message);
        assertEquals("false", host.result(has).message);
    }

    @Test
    public void aSecretStoredBeforeTheUpgradeToApi26IsStillRetrieved() throws Exception {
        host.fingerprint(true, true);
        host.lockScreen(true);
        host.start(null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 25 only around the store call and restored in finally, so the
        // retrieval runs at the original level even if the store throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            exec("storeSecret", "[\"pol\",\"s3cret\"]");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        String retrieve = exec("retrieveSecret", "[\"pol\"]");
        // The retrieval is still pending here; the matching finger completes it, and the secret
        // stored on the API 25 path must still come back.
        host.finger(true);

        assertEquals("\"s3cret\"", host.result(retrieve).message);
    }

    @Test
    public void theDialogRecreatedAfterTheProcessWasKilledIsDismissed() throws Exception {
        startWithSecret();
        exec("retrieveSecret", "[\"pol\"]");
        Bundle saved = new Bundle();
        // The state is saved while the fingerprint dialog is showing; a new MainActivity is built
        // from that bundle, and settle lets pending work run before the check that no
        // "fingerprintReader" fragment remains.
        host.controller.saveInstanceState(saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        host.settle();

        assertNull(restored.getFragmentManager().findFragmentByTag("fingerprintReader"));
    }

    @Test
    public void theFirstRunOfThisVersionErasesEarlierSecrets() throws Exception {
        // Seeds an entry as if an earlier version had written it, with no "pluginversionpref" set;
        // start must erase it and store 1, and getInt's default of 0 shows the value was really
        // written.
        host.app.getSharedPreferences("CredStorePrefs", Context.MODE_PRIVATE).edit().putString("pol", "from an earlier version").commit();
        host.start(null);
        String has = exec("hasStoredSecret", "[\"pol\"]");

        assertEquals("false", host.result(has).message);
        assertEquals(1, host.app.getSharedPreferences("CredStorePrefs", Context.MODE_PRIVATE).getInt("pluginversionpref", 0));
    }

    @Test
    public void aMatchingFingerAnswersTheSecret() throws Exception {
        startWithSecret();
        String retrieve = exec("retrieveSecret", "[\"pol\"]");
        assertNull(host.result(retrieve));
        // A non-matching finger keeps the dialog open and sets the status text, but does not
        // answer the call.
        host.finger(false);
        assertEquals("Fingerprint not recognized. Try again.", ((TextView) host.dialogView("fingerprint_status")).getText().toString());
        host.finger(true);

        assertTrue(host.result(retrieve).ok);
        assertEquals("\"s3cret\"", host.result(retrieve).message);
        // A successful match answers the secret and also dismisses the dialog.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDialogCancelsOrSwitchesToTheConfirmCredentialScreen() throws Exception {
        startWithSecret();
        String cancelled = exec("retrieveSecret", "[\"pol\"]");
        // The cancel button answers "Authentication Cancelled" and starts no intent, which is why
        // the confirm-credential intent below is at index 0.
        host.click("cancel_button");
        String passcode = exec("retrieveSecret", "[\"pol\"]");
        host.click("passcode_dialog_button");
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, host.startedIntents.get(0).getAction());
        // A confirmed credential answers the secret; the third retrieval shows that a refused
        // confirmation is also answered as cancelled.
        host.confirmCredential(true);
        String refused = exec("retrieveSecret", "[\"pol\"]");
        host.click("passcode_dialog_button");
        host.confirmCredential(false);

        assertEquals("\"Authentication Cancelled\"", host.result(cancelled).message);
        assertEquals("\"s3cret\"", host.result(passcode).message);
        assertEquals("\"Authentication Cancelled\"", host.result(refused).message);
    }

    @Test
    public void withoutFingerprintsTheConfirmCredentialScreenOpensAtOnce() throws Exception {
        host.lockScreen(true);
        host.start(null);
        exec("storeSecret", "[\"pol\",\"s3cret\"]");
        String retrieve = exec("retrieveSecret", "[\"pol\"]");
        // Without an enrolled finger no dialog is shown; the confirm-credential intent starts at
        // once and carries this description.
        assertEquals("Enter your Passcode to sign in", host.startedIntents.get(0).getStringExtra(KeyguardManager.EXTRA_DESCRIPTION));
        host.confirmCredential(true);

        assertEquals("\"s3cret\"", host.result(retrieve).message);
    }

    @Test
    public void withoutALockScreenTheStoreIsNotEnabled() throws Exception {
        // With neither a lock screen nor fingerprints, retrieval is refused before any lookup of
        // the key.
        host.start(null);
        String retrieve = exec("retrieveSecret", "[\"pol\"]");

        assertEquals("\"Credential store not enabled\"", host.result(retrieve).message);
    }

    @Test
    public void goToSettingsOpensTheSecuritySettings() throws Exception {
        host.start(null);
        String call = exec("goToSettings", "[]");

        assertTrue(host.result(call).ok);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, host.startedIntents.get(0).getAction());
    }

    @Test
    public void encryptedStoreWritesReadsAndRemovesWithItsOwnKey() throws Exception {
        host.start(null);
        // DalleNix_2 takes one object with key and value, answers the written value, and keeps its
        // data in the activity's own preferences instead of CredStorePrefs.
        String write = host.exec("DalleNix_2", "write", "[{\"key\":\"token\",\"value\":\"abc\"}]");
        String stored = host.activity.getPreferences(Context.MODE_PRIVATE).getString("token", null);
        String read = host.exec("DalleNix_2", "read", "[{\"key\":\"token\"}]");
        host.exec("DalleNix_2", "remove", "[{\"key\":\"token\"}]");
        String removed = host.exec("DalleNix_2", "read", "[{\"key\":\"token\"}]");

        assertEquals("\"abc\"", host.result(write).message);
        assertFalse(stored.contains("abc"));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Writing creates the "comprimericacache" alias, a key separate from the one the
        // credential store uses.
        assertTrue(keyStore.containsAlias("comprimericacache"));
        assertEquals("{\"token\":\"abc\"}", host.result(read).message);
        // Once the key has been removed, read answers "OK" instead of a value.
        assertEquals("\"OK\"", host.result(removed).message);
    }

    @Test
    public void encryptedStoreKeepsTheOldValueWhenANewOneCannotBeEncrypted() throws Exception {
        host.start(null);
        host.exec("DalleNix_2", "write", "[{\"key\":\"token\",\"value\":\"abc\"}]");
        // A 300-character value cannot be encrypted; the call fails and the earlier "abc" is still
        // read back, so a failed write does not overwrite the stored value.
        String tooLong = host.exec("DalleNix_2", "write", "[{\"key\":\"token\",\"value\":\"" + "x".repeat(300) + "\"}]");
        String read = host.exec("DalleNix_2", "read", "[{\"key\":\"token\"}]");

        assertFalse(host.result(tooLong).ok);
        assertEquals("{\"token\":\"abc\"}", host.result(read).message);
    }

    @Test
    public void encryptedStoreRefusesAnEmptyKeyOrValue() throws Exception {
        host.start(null);
        String noValue = host.exec("DalleNix_2", "write", "[{\"key\":\"token\",\"value\":\"\"}]");
        String noKey = host.exec("DalleNix_2", "read", "[{\"key\":\"\"}]");

        // An empty value on write gets this fixed error text, spelled as the code produces it, and
        // an empty key on read is also refused.
        assertEquals("\"Unknown error occured.\"", host.result(noValue).message);
        assertFalse(host.result(noKey).ok);
    }
}
