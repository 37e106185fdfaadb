/*
 * Plays the campaign and round from a fresh start through App, asserting on visible labels and on
 * the state JSON the script hands MainActivity. Each test builds a new App, so each starts from an
 * empty profile unless withProfile supplies one. The 360×740 dp screen keeps the full round
 * layout; one test overrides it with a short screen to reach the compact menu.
 */
package com.selnevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Spinner;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Each job of the campaign and the round, from the app's start as a new user tries it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class GameTest {
    /**
     * optJSONObject gives null when the state holds no stats, so callers use it only while a round
     * exists.
     */
    static JSONObject stats(App app) { return app.state().optJSONObject("stats"); }

    @Test public void startShowsBalanceMapAndNav() {
        App app = new App();
        // The header text of a new profile: 100 coins, 0 of 300 stars.
        assertNotNull(app.view("🧋100  ⭐0/300  ⚡0"));
        assertTrue(app.view("level-1").isEnabled());
        // Only level 1 is open on a new profile.
        assertFalse(app.view("level-2").isEnabled());
        assertNotNull(app.view("🗺 Campaign ⭐ 0/300"));
        assertNotNull(app.view("🥚\nEgg Hatch"));
    }

    @Test public void navSwitchesTabsAndBackReturnsToCampaignThenFinishes() {
        App app = new App().click("👻\nGhost Race");
        assertEquals("multiplayer", app.state().optString("tab"));
        assertNotNull(app.view("Ghost Race"));
        // Back from another tab returns to the campaign first; the second back finishes the
        // activity.
        app.back();
        assertEquals("campaign", app.state().optString("tab"));
        app.back();
        assertTrue(app.activity.isFinishing());
    }

    @Test public void languageSpinnerRelabelsTheAppAndTheWords() {
        App app = new App();
        ((Spinner) app.view("language-selector")).setSelection(1);
        app.run(200);
        assertEquals("vi", app.state().optString("language"));
        assertNotNull(app.view("🎹\nĐàn & Giải Mã"));
        app.click("level-1");
        JSONObject stats = stats(app);
        assertNotNull(app.view("Chiến Dịch · Màn 1"));
        // The translation is a lowercase word distinct from the target, so the target is now the
        // Vietnamese text.
        assertTrue(stats.optString("translation").matches("[a-z]+") && !stats.optString("translation").equals(stats.optString("target")));
    }

    @Test public void campaignRoundIsWonByTypingAndOpensTheNextLevel() {
        App app = new App().click("level-1");
        assertTrue(app.state().optBoolean("playing"));
        while (!app.state().optBoolean("finished")) app.typeTarget();
        assertEquals("modal-results", app.state().optString("modalId"));
        assertNotNull(app.view("⭐⭐⭐"));
        app.click("🗺 Back to map");
        assertFalse(app.state().optBoolean("game"));
        assertTrue(app.view("level-2").isEnabled());
        assertEquals(3, app.state().optInt("stars"));
        // 100 coins, plus 1 for each of level 1's six words, plus 5 per star: 100 + 6 + 15 = 121.
        assertEquals(121, app.state().optInt("coins"));
        assertTrue(app.state().optInt("best") > 0);
    }

    @Test public void bossLevelOffersTheTowerBuffs() {
        // Levels 1 to 9 won, so level 10 is open and can start directly.
        App app = App.withProfile("{\"levels\":{\"1\":1,\"2\":1,\"3\":1,\"4\":1,\"5\":1,\"6\":1,\"7\":1,\"8\":1,\"9\":1}}").click("level-10");
        // Three words are half of this level's words, which is where the tower buff modal opens.
        for (int i = 0; i < 3; i++) app.typeTarget();
        assertEquals("modal-tower-buff", app.state().optString("modalId"));
        app.click("+1 ❤️");
        // The +1 heart buff raises the round's three hearts to four and closes the modal.
        assertEquals("❤️❤️❤️❤️", stats(app).optString("hearts"));
        assertEquals("", app.state().optString("modalId"));
    }

    @Test public void roundControlsPowerUpsSkipViewQuitStopAndMenu() {
        // The 300 ms lets the frame loop draw, so the canvas list has entries.
        App app = new App().click("level-1").run(300);
        assertTrue(app.state().optJSONArray("canvas").length() > 4);
        // The zap clears the current word, which still pays its coin: 100 − 40 + 1 = 61.
        app.click("⚡40🧋");
        assertEquals("1/6", stats(app).optString("progress"));
        assertEquals(61, app.state().optInt("coins"));
        // The shield costs 50, leaving 11 coins.
        app.click("🛡50🧋");
        assertEquals(1, stats(app).optInt("shield"));
        // Freeze costs 30, more than the 11 left, so coins stay at 11.
        app.click("❄️30🧋");
        assertEquals(11, app.state().optInt("coins"));
        app.click("⏭️");
        // Skip costs a heart even with a shield up and moves progress from 1/6 to 2/6.
        assertEquals("❤️❤️ 2/6", stats(app).optString("hearts") + " " + stats(app).optString("progress"));
        app.click("👁");
        assertTrue(stats(app).optBoolean("canvasFullView"));
        app.click("Quit");
        assertFalse(app.state().optBoolean("game"));
        // The stop menu ends the round and lands on the campaign tab.
        app.click("level-1").click("game-stop-menu");
        assertFalse(app.state().optBoolean("game"));
        assertEquals("campaign", app.state().optString("tab"));
    }

    /** On a short screen the round is compact and its controls are in the ⋯ menu. */
    @Test @Config(qualifiers = "w320dp-h470dp") public void compactRoundMenuRunsItsActions() {
        // On this short screen the round's controls are behind ⋯, which opens a popup menu.
        App app = new App().click("level-1").click("⋯");
        // Menu item 3 buys a shield, as the assertion shows; item 0 below leaves the round.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(3, 0);
        app.run(100);
        assertEquals(1, stats(app).optInt("shield"));
        app.click("⋯");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        app.run(100);
        assertFalse(app.state().optBoolean("game"));
    }

    @Test public void leavingPausesAndBackUnwindsOneStepAtATime() {
        App app = new App().click("level-1").run(300);
        int time = stats(app).optInt("time");
        app.controller.pause();
        // A real sleep, so a clock read from wall time would have moved; the timer must not.
        App.sleep(1200);
        app.controller.resume();
        app.run(300);
        assertTrue(app.state().optBoolean("paused"));
        // Time is unchanged because the round paused when the activity did.
        assertEquals(time, stats(app).optInt("time"));
        app.click("▶ Keep playing");
        assertTrue(app.state().optBoolean("playing"));
        // Pausing again shows the pause screen; the first back only dismisses it, the second
        // leaves the round.
        app.controller.pause(); app.controller.resume();
        app.back();
        assertTrue(app.state().optBoolean("playing"));
        app.back();
        assertFalse(app.state().optBoolean("game"));
        // Back closes an open modal before doing anything else.
        app.click("🏆Top").back();
        assertEquals("", app.state().optString("modalId"));
    }

    @Test public void speakerSpeaksTheTargetAndAutoSpeakToggles() {
        App app = new App().click("level-1");
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric's TextToSpeech never initialises by itself, so onInit is called by hand;
        // only then is the queued target spoken.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(stats(app).optString("target"), speech.getLastSpokenText());
        assertEquals("en-US", speech.getCurrentLanguage().toLanguageTag());
        // The speaker key toggles auto speak; its label turns to 🔇.
        app.click("Quit").click("🔊");
        assertNotNull(app.view("🔇"));
    }

    /** The tones themselves go to the audio device, which Robolectric does not record. */
    @Test public void soundKeyCyclesThePackInAndOutOfARound() {
        // 🎹 on the map cycles the pack once before the round; the in-round "🎹 Piano" button and
        // the key after the round move it on. The profile shows piano then blue_switch.
        App app = new App().click("🎹").click("level-1").type("x").click("🎹 Piano");
        assertTrue(app.savedProfile().contains("\"pack\":\"piano\""));
        app.click("🎹");
        assertTrue(app.savedProfile().contains("\"pack\":\"blue_switch\""));
    }

    @Test public void profileIsSavedAndRestoredOnRestart() {
        App app = new App().click("level-1");
        while (!app.state().optBoolean("finished")) app.typeTarget();
        app.click("🗺 Back to map").click("🔊").click("🎹");
        ((Spinner) app.view("language-selector")).setSelection(1);
        app.run(200);
        String saved = app.savedProfile();
        // The first activity is torn down fully before the second is built over its saved profile.
        app.controller.pause().stop().destroy();
        App again = App.withProfile(saved);
        // The restored header shows the 121 coins and 3 stars won above.
        assertNotNull(again.view("🧋121  ⭐3/300  ⚡" + app.state().optInt("best")));
        assertTrue(again.view("level-2").isEnabled());
        assertEquals(1, ((Spinner) again.view("language-selector")).getSelectedItemPosition());
        assertNotNull(again.view("🔇"));
        // One 🎹 press from the starting pack gives cat_meow.
        assertTrue(saved.contains("\"pack\":\"cat_meow\""));
    }

    @Test public void privacyButtonOpensThePrivacyOptions() {
        App app = new App();
        // The banner is found by its content description before the privacy options hide it.
        View banner = app.view("Banner quảng cáo");
        app.view("🔒 Privacy").performClick();
        assertEquals(View.GONE, banner.getVisibility());
        app.run(200);
        // After 200 ms of looper time the banner shows again.
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
