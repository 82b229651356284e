/*
 * Keeps two JSON records, saved sign-in and the offline snapshot, in a private SharedPreferences
 * file. Each record is encrypted with AES/GCM under a 256-bit key that key() creates on first use.
 * seal encrypts a JSONObject and stores "iv:ciphertext" in Base64. open reverses that and returns
 * null for anything missing or unreadable. The two records are written separately but removed
 * together by clear. Every write uses commit, so it has finished when the method returns.
 */
package com.elvero.streamhub.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

// Saved sign-in and the offline snapshot, sealed with AES/GCM under a key held in the device's AndroidKeyStore.
final class SecureStore {
    /**
     * key() finds or creates the key under this alias; entries sealed under one key cannot be
     * opened if the alias changes.
     */
    private static final String KEY_ALIAS = "streamhub_secure_store";
    /**
     * Preference name of the sealed sign-in record.
     */
    private static final String CREDENTIALS = "credentials";
    /**
     * Preference name of the sealed snapshot record.
     */
    private static final String SNAPSHOT = "offline_snapshot";

    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getSharedPreferences("streamhub_secure", Context.MODE_PRIVATE);
    }

    /**
     * Null means nothing was saved or decryption failed; a field missing from the JSON comes back
     * as an empty string.
     */
    Credentials load() {
        JSONObject saved = open(CREDENTIALS);
        if (saved == null) return null;
        return new Credentials(saved.optString("url", ""), saved.optString("username", ""), saved.optString("password", ""));
    }

    /**
     * Throws when encryption or the write fails, so the caller knows the sign-in was not stored.
     */
    void save(String url, String username, String password) throws Exception {
        JSONObject credentials = new JSONObject();
        credentials.put("url", url);
        credentials.put("username", username);
        credentials.put("password", password);
        seal(CREDENTIALS, credentials);
    }

    // The snapshot belongs to the user who saved it, so it goes with the credentials.
    void clear() {
        // Both entries go in one edit; commit applies it synchronously before returning.
        preferences.edit().remove(CREDENTIALS).remove(SNAPSHOT).commit();
    }

    JSONObject loadOfflineSnapshot() { return open(SNAPSHOT); }

    void saveOfflineSnapshot(JSONObject snapshot) throws Exception { seal(SNAPSHOT, snapshot); }

    /**
     * Encrypts under a fresh IV each time, so sealing the same JSON twice gives different stored
     * text.
     */
    private void seal(String name, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed: the keystore key picks a random one, which getIV returns after init.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        // The result is the Base64 IV, a colon, and the Base64 ciphertext with GCM's 16-byte tag
        // appended; the keystore's GCM IV is 12 bytes, so the first part is 16 characters.
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        // commit returns false when the write did not reach storage; that is reported as a failed
        // save.
        if (!preferences.edit().putString(name, stored).commit()) throw new Exception("تعذر حفظ البيانات المشفّرة.");
    }

    private JSONObject open(String name) {
        String stored = preferences.getString(name, null);
        if (stored == null) return null;
        try {
            // Base64 never contains a colon, so the first colon splits the IV from the ciphertext;
            // the limit of 2 keeps the rest intact.
            String[] parts = stored.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the tag that seal produced; a changed ciphertext or a
            // different key fails the tag check in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
        } catch (Exception error) {
            // Bad format, a missing key, a failed tag check and invalid JSON all read as "nothing
            // stored".
            return null;
        }
    }

    /**
     * Reloads the keystore on each call. The first call generates the key, and later calls find it
     * by alias.
     */
    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be
        // queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM mode with no padding matches the "AES/GCM/NoPadding" transformation; the keystore
        // rejects cipher init for modes the key was not created for.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Immutable value returned by load; fields are empty strings rather than null when absent from
     * the saved JSON.
     */
    static final class Credentials {
        final String url;
        final String username;
        final String password;

        Credentials(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }
    }
}
