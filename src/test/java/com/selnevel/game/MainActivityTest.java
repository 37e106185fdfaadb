/*
 * Checks the activity's frame at the default screen size and the native renderer on its own. One
 * test checks the header, the four languages, the five nav items and the ad slot's tag after two
 * seconds of looper time. The other takes the activity's renderer by reflection and renders a
 * small JSON tree directly.
 */
package com.selnevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startsWithHeaderNavAndLoadedBanner() {
        App app = new App();
        assertNotNull(app.view("Mochi & Pumba"));
        assertEquals(4, ((Spinner) app.view("language-selector")).getAdapter().getCount());
        // Child 3 of the frame column is the nav bar.
        assertEquals(5, ((ViewGroup) app.column().getChildAt(3)).getChildCount());
        // The ad slot is found by its content description; it carries the "loaded" tag after two
        // seconds.
        View slot = app.view("Vùng quảng cáo 320 x 50");
        app.run(2000);
        assertEquals("loaded", slot.getTag());
    }

    @Test public void rendersBareOptionsAndAPlainBorder() throws Exception {
        App app = new App();
        NativeRenderer renderer = ReflectionHelpers.getField(app.activity, "renderer");
        // org.json accepts the unquoted keys and single-quoted strings in this tree.
        ViewGroup box = (ViewGroup) renderer.render(new JSONObject("{tag:'div',class:'border border-[#5C2C16]',children:[{tag:'select',children:[{tag:'option',text:'a'},{tag:'option',text:'b'}]}]}"));
        assertEquals(2, ((Spinner) box.getChildAt(0)).getAdapter().getCount());
        // The border class gives the box padding equal to a 1 dp border.
        assertEquals(renderer.skin.dp(1), box.getPaddingLeft());
    }
}
