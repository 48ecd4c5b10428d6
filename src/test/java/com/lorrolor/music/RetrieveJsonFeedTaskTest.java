/*
 * Tests the feed task end to end by serving a JSON body from a local HTTP server, running the task
 * with this class as delegate, waiting for it, then checking the captured items and the rows left
 * in the app's SQLite database. Each serve call replaces the shared static server, and each test
 * stops it afterwards. A wrapped Context with altered Resources switches the username and
 * allowSaved values so that the per-account item mappings can be reached.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lorrolor.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetrieveJsonFeedTaskTest implements RetrieveJsonFeedTask.RetrieveJsonFeedDelegate
{
    /**
     * Static so other test classes can serve and stop it; only one runs at a time because serve
     * stops any previous one first.
     */
    private static HttpServer server;
    private Context context = RuntimeEnvironment.getApplication();
    /**
     * Both fields are filled by the delegate callback; run clears strKey first, so a callback that
     * never arrives fails the key check.
     */
    private String strKey;
    private JSONArray aResult;

    // The two item feed that the README serves too
    public static String feed() throws IOException {
        // Read whole from the classpath root as UTF-8; if the resource is absent,
        // getResourceAsStream returns null and this line throws.
        return new String(RetrieveJsonFeedTaskTest.class.getResourceAsStream("/feed.json").readAllBytes(), StandardCharsets.UTF_8);
    }

    // Serves body on 127.0.0.1 and returns its URL
    public static String serve(final String body) throws IOException {
        stopServer();
        // Port 0 lets the system pick a free port, and the backlog of 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so any request gets the same body.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // In HttpServer a length of 0 would mean chunked output, so an empty body is sent as
            // -1, meaning no body follows.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Reads back the port actually bound, since 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.json";
    }

    @After
    public void tearDown() {
        stopServer();
    }

    public static void stopServer() {
        // stop(0) does not wait for open exchanges, and clearing the field makes a second call do
        // nothing.
        if (server != null) server.stop(0);
        server = null;
    }

    @Override
    public void jsonFeedComplete(String key, JSONArray jsonItems, String barTitle) {
        strKey = key;
        aResult = jsonItems;
    }

    // Runs the task as the app does and returns what the delegate got
    private JSONArray run(RetrieveJsonFeedTask task, String strURL) throws Exception {
        strKey = null;
        // get blocks for the background result for up to 40 seconds and throws TimeoutException
        // after that.
        task.execute(strURL).get(40, TimeUnit.SECONDS);
        // Runs the pending main-looper work, where the completion callback is delivered, before
        // the captured fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the callback never ran or reported a different key.
        assertEquals("music", strKey);
        return aResult;
    }

    private JSONArray load(String strURL) throws Exception {
        // The same arguments MainActivity passes, apart from the key.
        return run(new RetrieveJsonFeedTask(this, context, "music", null, 1), strURL);
    }

    // A Context whose Resources answer another username and allowSaved
    private Context account(final String username, final String allowSaved) {
        final Resources res = context.getResources();
        // Built from the application's own assets, metrics and configuration, so lookups other
        // than the two overridden strings behave as before.
        final Resources accountRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                if (id == R.string.username) return username;
                if (id == R.string.allowSaved) return allowSaved;
                return res.getString(id);
            }
        };
        // Only getResources changes; system services and databases still come from the application
        // context, so rows reads the same database.
        return new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return accountRes;
            }
        };
    }

    private List<String> rows(String sql) {
        // Opens the database named by the dbName string, which the save assertions expect the task
        // to fill.
        SQLiteDatabase db = context.openOrCreateDatabase(context.getString(R.string.dbName), Context.MODE_PRIVATE, null);
        Cursor cursor = db.rawQuery(sql, null);
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            String row = cursor.getString(0);
            // Joins the columns of each row with |, so a row compares as one string, such as
            // s1|Ebb|1|a1.
            for (int i = 1; i < cursor.getColumnCount(); i++) row += "|" + cursor.getString(i);
            rows.add(row);
        }
        cursor.close();
        db.close();
        return rows;
    }

    @Test
    public void loadsFeedItemsForKey() throws Exception {
        JSONArray items = load(serve(feed()));
        assertEquals(2, items.length());
        assertEquals("Low Water", items.getJSONObject(0).getString("title"));
        assertEquals("Night Bus", items.getJSONObject(1).getString("title"));
    }

    /**
     * Checks the current-items and page arguments together.
     */
    @Test
    public void loadMoreAppendsFromPageTwoOnly() throws Exception {
        String strURL = serve(feed());
        JSONArray current = new JSONArray().put(new JSONObject().put("title", "Earlier"));

        JSONArray items = run(new RetrieveJsonFeedTask(this, context, "music", current, 2), strURL);
        // With page 2 the task appends into the passed array itself: 1 earlier item plus 2 fed
        // items gives 3, and the same object comes back.
        assertSame(current, items);
        assertEquals(3, items.length());
        assertEquals("Night Bus", items.getJSONObject(2).getString("title"));

        // With page 1 the earlier items are dropped even though current now holds 3, and the
        // result is just the 2 feed items.
        items = run(new RetrieveJsonFeedTask(this, context, "music", current, 1), strURL);
        assertEquals(2, items.length());
        assertEquals("Low Water", items.getJSONObject(0).getString("title"));
    }

    @Test
    public void maxItemsKeepsTheFirstItems() throws Exception {
        // The sixth argument caps the item count, so with 1 only the first feed item is kept.
        JSONArray items = run(new RetrieveJsonFeedTask(this, context, "music", null, 1, 1), serve(feed()));
        assertEquals(1, items.length());
        assertEquals("Low Water", items.getJSONObject(0).getString("title"));
    }

    @Test
    public void savesTracksAndSongsAndReplacesThemOnReload() throws Exception {
        String strURL = serve(feed());
        load(strURL);
        // A second load of the same feed must leave one row per track and song, which shows that a
        // reload replaces rows rather than adding them.
        load(strURL);
        assertEquals(List.of("a1|The Tides|Low Water|20240101|1", "t2|Mara Lune|Night Bus|20240202|0"),
                rows("SELECT trackId, artist, title, trackDate, trackType FROM Tracks ORDER BY trackId"));
        // Both songs point back to track a1 through trackId.
        assertEquals(List.of("s1|Ebb|1|a1", "s2|Flow|2|a1"),
                rows("SELECT songId, songTitle, songNum, trackId FROM Songs ORDER BY songId"));
    }

    @Test
    public void offlineHandsNull() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the offline check sees null, so the task is expected to hand the
        // delegate null instead of items.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(load(serve(feed())));
    }

    @Test
    public void emptyUrlEmptyBodyAndNoResultsHandNull() throws Exception {
        // An empty URL, a zero-length body and an object without results all reach the delegate as
        // null, not as an empty array.
        assertNull(load(""));
        assertNull(load(serve("")));
        assertNull(load(serve("{\"items\":[]}")));
    }

    @Test
    public void arrayFeedHandsBothItems() throws Exception {
        // Serves the bare results array without its wrapping object, so the task must also accept
        // a top-level array.
        JSONArray items = load(serve(new JSONObject(feed()).getJSONArray("results").toString()));
        assertEquals(2, items.length());
        assertEquals("Night Bus", items.getJSONObject(1).getString("title"));
    }

    @Test
    public void demolabelItemsGetPlayerKeysAndAreSavedUnderTrackId() throws Exception {
        String body = "{\"results\":[{\"track_id\":\"L9\",\"artist\":\"Kai\",\"title\":\"Kite\",\"released\":\"20240303\","
                + "\"image_url\":\"http://127.0.0.1/l9.jpg\",\"permalink_url\":\"http://127.0.0.1/l9\",\"buy_link\":\"http://127.0.0.1/buy/l9\"}]}";
        // For the demolabel account the task is expected to copy track_id to id, image_url to
        // artwork_url, buy_link to purchase_url and artist to artist_name.
        JSONObject item = run(new RetrieveJsonFeedTask(this, account("demolabel", "Y"), "music", null, 1), serve(body)).getJSONObject(0);
        assertEquals("L9", item.getString("id"));
        assertEquals("L9", item.getString("track_id"));
        assertEquals("http://127.0.0.1/l9.jpg", item.getString("artwork_url"));
        assertEquals("Kai", item.getString("artist_name"));
        assertEquals("http://127.0.0.1/buy/l9", item.getString("purchase_url"));
        // The saved row takes trackId from track_id and artworkURL from image_url.
        assertEquals(List.of("L9|Kai|http://127.0.0.1/l9.jpg"), rows("SELECT trackId, artist, artworkURL FROM Tracks"));
    }

    @Test
    public void demoradioPostsBecomeItemsAreSavedAndPostsWithoutAudioAreLeftOut() throws Exception {
        // Post 7 has audio and an image, post 8 has no audio_file, and post 9 has audio but no
        // image.
        String body = "[{\"id\":7,\"title\":{\"rendered\":\"Show 7\"},\"link\":\"http://127.0.0.1/7\",\"meta\":{\"duration\":\"58:00\",\"audio_file\":\"http://127.0.0.1/7.mp3\"},"
                + "\"better_featured_image\":{\"media_type\":\"image\",\"media_details\":{\"source_url\":\"http://127.0.0.1/7.jpg\"}}},"
                + "{\"id\":8,\"title\":{\"rendered\":\"Show 8\"},\"meta\":{\"duration\":\"1:00\"}},"
                + "{\"id\":9,\"title\":{\"rendered\":\"Show 9\"},\"meta\":{\"audio_file\":\"http://127.0.0.1/9.mp3\"}}]";
        JSONArray items = run(new RetrieveJsonFeedTask(this, account("demoradio", "Y"), "music", null, 1), serve(body));
        // Post 8 has no audio file, so only 2 of the 3 posts become items.
        assertEquals(2, items.length());
        JSONObject show = items.getJSONObject(0);
        // The numeric id comes back as the string 7, and the rendered title, link, duration, audio
        // file and image source move to the player's keys.
        assertEquals("7", show.getString("id"));
        assertEquals("Show 7", show.getString("title"));
        assertEquals("http://127.0.0.1/7", show.getString("permalink_url"));
        assertEquals("58:00", show.getString("song_duration"));
        assertEquals("http://127.0.0.1/7.mp3", show.getString("streaming_url"));
        assertEquals("http://127.0.0.1/7.jpg", show.getString("artwork_url"));
        assertEquals("Show 9", items.getJSONObject(1).getString("title"));
        // A post without a featured image gets the fixed default artwork address.
        assertEquals("https://media.example/images/default-artwork.jpg", items.getJSONObject(1).getString("artwork_url"));
        // Saved posts get trackDate 0 and an empty purchaseUrl.
        assertEquals(List.of("7|Show 7|0|", "9|Show 9|0|"), rows("SELECT trackId, title, trackDate, purchaseUrl FROM Tracks ORDER BY trackId"));
    }
}
