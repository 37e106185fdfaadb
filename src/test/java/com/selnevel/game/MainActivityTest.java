package com.selnevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static View find(MainActivity activity, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, flags);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The app frame's column: ad slot, header, content, nav. */
    static ViewGroup column(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static void run(long millis) throws InterruptedException {
        for (long spent = 0; spent < millis; spent += 50) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
    }

    @Test public void startsWithHeaderNavAndLoadedBanner() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(activity, "Mochi & Pumba", View.FIND_VIEWS_WITH_TEXT));
        assertEquals(4, ((Spinner) find(activity, "language-selector", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)).getAdapter().getCount());
        assertEquals(5, ((ViewGroup) column(activity).getChildAt(3)).getChildCount());
        View slot = find(activity, "Vùng quảng cáo 320 x 50", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        run(2000);
        assertEquals("loaded", slot.getTag());
    }
}
