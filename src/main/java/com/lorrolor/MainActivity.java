/*
 * Starts a feed download on creation and, when the task reports back through the delegate
 * callback, shows each returned item's title in a simple list.
 */
package com.lorrolor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorrolor.music.RetrieveJsonFeedTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// Loads the feed whose address the launch hands in and lists its titles
public class MainActivity extends Activity implements RetrieveJsonFeedTask.RetrieveJsonFeedDelegate
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The launch intent's data string serves as the feed address and is null when the intent
        // carries no data.
        new RetrieveJsonFeedTask(this, this, "main", null, 1).execute(getIntent().getDataString());
    }

    @Override
    public void jsonFeedComplete(String key, JSONArray jsonItems, String barTitle) {
        List<String> titles = new ArrayList<String>();
        // A null array yields no rows, so the empty view set below is shown instead.
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            titles.add(jsonItems.optJSONObject(i).optString("title"));
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }
}
