/*
 * Keeps one string encrypted in the app's private SharedPreferences under an AES-GCM key held in
 * the Android Keystore. write encrypts with a fresh IV and stores the ciphertext and IV as Base64
 * under "amap" and "amap-iv"; read reverses this. An empty string means "nothing stored", both as
 * input to write and as the result of a failed read. The key is created lazily, and only on the
 * write path.
 */
package cn.dortaren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AmapKeyStore {
	private static final String ALIAS = "trip-relay-amap";
	private final SharedPreferences preferences;

	AmapKeyStore(Context context) {
		preferences = context.getSharedPreferences("trip-relay", Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when either entry is missing, when the key is missing (secret(false) throws), or
	 * when Base64 or GCM decryption fails, so callers cannot tell "never stored" from
	 * "unreadable".
	 */
	String read() {
		String value = preferences.getString("amap", "");
		String iv = preferences.getString("amap-iv", "");
		if (value.isEmpty() || iv.isEmpty()) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// 128 is the GCM tag length in bits; the IV must be the one saved by write, otherwise
			// doFinal rejects the ciphertext and read returns "".
			cipher.init(Cipher.DECRYPT_MODE, secret(false), new GCMParameterSpec(128, decode(iv)));
			return new String(cipher.doFinal(decode(value)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IOException | IllegalArgumentException ignored) {
			return "";
		}
	}

	/**
	 * An empty value removes both entries instead of encrypting it, which keeps it consistent with
	 * read's "" meaning; the result is commit's success flag.
	 */
	boolean write(String value) {
		if (value.isEmpty()) {
			return preferences.edit().remove("amap").remove("amap-iv").commit();
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is supplied, so the cipher picks one; getIV then returns it, and it is saved
			// in the same commit as the ciphertext so the two stay paired.
			cipher.init(Cipher.ENCRYPT_MODE, secret(true));
			return preferences.edit()
					.putString("amap", encode(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8))))
					.putString("amap-iv", encode(cipher.getIV()))
					.commit();
		} catch (GeneralSecurityException | IOException ignored) {
			return false;
		}
	}

	/**
	 * load(null) must run before getKey for this keystore type; with create false a missing key is
	 * an error rather than a reason to generate one.
	 */
	private static SecretKey secret(boolean create) throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
		if (key != null) {
			return key;
		}
		if (!create) {
			throw new GeneralSecurityException("Missing app key");
		}
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		// The GCM block mode and no-padding settings must match the "AES/GCM/NoPadding"
		// transformation, or cipher.init fails.
		generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
		return generator.generateKey();
	}

	/**
	 * NO_WRAP is used on both sides so the stored text has no line breaks.
	 */
	private static String encode(byte[] value) {
		return Base64.encodeToString(value, Base64.NO_WRAP);
	}

	private static byte[] decode(String value) {
		return Base64.decode(value, Base64.NO_WRAP);
	}
}
