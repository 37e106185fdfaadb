/*
 * Runs the practice tab's piano and dictation rounds and the ghost race from a fresh or saved
 * profile. The practice tab's first spinner chooses the topic and its first text field the word
 * count; both are stored in the profile. Speech is checked through Robolectric's TextToSpeech
 * shadow, whose onInit the test calls by hand.
 */
package com.selnevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The practice tab's piano and dictation rounds and the ghost race, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PracticeTest {
    static JSONObject stats(App app) { return app.state().optJSONObject("stats"); }

    @Test public void practiceChoicesAreKeptAcrossARestart() {
        App app = new App().click("🎹\nPiano & Decode");
        (app.first(Spinner.class)).setSelection(2);
        app.run(100);
        (app.first(EditText.class)).setText("7");
        app.run(100);
        app.click("🏆Top").back();
        String saved = app.savedProfile();
        // Both choices are saved as strings in the profile.
        assertTrue(saved.contains("\"topic\":\"food\"") && saved.contains("\"count\":\"7\""));
        App again = App.withProfile(saved).click("🎹\nPiano & Decode");
        assertEquals(2, (again.first(Spinner.class)).getSelectedItemPosition());
        assertEquals("7", (again.first(EditText.class)).getText().toString());
    }

    @Test public void pianoRoundRunsOnTheChosenWords() {
        App app = App.withProfile("{\"topic\":\"colors\",\"count\":\"5\"}").click("🎹\nPiano & Decode").click("🎹 Piano");
        assertNotNull(app.view("Piano · Colors"));
        while (!app.state().optBoolean("finished")) app.typeTarget();
        // Five words at 1 coin each take 100 to 105; a practice round gives no stars.
        assertEquals("105 0", app.state().optInt("coins") + " " + app.state().optInt("stars"));
    }

    @Test public void dictationHidesTheWordSpeaksItAndRevealsHints() {
        App app = new App().click("🎹\nPiano & Decode").click("🔐 Decode");
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String word = speech.getLastSpokenText();
        // The target shows one underscore per letter of the spoken word.
        assertEquals(word.replaceAll(".", "_"), app.text("native-target").trim());
        // Two hints reveal the first two letters.
        app.click("dictation-hint").click("dictation-hint");
        assertEquals(word.substring(0, 2), stats(app).optString("target").substring(0, 2));
        // Clearing the last text shows that the replay itself speaks the word again.
        speech.clearLastSpokenText();
        app.click("dictation-replay");
        assertEquals(word, speech.getLastSpokenText());
        app.type(word);
        assertEquals("1/10", stats(app).optString("progress"));
    }

    @Test public void ghostRaceRunsWithTheClockAndIsWonByFinishingFirst() {
        App app = new App().click("👻\nGhost Race");
        // A new profile races a ghost at 20 WPM.
        assertNotNull(app.view("Ghost speed: 👻 20 WPM"));
        app.click("🏁 Race").run(200);
        int time = stats(app).optInt("time");
        // Real time has to pass for the race clock to count down.
        App.sleep(1500);
        app.run(200);
        assertTrue(stats(app).optInt("time") < time);
        while (!app.state().optBoolean("finished")) app.typeTarget();
        // The finished race pays out, taking 100 coins to 130.
        assertEquals(130, app.state().optInt("coins"));
        app.click("🗺 Back to map").click("👻\nGhost Race");
        assertNotNull(app.view("Races won: 🏆 1"));
    }
}
