/*
 * Tests of the remote config pieces: JsonFetchTask fetching from LocalServer and returning on the
 * main thread, its wait mode, localizedString's fallback order and Decryptor reading AesTest-style
 * ciphertext. fetched() polls while idling the main looper, because the callback is posted there
 * from the background fetch.
 */
package com.solridor.wifi.password;

import android.os.Looper;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @AfterClass
    public static void stopServing() {
        LocalServer.stop();
    }

    /** Fetches the path as the app does, and waits for the callback, which must come on the main thread. */
    static JsonFetchTask fetched(String path) throws Exception {
        // A one-element array lets the lambda set a flag that the test can read.
        final boolean[] onMainThread = {false};
        JsonFetchTask task = new JsonFetchTask();
        task.fetch(new URL(LocalServer.url(path)), () -> onMainThread[0] = Looper.myLooper() == Looper.getMainLooper(), false);
        // Polls at most 500 times with 10 ms sleeps, about 5 s in all, idling the main looper each
        // round so the posted callback can run. The flag is true only if the callback ran on the
        // main looper.
        for (int i = 0; i < 500 && !onMainThread[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(onMainThread[0]);
        return task;
    }

    @Test
    public void fetchKeepsAJsonArrayOrNull() throws Exception {
        LocalServer.files.put("/list", "[{\"short\": 1}]".getBytes());
        LocalServer.files.put("/text", "not a list".getBytes());
        assertEquals(1, fetched("/list").getResults().getJSONObject(0).getInt("short"));
        // Text that is not a JSON array, and a 404 for an unserved path, both leave the results
        // null.
        assertNull(fetched("/text").getResults());
        assertNull(fetched("/missing").getResults());
    }

    @Test(timeout = 5000)
    public void fetchThatWaitsReturnsAlsoWhenTheFetchEndedFirst() throws Exception {
        // the fetch runs in place, so it is done before the caller waits; the timeout ends a wait by interrupting it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalServer.files.put("/list", "[{\"short\": 1}]".getBytes());
        JsonFetchTask task = new JsonFetchTask();
        long start = System.currentTimeMillis();
        task.fetch(new URL(LocalServer.url("/list")), () -> { }, true);
        // The time check catches a wait that hangs after the fetch has already finished.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(1, task.getResults().length());
    }

    @Test
    public void localizedStringTakesTheLocaleThenTheLanguageThenDefault() throws Exception {
        String locale = Locale.getDefault().toString();
        String language = Locale.getDefault().getLanguage();
        // Under Robolectric the keys are "en_US" and "en". Removing them one at a time walks the
        // fallback order.
        JSONObject texts = new JSONObject().put(locale, "locale").put(language, "language").put("default", "default");
        assertEquals("locale", JsonFetchTask.localizedString(texts));
        texts.remove(locale);
        assertEquals("language", JsonFetchTask.localizedString(texts));
        texts.remove(language);
        assertEquals("default", JsonFetchTask.localizedString(texts));
        texts.remove("default");
        assertEquals("", JsonFetchTask.localizedString(texts));
    }

    @Test
    public void decryptorReadsWhatAesWithItsKeyWrote() throws Exception {
        // The text survives a round trip: encrypted by the test helper, decrypted by Decryptor
        // with the same key.
        assertEquals("config address", new Decryptor("0123456789abcdef").decrypt(AdsTest.encrypt("0123456789abcdef", "config address")));
    }
}
