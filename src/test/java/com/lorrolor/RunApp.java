package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Robolectric as the app's host: launches MainActivity on the feed that -Dfeed names and prints what it shows.
// mvn -q test -Dtest=RunApp -Dfeed=http://localhost:8000/feed.json
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    // Launches MainActivity on strFeed and waits for the task to fill its list
    public static MainActivity launch(String strFeed) throws InterruptedException {
        // Without -Dfeed the intent has no data, so the activity hands the task a null URL.
        Intent intent = new Intent(Intent.ACTION_MAIN, strFeed == null ? null : Uri.parse(strFeed));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // This polls at most 800 × 50 ms = 40 s. Idling the main looper lets the task's completion
        // set the adapter. If that never happens it still returns, with no adapter.
        for (int i = 0; list.getAdapter() == null && i < 800; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = launch(System.getProperty("feed"));
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
        View empty = activity.findViewById(R.id.empty);
        // The empty view is visible only when the list has no rows.
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) empty).getText());
        }
    }
}
