/*
 * Opens the header's leaderboard, trophy and daily modals from a fresh app, or from a saved
 * profile, and checks their contents and buttons.
 */
package com.selnevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The header's leaderboard, trophy and daily modals, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ModalTest {
    @Test public void leaderboardListsTheBestRunsAndCloses() {
        App app = new App().click("🏆Top");
        // A new profile has no runs to list.
        assertNotNull(app.view("No runs yet"));
        app.click("Close");
        assertEquals("", app.state().optString("modalId"));
        app.click("level-1");
        while (!app.state().optBoolean("finished")) app.typeTarget();
        app.click("🗺 Back to map").click("🏆Top");
        // A finished campaign round is listed with its WPM and three stars.
        assertNotNull(app.view("1. Campaign · " + app.state().optInt("best") + " WPM · ⭐⭐⭐"));
        app.back();
        // Back closes the leaderboard, so its close button is gone.
        assertNull(app.view("modal-close"));
    }

    @Test public void trophiesShowWhatTheProfileHasEarned() {
        // A profile with one pet and one race won unlocks those trophies but not the first-win
        // one.
        App app = App.withProfile("{\"pets\":[\"cat\"],\"races\":1}").click("🏅");
        assertNotNull(app.view("🏅 A pet hatched"));
        assertNotNull(app.view("🏅 A race won"));
        assertNotNull(app.view("🔒 First win"));
    }

    @Test public void dailyGiftAndWheelEachOnceADay() {
        // A last claim yesterday with a streak of 3 makes today's gift available and continues the
        // streak.
        long yesterday = LocalDate.now().toEpochDay() - 1;
        App app = App.withProfile("{\"dailyDay\":" + yesterday + ",\"streak\":3}").run(300).click("🎡");
        // The gift is 20 coins per streak day: day 4 pays 80, so 100 + 80 = 180.
        app.click("🎁 Claim (80 🧋)");
        assertEquals(180, app.state().optInt("coins"));
        assertFalse(app.view("daily-gift").isEnabled());
        app.click("🎡 Spin");
        // After spinning, both the gift and the spin button are disabled until another day.
        assertFalse(app.view("daily-spin").isEnabled());
        // Whatever the wheel paid is the coins above 180.
        assertNotNull(app.view("Prize: " + (app.state().optInt("coins") - 180) + " 🧋"));
    }
}
