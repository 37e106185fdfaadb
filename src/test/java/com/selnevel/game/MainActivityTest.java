package com.selnevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startsWithHeaderNavAndLoadedBanner() {
        App app = new App();
        assertNotNull(app.view("Mochi & Pumba"));
        assertEquals(4, ((Spinner) app.view("language-selector")).getAdapter().getCount());
        assertEquals(5, ((ViewGroup) app.column().getChildAt(3)).getChildCount());
        View slot = app.view("Vùng quảng cáo 320 x 50");
        app.run(2000);
        assertEquals("loaded", slot.getTag());
    }
}
