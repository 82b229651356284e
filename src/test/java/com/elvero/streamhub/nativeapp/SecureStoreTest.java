/*
 * Round-trips sign-in and snapshot records through SecureStore on the Robolectric application
 * context. It also checks that the raw preferences hold neither the username nor the password, and
 * that clear removes both records.
 */
package com.elvero.streamhub.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import com.elvero.streamhub.standin.AndroidKeyStoreStandIn;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The keystore is installed before any SecureStore call reaches for its key.
     */
    public SecureStoreTest() { AndroidKeyStoreStandIn.install(); }

    @Test public void savesCredentialsEncrypted() throws Exception {
        new SecureStore(context).save("https://studio.test", "admin", "S3cret-password");
        // A second instance reads the data, so it came from preferences and not from memory.
        SecureStore.Credentials loaded = new SecureStore(context).load();
        assertEquals("https://studio.test|admin|S3cret-password", loaded.url + "|" + loaded.username + "|" + loaded.password);
        String stored = context.getSharedPreferences("streamhub_secure", Context.MODE_PRIVATE).getAll().toString();
        // The raw stored map must contain neither the password nor the username.
        assertFalse(stored, stored.contains("S3cret-password") || stored.contains("admin"));
    }

    @Test public void clearRemovesCredentialsAndSnapshot() throws Exception {
        SecureStore store = new SecureStore(context);
        // A fresh store has nothing saved, so load returns null.
        assertNull(store.load());
        store.save("https://studio.test", "admin", "password1");
        store.saveOfflineSnapshot(new JSONObject().put("owner_username", "admin").put("saved_at", 42L));
        // The snapshot's saved_at value of 42 survives sealing and opening.
        assertEquals(42L, store.loadOfflineSnapshot().optLong("saved_at"));
        store.clear();
        assertNull(store.load());
        // clear also removes the snapshot, even though only credentials were saved with save.
        assertNull(store.loadOfflineSnapshot());
    }
}
