/*
 * Drives MainActivity under Robolectric the way a user would, and reads back what the script last
 * produced. The constructor builds and resumes the activity. Each action (click, type, back) ends
 * by advancing the main looper, so posted work has run before the next assertion. Views are found
 * by walking the visible view tree for an exact text or content-description match. state() reads
 * the activity's private snapshot field by reflection. withProfile writes the saved profile before
 * the activity is built.
 */
package com.selnevel.game;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The app started through MainActivity as Android starts it, with the taps a user makes. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views exist before the first lookup.
     */
    App() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); }

    /** Starts the app over a saved profile, as after an earlier run. */
    static App withProfile(String profile) {
        // commit() writes synchronously, so the profile is stored before the constructor builds
        // the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("game", Context.MODE_PRIVATE).edit().putString("profile", profile).commit();
        return new App();
    }

    /**
     * Gives an empty string when nothing has been saved under the profile key.
     */
    String savedProfile() { return activity.getSharedPreferences("game", Context.MODE_PRIVATE).getString("profile", ""); }

    /** The view showing exactly this text or content description, or null. */
    View view(String text) { return view(activity.getWindow().getDecorView(), text); }

    private static View view(View view, String text) {
        // A hidden view ends the search for its whole subtree, so text inside a gone container is
        // never found.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (text.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // Depth-first in child order: when several views carry the same text, the one met first
        // wins.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = view(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The app frame's column: ad slot, header, content, nav. */
    ViewGroup column() { return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0); }

    /** The first view of this type in the content area. */
    <T extends View> T first(Class<T> type) { return first(column().getChildAt(2), type); }

    /**
     * Pre-order search that also tests the starting view itself.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The assertion makes a missing view fail with its text rather than a NullPointerException on
     * performClick.
     */
    App click(String text) { View found = view(text); assertNotNull("no view " + text, found); found.performClick(); return run(100); }

    /**
     * Casts the found view to TextView, so the description must belong to a text view that is
     * visible.
     */
    String text(String description) { return ((TextView) view(description)).getText().toString(); }

    /** Runs the looper's clock, and lets a little real time pass for the frame loop's clock. */
    App run(long millis) {
        // Advances in 50 ms steps, each after a 2 ms real sleep. run(100) makes two steps, 100 ms
        // of looper time and about 4 ms of real time. run(120) makes three steps, 150 ms, because
        // the loop checks before each step.
        for (long spent = 0; spent < millis; spent += 50) { sleep(2); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
        return this;
    }

    /**
     * An interruption becomes an AssertionError so the test fails instead of going on with less
     * time elapsed.
     */
    static void sleep(long millis) { try { Thread.sleep(millis); } catch (InterruptedException error) { throw new AssertionError(error); } }

    /** The last state the script gave MainActivity. */
    JSONObject state() { return ReflectionHelpers.getField(activity, "snapshot"); }

    /** Types into the round's field as a keyboard would, then a space. */
    App type(String word) {
        // The field is found by its content description, so it must be visible while a round is
        // shown.
        TextView field = (TextView) view("native-typing-input");
        // Sets every prefix in turn, as keystrokes would: "cat" gives "c", "ca", "cat", then "cat
        // " on the next line.
        for (int i = 1; i <= word.length(); i++) field.setText(word.substring(0, i));
        field.setText(word + " ");
        return run(100);
    }

    /** Types the current target word. */
    App typeTarget() { return type(state().optJSONObject("stats").optString("target")); }

    /**
     * Back is followed by the same 100 ms of looper time as a click.
     */
    void back() { activity.onBackPressed(); run(100); }
}
