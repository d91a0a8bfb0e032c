/*
 * Keeps secrets in the app's SharedPreferences, encrypted with one RSA key pair held in the
 * Android keystore, and returns a secret only after a fingerprint or device-credential check.
 * execute runs each JavaScript action on the Cordova thread pool. For retrieveSecret, it prepares
 * a decrypting cipher and the stored text in fields and shows a prompt. The outcome arrives later
 * through the FingerprintReaderCallback methods or onActivityResult, which answer the saved
 * callbackContext. initialize must run first: it loads the keystore, records the package name for
 * the dialog, and runs a one-time version upgrade.
 */
package com.Mirenix.plugins.CredentialStore;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;
import android.util.Log;

import com.worklight.common.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CredentialStorePlugin extends CordovaPlugin implements FingerprintReaderDialog.FingerprintReaderCallback {

    static final private Logger LOGGER = Logger.getInstance(CredentialStorePlugin.class.getName());
    
    /**
     * One preferences file holds every enciphered secret, keyed by the caller's passwordKey, and
     * also the plugin version int, so clearing the file removes both.
     */
    static private final String PREFS_NAME = "CredStorePrefs";
    static private final String ENCRYPTED_PASSWORD_PREF = "encpasspref";
    static private final String PLUGIN_VERSION_PREF = "pluginversionpref";
    /**
     * Static so FingerprintReaderDialog can read it through getPackageName; it stays null until
     * initialize has run.
     */
    static private String packageName;
    /**
     * Every secret is enciphered under this single alias, so deleting the entry makes every stored
     * value undecipherable; eraseAll therefore clears the preferences as well.
     */
    static final private String KEY_ALIAS = "CredStore";
    private KeyStore keyStore;
    /**
     * Only credentialStoreAvailable reads this flag; it is false when loading the keystore threw
     * in initialize.
     */
    private boolean keyStoreReady;
    private Context myContext;
    /**
     * Raising this makes initialize compare it with the stored value and run the upgrade step once
     * on each device.
     */
    static final private int PLUGIN_VERSION = 1;

    //Request codes for startActivityForResult
    static final private int SETTINGS_INTENT = 1;
    /**
     * Only this request code is handled in onActivityResult; SETTINGS_INTENT results fall through
     * the switch.
     */
    static final private int AUTHENTICATION_INTENT = 2;

    /**
     * Callback of the pending retrieveSecret call, held open with NO_RESULT until an
     * authentication outcome sends a final result with keepCallback false. A newer retrieveSecret
     * replaces it, so only the latest call gets an answer.
     */
    private CallbackContext callbackContext;
    private FingerprintManagerCompat fingerprintManager;
    // If authentication is successful with the dialog, this is the thing set to be deciphered
    protected String authSuccessSecret;
    // If authentication is successful with the dialog, this is the decipher to use
    protected Cipher authSuccessDecipher;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    	super.initialize(cordova, webView);
    	myContext = cordova.getActivity().getApplicationContext();

        fingerprintManager = FingerprintManagerCompat.from(myContext);
        packageName = cordova.getActivity().getApplicationContext().getPackageName();


        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore takes no input stream, but load must still be called before getEntry
            // or deleteEntry can be used.
            keyStore.load(null);
            keyStoreReady = true;
        } catch (Exception ex) {
            keyStoreReady = false;
            LOGGER.error("Could not load the keystore. Making credential store unavailable", ex);
        }

        try{
        	Log.i("CredentialStorePlugin", String.format( "PLUGIN_VERSION: %d", PLUGIN_VERSION ));
        	Log.i("CredentialStorePlugin", String.format( "this.getPluginVersion(): %d", this.getPluginVersion() ));
        	// The stored version defaults to 0, so a first run with PLUGIN_VERSION 1 enters here.
        	// On API 26 and up, where getCipherAlgorithm picks PKCS1, all secrets and the key are
        	// dropped. Below that they are kept. Either way the version is then written, so later
        	// starts skip this.
        	if (this.getPluginVersion() < PLUGIN_VERSION){
        		
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        			this.eraseAll();
        		}
        		
        		this.setPluginVersion();

        	}

        }catch (Exception ex) {
            LOGGER.error("CredentialStorePlugin backward-compatibility check failed. ", ex);
        }

    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Refreshed on every call, so the helpers below use the current activity's application
        // context.
        myContext = cordova.getActivity().getApplicationContext();
        final CredentialStorePlugin me = this;
        // Every action runs off the WebView thread; execute returns true at once, and the answer
        // goes through callbackContext from the worker.
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                PluginResult result;
                
                if (action.equals("credentialStoreAvailable")) {
                    // Reports true only when the keystore loaded and the device runs API 23 or
                    // later.
                    result = new PluginResult(PluginResult.Status.OK, (keyStoreReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));
                } else if (action.equals("hasBiometricFeature")) {
                    result = new PluginResult(PluginResult.Status.OK, hasFingerprintReader());
                } else if (action.equals("isBiometricAuthenticationEnabled")) {
                    result = new PluginResult(PluginResult.Status.OK, isFingerprintReaderEnabled());
                } else if (action.equals("isPasscodeAuthenticationEnabled")) {
                    result = new PluginResult(PluginResult.Status.OK, isPasscodeEnabled());
                } else if (action.equals("authenticateWithBiometric")) {
                    result = new PluginResult(PluginResult.Status.ERROR, "NOT_YET_IMPLEMENTED");
                } else if (action.equals("authenticateWithPasscode")) {
                    result = new PluginResult(PluginResult.Status.ERROR, "NOT_YET_IMPLEMENTED");
                } else if (action.equals("hasStoredSecret")) {
                	// A missing argument is reported as OK with false, not as an error, unlike the
                	// other secret actions.
                	try{
                		String passwordKey = args.getString(0);
                		result = new PluginResult(PluginResult.Status.OK, hasStoredSecret(passwordKey));
                	} catch(JSONException ignored) {
                		result = new PluginResult(PluginResult.Status.OK, false);
                	}
                } else if (action.equals("retrieveSecret")) {
                    // Retrieval needs a fingerprint enrolled or a secure lock screen, because one
                    // of those prompts must release the secret.
                    if (isPasscodeEnabled()) {
	                	try {
	                		String passwordKey = args.getString(0);
	                    	
	                    // The callback is saved before the NO_RESULT reply so the later
	                    // authentication callbacks reach this JavaScript call. The return skips
	                    // the final sendPluginResult below, because the real answer is sent after
	                    // the prompt.
	                    me.callbackContext = callbackContext;
	                    PluginResult dialogResult = new PluginResult(PluginResult.Status.NO_RESULT);
	                    dialogResult.setKeepCallback(true);
	                    callbackContext.sendPluginResult(dialogResult);                    		
	
		                    retrieveSecret(passwordKey);
	                    return;
	                	} catch(JSONException ignored) {
	                		result = new PluginResult(PluginResult.Status.ERROR, "Credentials not provided");
	                	}
                    } 
                    else {
                    	result = new PluginResult(PluginResult.Status.ERROR, "Credential store not enabled");
                    }
                } else if (action.equals("storeSecret")) {
                	try {
                		String passwordKey = args.getString(0);
                		String secret = args.getString(1);
                		// storeSecret logs its own failures and reports them as false.
                		if (storeSecret(passwordKey, secret))
                			result = new PluginResult(PluginResult.Status.OK);
                		else
                			result = new PluginResult(PluginResult.Status.ERROR, "Could not store password");
                	} catch(JSONException ignored) {
                		result = new PluginResult(PluginResult.Status.ERROR, "Credentials not provided");
                	} 
                } else if (action.equals("eraseSecret")) {
                	try {
                		String passwordKey = args.getString(0);
                		// Removing a key that is not stored is a no-op, so this still reports OK.
                		eraseSecret(passwordKey);
                		result = new PluginResult(PluginResult.Status.OK);
                	} catch(JSONException ignored) {
                		result = new PluginResult(PluginResult.Status.ERROR, "Credentials not provided");
                	}                	
                } else if (action.equals("eraseAll")) {
                	eraseAll();
                	result = new PluginResult(PluginResult.Status.OK);
                } else if (action.equals("goToSettings")) {
                    // OK is sent as soon as the settings screen is launched, not when the user
                    // comes back.
                    goToSettings();
                    result = new PluginResult(PluginResult.Status.OK);
                }
                else {
                    // error sends the final result itself; the return keeps the unset result from
                    // reaching sendPluginResult.
                    callbackContext.error("Unknown Action: " + action);
                    return;
                }

                callbackContext.sendPluginResult(result);
            }
        });

        return true;
    }

    static public String getPackageName() {
        return packageName;
    }

    //Override Callback for Intent
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The confirm-credential screen returns no cipher, so a successful result reuses
        // authSuccessDecipher, which retrieveSecret initialised with the private key.
        switch (requestCode) {
            case AUTHENTICATION_INTENT:

                if (resultCode == Activity.RESULT_OK) {
                    onAuthenticationSuccess(authSuccessDecipher);
                } else {
                    onAuthenticationCancelled();
                }
                break;
        }
    }


    @Override
    public void onAuthenticationSuccess(Cipher cipher) {
        if (cipher == null ) {
            PluginResult result = new PluginResult( PluginResult.Status.ERROR,
                    "Authentication Failed");
            result.setKeepCallback(false);
            this.callbackContext.sendPluginResult(result);
        } else {
            String secret = decipherSecret(authSuccessSecret,cipher);
            if (secret == null || secret.length() == 0 ) {
                PluginResult result = new PluginResult( PluginResult.Status.ERROR,
                        "Authentication Failed");
                result.setKeepCallback(false);
                this.callbackContext.sendPluginResult(result);
            } else {
                PluginResult result = new PluginResult( PluginResult.Status.OK,
                        secret);
                result.setKeepCallback(false);
                this.callbackContext.sendPluginResult(result);
            }
        }
    }

    @Override
    public void onAuthenticationCancelled() {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR,
                "Authentication Cancelled");
        result.setKeepCallback(false);
        this.callbackContext.sendPluginResult(result);
    }

    @Override
    public void onSwitchToPasscode() {
        String description;

        if (isFingerprintReaderEnabled()) {
            description = "Enter your Passcode or use your fingerprint to sign in";
        } else {
            description = "Enter your Passcode to sign in";
        }

        KeyguardManager keyguardManager = (KeyguardManager) myContext.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("Sign In to Acme Finance", description);
        // createConfirmDeviceCredentialIntent gives null when the device has no secure lock
        // screen; the pending call then ends with an error instead of hanging.
        if (intent != null) {
            cordova.startActivityForResult(this,intent, AUTHENTICATION_INTENT);
        } else {
            LOGGER.error("Cannot launch createConfirmDeviceCredentialIntent");
            PluginResult result = new PluginResult( PluginResult.Status.ERROR,
                    "Please log in with your POL Password");
            result.setKeepCallback(false);
            this.callbackContext.sendPluginResult(result);
        }
    }

    private boolean hasFingerprintReader() {
        // Hardware presence only; enrolment is checked in isFingerprintReaderEnabled.
        return fingerprintManager.isHardwareDetected();
    }

    private boolean isFingerprintReaderEnabled() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * An enrolled fingerprint counts as enabled on its own. Otherwise isDeviceSecure is called by
     * reflection and its return value is converted through its string form. If that throws,
     * isKeyguardSecure is tried, and any further exception gives false.
     */
    private boolean isPasscodeEnabled() {

        if (isFingerprintReaderEnabled()) {
            return true;
        }
        // isDeviceSecure is looked up by reflection; fall back to isKeyguardSecure if that fails
        try{
        KeyguardManager keyguardManager = (KeyguardManager) myContext.getSystemService(Context.KEYGUARD_SERVICE);
        Method deviceSecureMethod = keyguardManager.getClass().getMethod("isDeviceSecure");
        return Boolean.valueOf(String.valueOf(deviceSecureMethod.invoke(keyguardManager)));
        }
        catch (Exception ex) {
            try {
                KeyguardManager keyguardManager = (KeyguardManager) myContext.getSystemService(Context.KEYGUARD_SERVICE);
                return keyguardManager.isKeyguardSecure();
            } catch (Exception ex2) {
                return false;
            }
        }        
    }

    /**
     * True only when the preference entry exists and the key pair is still in the keystore. For
     * example, after eraseAll both are gone and this returns false; a keystore exception also
     * gives false.
     */
    private boolean hasStoredSecret(String passwordKey) {

        String encryptedSecret = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(passwordKey, null);
        boolean hasSecret = (encryptedSecret != null);

        try {
            RSAPublicKey publicKey = this.getPublicKey();
            return ( publicKey!= null && hasSecret);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sets authSuccessDecipher and authSuccessSecret before any prompt, because the success
     * callbacks read them later. On the fingerprint path the same decipher is wrapped in the
     * CryptoObject, so a matched finger authorises that cipher. Each failure ends the pending call
     * with an error.
     */
    private void retrieveSecret(String passwordKey) {
        try {
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            // getEntry returns null when the alias is absent; throwing routes that case into the
            // KeyStoreException branch below.
            if (keyEntry == null) {
                throw  new KeyStoreException();//Lets handle error here
            }
            PrivateKey privateKey = keyEntry.getPrivateKey();
            Cipher decipher = getCipherAlgorithm();
            decipher.init(Cipher.DECRYPT_MODE, privateKey);
            authSuccessDecipher = decipher;
            // Gives "" when nothing is stored under passwordKey; the prompt is still shown, and
            // deciphering that value later decides the outcome.
            authSuccessSecret = getEncipheredSecret(passwordKey);

            // start authentication; a dialog will be launched
            if (isFingerprintReaderEnabled()) {
                FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(authSuccessDecipher);
                FingerprintReaderDialog fr = new FingerprintReaderDialog(cryptoObject, this);
                fr.show(cordova.getActivity().getFragmentManager(), "fingerprintReader");
            } else {
                onSwitchToPasscode();
            }

        } catch (UnrecoverableEntryException ex) {
            LOGGER.error("CredStore UnrecoverableEntryException", ex);
            PluginResult result = new PluginResult( PluginResult.Status.ERROR,
                    "Could not retrieve stored password.\n\nPlease enter your POL password.");
            result.setKeepCallback(false);
            this.callbackContext.sendPluginResult(result);
        } catch (KeyStoreException ex) {
            LOGGER.error("CredStore KeyStoreException", ex);
            PluginResult result = new PluginResult( PluginResult.Status.ERROR,
                    "Could not retrieve stored password.\n\nPlease enter your POL password.");
            result.setKeepCallback(false);
            this.callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            LOGGER.error("This version of Android may not be supported", e);
            PluginResult result = new PluginResult( PluginResult.Status.ERROR,
                    "This version of Android may not be supported.");
            result.setKeepCallback(false);
            this.callbackContext.sendPluginResult(result);
        }
    }


    /**
     * Decodes the Base64 text and tries OAEP with the private key first, then the passed cipher.
     * Returns null when a listed exception is caught, which onAuthenticationSuccess reports as a
     * failed authentication.
     */
    private String decipherSecret(String secret, Cipher decipher){

        try{
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            if (keyEntry == null) {
                throw  new KeyStoreException();//Lets handle error here
            }

            if (secret == null) {
                throw new IllegalStateException("No password to decrypt");

            }

            // NO_WRAP matches the flag used by encipherSecret, so the text holds no line breaks.
            byte[] bytes_secret = Base64.decode(secret, Base64.NO_WRAP);
            byte[] bytes_plain;
            try {
                // A secret enciphered below API 26 used OAEP, and stays so after an upgrade. OAEP
                // does not accept a PKCS1 block, which then goes to the given decipher.
                Cipher oaepDecipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                oaepDecipher.init(Cipher.DECRYPT_MODE, keyEntry.getPrivateKey());
                bytes_plain = oaepDecipher.doFinal(bytes_secret);
            } catch (GeneralSecurityException ex) {
                bytes_plain = decipher.doFinal(bytes_secret);
            }

            // Uses the platform default charset, the same one secret.getBytes() used when
            // enciphering.
            return new String(bytes_plain);

        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("This version of Android may not be supported", ex);
        } catch (UnrecoverableEntryException ex) {
            LOGGER.error("Could not get keys to decrypt secret", ex);
        } catch (KeyStoreException ex) {
            LOGGER.error("Could not get keys to decrypt secret", ex);
        } catch (IllegalStateException ex) {
            LOGGER.error("Failed to decrypt secret ", ex);
        } catch (IllegalBlockSizeException ex) {
            LOGGER.error("Failed to decrypt secret ", ex);
        } catch (BadPaddingException ex) {
            LOGGER.error("Failed to decrypt secret ", ex);
        }
        return null;
    }

    /**
     * Overwrites any value already stored under passwordKey; any exception from enciphering or
     * storing becomes false.
     */
    private boolean storeSecret(String passwordKey, String secret) {
        try {
            String encryptedPassword = encipherSecret(secret);
            setEncipheredSecret(passwordKey, encryptedPassword);
            return true;
        } catch (Exception ex) {
            LOGGER.error("Could not store password", ex);
            return false;
        }
    }

    private String encipherSecret(String secret)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException,
            IOException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException, UnrecoverableEntryException, KeyStoreException, InvalidKeySpecException {

        // Generate the RSA Key pair if none exists yet
        RSAPublicKey publicKey = this.getPublicKey();
        // The first store on a device, or the first after eraseAll, creates the key pair before
        // enciphering.
        if (publicKey == null) {
            createAsymmetricKey();
            publicKey = this.getPublicKey();
        }

        Cipher cipher = getCipherAlgorithm();
        // Encrypt the text
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // A 2048-bit RSA key takes at most 245 bytes with PKCS1 padding (256 - 11), or 190 bytes
        // with OAEP SHA-256 (256 - 2*32 - 2). Longer secrets throw IllegalBlockSizeException,
        // which storeSecret logs and reports.
        byte[] bytesSecret = secret.getBytes();
        // With a 2048-bit key the result is always 256 bytes, which encodes to 344 Base64
        // characters, whatever the secret's length.
        bytesSecret = cipher.doFinal(bytesSecret);
        return Base64.encodeToString(bytesSecret, Base64.NO_WRAP);
    }

    private String getEncipheredSecret(String passwordKey){
        SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default here is "", while hasStoredSecret reads with a null default to tell a
        // missing entry apart.
        return settings.getString(passwordKey, "");
    }

    private void setEncipheredSecret(String passwordKey, String secret){
        SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(passwordKey, secret);
        // commit writes synchronously, so the entry is on disk before execute reports OK.
        editor.commit();
    }
    
    /**
     * Always returns true; removing an absent key changes nothing.
     */
    private boolean eraseSecret(String passwordKey){
    	SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.remove(passwordKey);
    	editor.commit();
        return true;        
    }
    
    /**
     * Clears every preference, the plugin version included. It then deletes the key pair, so the
     * next storeSecret generates a new one. A missing entry only logs, and the result is always
     * true.
     */
    private boolean eraseAll(){
    	SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	// After this the stored version reads as 0 again, so the next initialize repeats the
    	// upgrade step, which finds nothing left on API 26 and up.
    	editor.clear();
    	editor.commit();
    	
        try {
        	keyStore.deleteEntry(KEY_ALIAS);
        }
        catch (KeyStoreException ex) {
            LOGGER.info("No key to delete");
        }
        
        return true;
    }
    
    private void  goToSettings() {
        // SETTINGS_INTENT is not handled in onActivityResult, so nothing runs when the user
        // returns.
        cordova.startActivityForResult(this, new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS), SETTINGS_INTENT);
    }

    private void createAsymmetricKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

        // The certificate runs from now until one year later. For example, a key made today gets
        // an end date twelve months ahead.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(myContext)
                .setAlias(KEY_ALIAS)
                .setKeyType("RSA")
                .setKeySize(2048)
                .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setEncryptionRequired()
                .build();
        // The pair is generated inside the AndroidKeyStore provider under KEY_ALIAS; nothing is
        // returned, and callers reload it through getPublicKey.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                "RSA",
                "AndroidKeyStore");
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    /**
     * Both enciphering and deciphering call this, so padding depends only on the device's API
     * level. An entry enciphered under one padding will not decipher under the other, so
     * decipherSecret tries OAEP first.
     */
    private Cipher getCipherAlgorithm() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {

        Cipher cipher;

        // PKCS1 padding from Android 8 on, OAEP below; fall back to PKCS1 if OAEP is unavailable
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            }else {
                cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex){
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }

        return cipher;
    }

    /**
     * Returns null when no entry exists under KEY_ALIAS. The public key is taken from the entry's
     * certificate, since the private key entry itself yields only the private half.
     */
    private RSAPublicKey getPublicKey() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException  {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);

        if (privateKeyEntry == null){
            return null;
        }else {
            return (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
        }
    }

    private String retrieveEncryptedPassword() {
        // Reads a single slot under ENCRYPTED_PASSWORD_PREF, separate from the per-key entries
        // that the secret actions use.
        SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(ENCRYPTED_PASSWORD_PREF, null);
    }

    private void storeEncryptedPassword(String encPassword) {
        SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ENCRYPTED_PASSWORD_PREF, encPassword);
        editor.commit();
    }
    
    private int getPluginVersion() {
        SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 means no version was ever recorded, as on a first run or after eraseAll.
        return settings.getInt(PLUGIN_VERSION_PREF, 0);
    }
    
    private void setPluginVersion() {
        SharedPreferences settings = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PLUGIN_VERSION_PREF, PLUGIN_VERSION);
        editor.commit();
    }
}
