/*
 * Loads a JSON list of music items from a URL on a background thread, reshapes each item for
 * certain configured accounts, stores items and their songs in a local SQLite database when saving
 * is enabled, and hands the resulting array to a delegate. A constructor fixes the key, any
 * earlier pages, the page number and an optional item cap, and execute is then called with the
 * feed URL as its first argument. doInBackground downloads and parses the body, appends the new
 * items to the earlier array when the page is above one, and writes rows when saving is switched
 * on by a resource or a preference. onPostExecute passes the array, or null on any failure, to the
 * delegate along with the key.
 */
package com.lorrolor.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrolor.Connectivity;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RetrieveJsonFeedTask extends AsyncTask<String, Void, JSONArray>
{
    private Context activity;
    private RetrieveJsonFeedDelegate delegate;
    private String strKey;
    private String sTitle;
    /**
     * Items from earlier pages; new items are appended to this same array when iPage is above 1.
     */
    private JSONArray aCurrent = null;
    private int iPage;
    /**
     * Zero means no cap on how many items of a page are processed.
     */
    private int maxItems = 0;
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int timeoutSeconds = 30;
    /**
     * Stored unchanged in the audioSource column of every Tracks row written.
     */
    private String audioSource = "6";

    /**
     * Called once on the UI thread with the constructor's key; jsonItems is null when there was no
     * network, no URL, an unusable body or an exception.
     */
    public interface RetrieveJsonFeedDelegate {
        void jsonFeedComplete(String key, JSONArray jsonItems, String barTitle);
    }

    /**
     * Leaves maxItems at 0, so every item of the page is processed.
     */
    public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate delegate, Context activity, String thisKey, JSONArray feedItems, int page)
    {
        this.delegate = delegate;
        this.activity = activity;
        this.iPage = page;
        this.aCurrent = feedItems;
        this.strKey = thisKey;
    }

    // Used for Lists where the maximum of items need to be known
    public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate delegate, Context activity, String thisKey, JSONArray feedItems, int page, int maxitems)
    {
        this.delegate = delegate;
        this.activity = activity;
        this.iPage = page;
        this.aCurrent = feedItems;
        this.strKey = thisKey;
        this.maxItems = maxitems;
    }

    @Override
    protected JSONArray doInBackground(String... params) {

        // Checked before anything else, so with no network nothing is read or written and the
        // delegate receives null.
        if (!Connectivity.isNetworkOnline(activity)){
            Log.i(getClass().getSimpleName(), "No Connection");
            return null;
        }

        // Only the first argument passed to execute is read.
        String strURL = params[0];

        // Saved Functionality
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A preference value of "Y" enables saving or search in addition to the app resources; a
        // missing preference reads as empty, which leaves the decision to the resource flags.
        String strAllowSaved = sharedPrefs.getString("OWNER_ALLOW_SAVED", "");
        String strAllowSearch = sharedPrefs.getString("OWNER_ALLOW_SEARCH", "");

        if(strURL != null && !strURL.equalsIgnoreCase("")) {
            Log.i(getClass().getSimpleName(), "Load JSON Feed URL: " + strURL);
            InputStream inputStream = null;
            JSONArray jsonItems = null;
            String responseString = null;
            // Make Call to the server
            SQLiteDatabase db = null;
            try {

                URLConnection conn = new URL(strURL).openConnection();
                // 30 seconds converts to 30000 ms; the same limit applies to connecting and to
                // waiting on reads.
                conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                inputStream = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder responseBuilder = new StringBuilder();
                // readLine strips the line breaks, so the lines are joined directly, which the
                // JSON parsing does not need.
                while ((line = rd.readLine()) != null) {
                    responseBuilder.append(line);
                }
                rd.close();
                inputStream.close();
                responseString = responseBuilder.toString();

                // An empty body ends the load with null before any parsing.
                if(!responseString.equalsIgnoreCase("")) {
                    String newString = Http.formatJSON(responseString);
                    // The body is read as whatever JSON value it is: a top-level array is the
                    // list itself, an object must hold a "results" array.
                    Object jsonObj = new JSONTokener(newString).nextValue();
                    if (jsonObj instanceof JSONArray) {
                        jsonItems = (JSONArray) jsonObj;
                    } else if (jsonObj instanceof JSONObject) {
                        if(((JSONObject) jsonObj).has("results")) {
                            jsonItems = ((JSONObject) jsonObj).getJSONArray("results");
                        }else{
                            return null;
                        }
                    } else {
                        return null;
                    }
                }else {
                    return null;
                }

                // If Load More than add to list
                JSONArray jsonResult = new JSONArray();
                // From page 2 on, new items are put into the caller's own aCurrent array rather
                // than a copy, so it grows in place; for example, 20 earlier items plus a page of
                // 20 give that same array holding 40. On page 1, or with no earlier array, a fresh
                // array is used.
                if (aCurrent != null && iPage > 1) {
                    jsonResult = aCurrent;
                }

                // If Saved was activated, setup read/write
                if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || activity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y") || strAllowSaved.equalsIgnoreCase("Y") || strAllowSearch.equalsIgnoreCase("Y")) {

                    // Opened when saving or search is on from either source, which covers every
                    // case of the saving condition below, so db is non-null wherever rows are
                    // written. The tables are created only if absent, so repeating this on every
                    // load is harmless.
                    db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), SQLiteDatabase.OPEN_READWRITE, null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");

                }

                for (int i = 0; i < jsonItems.length(); i++) {

                    // With a cap of 10, only indexes 0 to 9 are handled. The cap counts this
                    // page's raw items, including any later dropped as null, and ignores items
                    // carried over from earlier pages.
                    if (maxItems != 0) {
                        if (maxItems <= i)
                            break;
                    }

                    // Every element must be a JSON object; any other value throws, and the whole
                    // load then ends with null.
                    JSONObject jsonCurrent = jsonItems.getJSONObject(i);

                    // Some accounts deliver items that need reshaping into the expected format
                    if(activity.getResources().getString(R.string.username).equalsIgnoreCase("demolabel")) {
                        // This reshaping edits the item in place and returns the same object, so
                        // the parsed array also holds the added keys.
                        jsonCurrent = formatJson_contraband(jsonCurrent);
                    }else if(activity.getResources().getString(R.string.username).equalsIgnoreCase("demoradio")) {
                        // Passes the raw item, not jsonCurrent; the result may be null, and a null
                        // item is neither saved nor listed.
                        jsonCurrent = formatJson_dougstewartshow(jsonItems.getJSONObject(i));
                    }


                    // If Saved functionality is used
                    if (jsonCurrent != null && (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || strAllowSaved.equalsIgnoreCase("Y"))) {

                        // With saving on, every item needs the keys id and artwork_url; "released"
                        // (a numeric string), artist, title, permalink_url and buy_link, which the
                        // post reshaping may not give, are stored as 0 or empty when missing.
                        long iReleased = Long.parseLong(jsonCurrent.optString("released", "0"));

                        // Decides whether song rows are written below, and is stored with the
                        // track so albums can be told apart from single tracks.
                        int trackType = 0;
                        if (jsonCurrent.has("tracks")) {
                            trackType = 1; // Has tracks, is Album
                        }

                        // INSERT OR REPLACE keys on trackId, so reloading an item overwrites its
                        // row instead of adding a second one; streamUrl is always stored empty.
                        String strSQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, '');";
                        Object[] trackArgs = new Object[] {
                                jsonCurrent.getString("id"),
                                audioSource,
                                jsonCurrent.optString("artist"),
                                jsonCurrent.optString("title"),
                                jsonCurrent.getString("artwork_url"),
                                jsonCurrent.optString("permalink_url"),
                                iReleased,
                                jsonCurrent.optString("buy_link"),
                                trackType
                        };
                        Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                        // The values are bound as arguments, so feed text is never spliced into
                        // the SQL string.
                        db.execSQL(strSQL, trackArgs);

                        if (trackType == 1) {

                            JSONArray aSongs = jsonCurrent.getJSONArray("tracks");

                            for (int k = 0; k < aSongs.length(); k++) {

                                // Each entry must be an object holding song_id and title; a
                                // non-object entry or a missing key raises an exception that ends
                                // the whole load with null.
                                JSONObject oSong = aSongs.optJSONObject(k);

                                String songId = oSong.getString("song_id");
                                String songTitle = oSong.getString("title");
                                // For example, the third entry of tracks is stored as song number
                                // 3.
                                int songNum = k + 1; // Incrementing we need 1 based
                                String trackId = jsonCurrent.getString("id");

                                strSQL = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId)  VALUES(?, ?, ?, ?);";
                                Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                                // songId is the primary key, so a song id that appears under two
                                // albums keeps only the album written last.
                                db.execSQL(strSQL, new Object[] { songId, songTitle, songNum, trackId });

                            }
                        }
                    }
                    // Items reshaped to null are skipped, so the result can be shorter than the
                    // feed.
                    if(jsonCurrent != null)
                        jsonResult.put(jsonCurrent);
                }
                // Returned from within the try, so the finally block still closes the database and
                // the stream.
                return jsonResult;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException e){
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            } finally {
                // Runs on every path, whether the load succeeded or failed.
                if (db != null) db.close();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        // no logging
                    }
                }
            }
            // Reached only after an exception: the failure hands null to the delegate rather than
            // an unformatted page.
            return null;
        }else {
            Log.i(getClass().getSimpleName(), "No JSON Feed URL");
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONArray music) {
        // Runs on the UI thread after doInBackground finishes; with no delegate the result is
        // simply dropped.
        if(delegate != null)
            delegate.jsonFeedComplete(strKey, music, sTitle);
    }

    // Copies the feed's own keys to the keys the player expects
    private JSONObject formatJson_contraband(JSONObject jsonCurrent) {
        // New keys are added beside the originals and only for keys that are present; for example,
        // image_url yields artwork_url, which saving requires. Any exception is logged and the
        // object is returned with whatever changes were already made.
        try {
            // Change Track Key to ID
            if(jsonCurrent.has("track_id")) {
                jsonCurrent.put("id", jsonCurrent.getString("track_id"));
            }

            if(jsonCurrent.has("artist")) {
                jsonCurrent.put("artist_name", jsonCurrent.getString("artist"));
            }

            if(jsonCurrent.has("image_url")) {
                jsonCurrent.put("artwork_url", jsonCurrent.getString("image_url"));
            }

            if(jsonCurrent.has("buy_link")) {
                jsonCurrent.put("purchase_url", jsonCurrent.getString("buy_link"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        return jsonCurrent;
    }

    // Builds an item in the expected format from a post entry; returns null when it has no id or no audio file
    private JSONObject formatJson_dougstewartshow(JSONObject jsonCurrent) {
        // A new object is built and the source post is left untouched, so only the keys copied
        // below reach the list and the database.
        JSONObject jsonReturn = new JSONObject();
        try {

            // Just making sure there is a track key
            if(jsonCurrent.has("id")) {

                jsonReturn.put("id",jsonCurrent.getString("id"));

                // title must be an object holding a rendered value; a plain string title is not
                // copied.
                if (jsonCurrent.optJSONObject("title") != null && jsonCurrent.getJSONObject("title").has("rendered")) {
                    jsonReturn.put("title", jsonCurrent.getJSONObject("title").getString("rendered"));
                }

                if(jsonCurrent.has("link")) {
                    jsonReturn.put("permalink_url", jsonCurrent.getString("link"));
                }

                // The duration is optional, whereas the audio file below is required for the item
                // to be kept.
                if(jsonCurrent.optJSONObject("meta") != null && jsonCurrent.getJSONObject("meta").has("duration")) {
                    jsonReturn.put("song_duration", jsonCurrent.getJSONObject("meta").getString("duration"));
                }
                if(jsonCurrent.optJSONObject("meta") != null && jsonCurrent.getJSONObject("meta").has("audio_file")) {
                    jsonReturn.put("streaming_url", jsonCurrent.getJSONObject("meta").getString("audio_file"));
                }else{
                    return null;
                }
                // Fallback artwork, used unless the featured image has media type image and a
                // non-empty source URL.
                String strDefaultArtwork = "https://media.example/images/default-artwork.jpg";
                if(jsonCurrent.optJSONObject("better_featured_image")!= null &&
                        jsonCurrent.optJSONObject("better_featured_image").has("media_type") &&
                        jsonCurrent.optJSONObject("better_featured_image").getString("media_type").equalsIgnoreCase("image") &&
                        jsonCurrent.optJSONObject("better_featured_image").optJSONObject("media_details") != null &&
                        jsonCurrent.optJSONObject("better_featured_image").optJSONObject("media_details").has("source_url") &&
                        !jsonCurrent.optJSONObject("better_featured_image").optJSONObject("media_details").getString("source_url").equalsIgnoreCase("") ) {
                    strDefaultArtwork = jsonCurrent.optJSONObject("better_featured_image").optJSONObject("media_details").getString("source_url");
                }

                if(jsonCurrent.has("artist")) {
                    jsonReturn.put("artist", jsonCurrent.getString("artist"));
                }

                // Every kept item gets artwork_url, which the saving insert reads with getString.
                jsonReturn.put("artwork_url", strDefaultArtwork);

            }else{
                // Skip we don't have track
                return null;
            }

        } catch (JSONException e) {
            // An exception after id has been put returns the partly built object, not null, so the
            // item is still listed.
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        return jsonReturn;
    }
}
