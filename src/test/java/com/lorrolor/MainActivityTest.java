/*
 * Launches the activity on a locally served two-item feed and checks that the list shows both
 * titles in feed order.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.lorrolor.music.RetrieveJsonFeedTaskTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @After
    public void tearDown() {
        // The server lives in a static field of another test class, so it is stopped here or it
        // would outlive this test.
        RetrieveJsonFeedTaskTest.stopServer();
    }

    @Test
    public void listsEachTitleOfTheLaunchedFeed() throws Exception {
        MainActivity activity = RunApp.launch(RetrieveJsonFeedTaskTest.serve(RetrieveJsonFeedTaskTest.feed()));
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Low Water", list.getItemAtPosition(0));
        assertEquals("Night Bus", list.getItemAtPosition(1));
    }
}
