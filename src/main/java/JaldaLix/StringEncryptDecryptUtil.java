/*
 * Decrypts Base64 strings with AES/CBC/PKCS5Padding and offers static helpers that derive a hex
 * key string with PBKDF2. The constructor turns the UTF-8 bytes of the key string into an AES key
 * and creates one Cipher. Each decrypt call re-initialises that cipher with the IV from
 * generateInitializationVector, then decodes the Base64 and decrypts it. generateKeyString calls
 * generateMasterEncryptionKey, which derives 8 bytes and returns them as 16 hex characters. Used
 * as the constructor's key, those 16 characters give 16 UTF-8 bytes, which is an AES-128 key.
 */
package JaldaLix;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringEncryptDecryptUtil {

	public static final String AES_ENCRYPTION_SCHEME = "AES";
	public static final String AES_ENCRYPTION_CBC_PKCS5_ALGO = "AES/CBC/PKCS5Padding";

	/**
	 * These 16 bytes match the AES block size, which CBC requires as the IV length.
	 */
	private static byte[] INIT_KEY_VECTOR = new byte[] { 't', 'h', 'i', 's', 'I', 's', 'A', 'S', 'e', 'c', 'r', 'e', 't', 'K', 'e', 'y' };

	private final String encryptionScheme;

	private SecretKeyFactory keyFactory;
	private Cipher cipher;
	/**
	 * The stored SecretKeySpec also implements SecretKey, which lets decrypt cast it directly.
	 */
	private KeySpec keySpec;

	private static final String UNICODE_FORMAT = "UTF8";

	/**
	 * This class is not thread-safe because of the use of Cipher.
	 *
	 * @param _encryptionScheme
	 *            algorithm of encryption. Only AES_ENCRYPTION_SCHEME is supported
	 * @param encryptionKey
	 *            key used for decryption
	 *
	 * @throws EncryptionException
	 */
	public StringEncryptDecryptUtil(String _encryptionScheme, String encryptionKey) throws EncryptionException {
		this.encryptionScheme = _encryptionScheme;
		if (encryptionKey == null)
			throw new IllegalArgumentException("Encryption key was null");

		try {
			if (_encryptionScheme.equals(AES_ENCRYPTION_SCHEME)) {
				// SecretKeySpec accepts any length, but Cipher.init rejects keys other than 16, 24
				// or 32 bytes. That failure shows up in decrypt as a wrapped EncryptionException.
				byte[] keyAsBytes = encryptionKey.getBytes(UNICODE_FORMAT);
				this.keySpec = new SecretKeySpec(keyAsBytes, AES_ENCRYPTION_SCHEME);
				this.cipher = Cipher.getInstance(AES_ENCRYPTION_CBC_PKCS5_ALGO);
			} else
				throw new IllegalArgumentException("Encryption scheme not supported: " + _encryptionScheme);

		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e);
		} catch (NoSuchPaddingException e) {
			throw new EncryptionException(e);
		}
	}

	/**
	 * Decrypt a Base64 encoded string.
	 *
	 * @throws EncryptionException
	 */
	public String decrypt(String encryptedString) throws EncryptionException {

		// Null, empty or whitespace-only input raises IllegalArgumentException, not
		// EncryptionException.
		if ((encryptedString == null) || (encryptedString.trim().length() <= 0)) {
			throw new IllegalArgumentException("Encrypted string was null or empty");
		}

		try {
			if (encryptionScheme.equals(AES_ENCRYPTION_SCHEME)) {
				byte[] initVector = generateInitializationVector();
				IvParameterSpec spec = new IvParameterSpec(initVector);
				// Calling init on every call resets the cipher's state, so a decrypt can follow a
				// failed one.
				cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keySpec, spec);
			} else {
				SecretKey key = keyFactory.generateSecret(keySpec);
				cipher.init(Cipher.DECRYPT_MODE, key);
			}

			// doFinal throws BadPaddingException for a wrong key or corrupt data, and every
			// exception here is wrapped in EncryptionException.
			byte[] encryptedWithoutB64 = Base64.decode(encryptedString.getBytes("UTF8"), Base64.DEFAULT);
			byte[] plainTextBytes = cipher.doFinal(encryptedWithoutB64);
			return bytes2String(plainTextBytes);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}

	}

	private static String bytes2String(byte[] bytes) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes one char, so bytes 0 to 127 map straight to ASCII text.
			stringBuffer.append((char) bytes[i]);
		}
		return stringBuffer.toString();
	}

	public static String generateKeyString(String key, String encryptionParam1, String encryptionParam2) throws EncryptionException {
		String keyString = null;
		try {
			keyString = generateMasterEncryptionKey(key, encryptionParam1);
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e);
		} catch (InvalidKeySpecException e) {
			throw new EncryptionException(e);
		}
		if (keyString == null) {
			throw new EncryptionException("Invalid Key String From Generate Routine");
		}
		return keyString;
	}

	public static String generateMasterEncryptionKey(String key, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		char[] password = salt.toCharArray();
		byte[] saltBytes = getSalt(key).getBytes();
		// A keyLength of 64 bits gives 8 derived bytes, which toHex turns into 16 characters.
		int iterations = 10000;
		int keyLength = 64;
		PBEKeySpec spec = new PBEKeySpec(password, saltBytes, iterations, keyLength);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] sKey = skf.generateSecret(spec).getEncoded();
		return toHex(sKey);
	}

	public static String getSalt(String key) {
		// For example, "ab" becomes the salt "abab", and the caller encodes it with the platform's
		// default charset.
		return key+key;
	}

	public static String toHex(byte[] bytes) throws NoSuchAlgorithmException {
		BigInteger bi = new BigInteger(1, bytes);
		String hex = bi.toString(16);
		// BigInteger drops leading zero bytes. For example, {0x00, 0x1F} gives "1f", so the
		// padding is 2 and the result is "00" + "1f" = "001f".
		int paddingLength = (bytes.length * 2) - hex.length();
		if(paddingLength > 0) {
			// Left-pad with zeros to two hex digits per byte
			return String.format("%0"  +paddingLength  +"d", 0) + hex;
		}
		return hex;
	}

	/**
	 * Returns the fixed 16-byte initialization vector used for AES in
	 * Cipher Block Chaining mode.
	 *
	 * @return the initialization vector
	 * @throws NoSuchAlgorithmException
	 */
	public byte[] generateInitializationVector() throws NoSuchAlgorithmException {
		// Every call returns the same array instance.
		return INIT_KEY_VECTOR;
	}

	/**
	 * Custom Exception for the Encryption Utils
	 *
	 */
	public static class EncryptionException extends Exception {
		/**
		 * The constructor, decrypt and generateKeyString use this to wrap checked crypto and
		 * encoding exceptions.
		 */
		public EncryptionException(Throwable t) {
			super(t);
		}
		public EncryptionException(String message){
			super(message);
		}
	}
}
