/*
 * Stores string values for a Cordova web app in the activity's private SharedPreferences, each
 * encrypted with an RSA key pair held in the Android Keystore. initialize opens the keystore, and
 * execute routes the write, read and remove actions to their handlers. A write encrypts with the
 * public key and stores the Base64 ciphertext, creating the key pair on first use. A read decrypts
 * with the private key and answers with the key and its plaintext, and a remove deletes the entry.
 * Every result reaches JavaScript through the CallbackContext, and initialize must run before any
 * action because both crypto paths read the keystore field.
 */
package DalleNix;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalleNix_2 extends CordovaPlugin {
  /**
   * Alias of the single RSA entry used for every stored value; getPublicKey creates it under this
   * name, while getPrivateKey only looks it up.
   */
  private static final String KEY_ALIAS = "comprimericacache";
  /**
   * Set once in initialize and read by both key getters; if loading failed it stays null, so every
   * encrypt and decrypt attempt fails and returns null.
   */
  private KeyStore keyStore;
  private Context myContext;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      // AndroidKeyStore must be loaded, with a null parameter, before getEntry can be called on
      // it.
      keyStore.load(null);
    } catch (Exception e) {
      // Keystore has horribly not been initialized. :(
    }
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("write")) {
      writeString(callbackContext, args);
    } else if (action.equals("read")) {
      readString(callbackContext, args);
    } else if (action.equals("remove")) {
      remove(callbackContext, args);
    } else {
      callbackContext.error("Unknown error occured. Unrecognized action: " + action);
      // Returning false tells Cordova the action was not handled; known actions return true and
      // report their outcome through the callback instead.
      return false;
    }

    return true;
  }

  private void writeString(CallbackContext callbackContext, JSONArray args) throws JSONException {
    JSONObject jsonObject = args.getJSONObject(0);

    // JSONObject.get throws JSONException when the field is absent, and that exception leaves
    // execute rather than reaching the error callback.
    final String key = String.valueOf(jsonObject.get("key"));
    final String value = String.valueOf(jsonObject.get("value"));

    // An empty key or value is rejected before any keystore work is done.
    if (key == null || key.length() <= 0 || value == null || value.length() <= 0) {
      callbackContext.error("Unknown error occured.");
      return;
    }

    try {
      // On the first write this also generates the key pair, through getPublicKey.
      String encryptedValue = encrypt(value);

      // encrypt returns null on any failure; storing null would remove the existing value.
      if (encryptedValue == null) {
        throw new IllegalStateException("Encryption error.");
      }

      SharedPreferences.Editor editor = appSharedPref().edit();
      editor.putString(key, encryptedValue);
      // commit writes synchronously, so success below is sent only after the preferences file has
      // been updated.
      editor.commit();

      // The plaintext is echoed back on success, not the stored ciphertext.
      callbackContext.success(value);
    } catch (Exception e) {
      callbackContext.error("Unknown error occured. " + e.getMessage());
    }
  }

  private void readString(CallbackContext callbackContext, JSONArray args) throws JSONException {
    JSONObject jsonObject = args.getJSONObject(0);

    final String key = String.valueOf(jsonObject.get("key"));

    if (key == null || key.length() <= 0) {
      callbackContext.error("Unknown error occured.");
      return;
    }

    try {
      SharedPreferences preferences = appSharedPref();

      // The null default sends an unknown key to the else branch, which succeeds with no payload.
      String encryptedValue = preferences.getString(key, null);

      if (encryptedValue != null && encryptedValue.length() > 0) {
        String value = decrypt(encryptedValue);

        // decrypt returns null on any failure, such as a missing key pair, bad Base64 or a padding
        // mismatch, so all of these end as this one error.
        if (value == null || value.length() <= 0) {
          throw new IllegalStateException("Decryption error. " + encryptedValue);
        }

        JSONObject response = new JSONObject();
        // The reply is keyed by the requested key; reading "token" yields {"token":
        // "<plaintext>"}.
        response.put(key, value);

        callbackContext.success(response);
      } else {
        callbackContext.success();
      }
    } catch (Exception e) {
      callbackContext.error("Unknown error occured. " + e.getMessage());
    }
  }

  private void remove(CallbackContext callbackContext, JSONArray args) throws JSONException {
    JSONObject jsonObject = args.getJSONObject(0);

    final String key = String.valueOf(jsonObject.get("key"));

    if (key == null || key.length() <= 0) {
      callbackContext.error("Unknown error occured.");
      return;
    }

    SharedPreferences.Editor editor = appSharedPref().edit();
    // Removing a key that was never stored is not an error and still reports success.
    editor.remove(key);
    editor.commit();

    callbackContext.success();
  }

  private SharedPreferences appSharedPref() {
    // Activity.getPreferences opens a file tied to this activity, so all three actions share one
    // store only while the plugin runs in the same activity.
    return cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
  }

  private PrivateKey getPrivateKey() throws Exception {
    // Unlike getPublicKey this never creates the entry, so a read before any write throws here and
    // decrypt turns that into null.
    KeyStore.PrivateKeyEntry keyPair = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);

    if (keyPair == null) {
      throw new IllegalStateException("Unable to retrieve keyPair.");
    }

    return keyPair.getPrivateKey();
  }

  private RSAPublicKey getPublicKey() throws Exception {
    KeyStore.PrivateKeyEntry keyPair = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);

    if (keyPair == null) {
      createAsymmetricKey();
      keyPair = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
    }

    // The public key is taken from the self-signed certificate stored with the keystore entry.
    return (RSAPublicKey) keyPair.getCertificate().getPublicKey();
  }

  private String decrypt(String message) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException {
    try {
      if (message == null) {
        throw new IllegalStateException("No message to decrypt");
      }

      PrivateKey privateKey = getPrivateKey();

      if (privateKey == null) {
        throw new IllegalStateException("No privateKey");
      }

      Cipher cipher = getCipherAlgorithm();
      cipher.init(Cipher.DECRYPT_MODE, privateKey);

      // NO_WRAP matches the encoding used in encrypt, so the stored text has no line breaks to
      // strip.
      byte[] decryptedBytes = cipher.doFinal(Base64.decode(message, Base64.NO_WRAP));

      // new String and getBytes in encrypt both use the platform default charset, which keeps the
      // round trip consistent.
      return new String(decryptedBytes);
    } catch (Exception e) {
      // Return a null value because we want to handle the error.
      return null;
    }
  }

  private String encrypt(String message) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IOException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, UnrecoverableEntryException, KeyStoreException, InvalidKeySpecException {
    try {
      if (message == null) {
        throw new IllegalStateException("No message to encrypt");
      }

      RSAPublicKey publicKey = getPublicKey();

      if (publicKey == null) {
        throw new IllegalStateException("No publicKey");
      }

      Cipher cipher = getCipherAlgorithm();
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);

      // With PKCS#1 v1.5 padding a single block holds at most the key size in bytes minus 11, so a
      // longer value makes doFinal throw and the write reports an encryption error.
      byte[] encryptedBytes = cipher.doFinal(message.getBytes());

      return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    } catch (Exception e) {
      // Return a null value because we want to handle the error.
      return null;
    }
  }

  private Cipher getCipherAlgorithm() throws Exception {
    // A fresh Cipher is made per call, and the same transformation is used in both directions so
    // ciphertext written by encrypt can be read by decrypt.
    return Cipher.getInstance("RSA/ECB/PKCS1Padding");
  }

  private void createAsymmetricKey() throws Exception {
    Calendar start = Calendar.getInstance();
    Calendar end = Calendar.getInstance();
    // The generated certificate is valid from now until one year from now.
    end.add(Calendar.YEAR, 1);

    myContext = cordova.getActivity().getApplicationContext();

    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(myContext)
      .setAlias(KEY_ALIAS)
      .setKeyType("RSA")
      .setSubject(new X500Principal("CN=prikeychain"))
      .setSerialNumber(BigInteger.ONE)
      .setStartDate(start.getTime())
      .setEndDate(end.getTime())
      .build();

    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
    kpg.initialize(spec);

    // The returned pair is not kept; generation stores it under KEY_ALIAS, and getPublicKey reads
    // it back from the keystore.
    kpg.generateKeyPair();
  }
}
