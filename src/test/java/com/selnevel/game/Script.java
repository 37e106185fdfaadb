/*
 * Loads native-game.js into a Rhino scope, without Android, with the saved profile set as a global
 * first. Three helpers are added on top. S returns the parsed snapshot. T calls tick with a given
 * time. typeWord submits a word followed by a space. Each constructor and js call enters and exits
 * its own Rhino Context, while the scope object keeps the script's state between calls. Tests can
 * therefore set the clock and read or change globals directly.
 */
package com.selnevel.game;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * native-game.js loaded in Rhino as MainActivity loads it, without Android, so that a test can set
 * the clock through tick. S(page) is the snapshot, T(now) a tick, both parsed.
 */
final class Script {
    private final Scriptable scope;

    Script(String profile) {
        Context rhino = Context.enter();
        try {
            // Level −1 makes Rhino interpret the script rather than compile it to classes.
            rhino.setOptimizationLevel(-1); rhino.setLanguageVersion(Context.VERSION_ECMASCRIPT);
            scope = rhino.initStandardObjects();
            // Set before the script runs, so the script sees the profile as soon as it loads.
            ScriptableObject.putProperty(scope, "__mochiSavedProfile", profile);
            rhino.evaluateString(scope, new String(Files.readAllBytes(Paths.get("src/main/assets/native-game.js")), "UTF-8"), "native-game.js", 1, null);
            // T always passes 360 and 168 to tick with the chosen time.
            rhino.evaluateString(scope, "function S(page) { return JSON.parse(NativeGame.snapshot(!!page)); }"
                    + "function T(now) { return JSON.parse(NativeGame.tick(now, 360, 168)); }"
                    + "function typeWord(word) { NativeGame.action('input', word + ' '); }", "helpers", 1, null);
        } catch (java.io.IOException error) {
            // An unreadable script file fails the test at construction.
            throw new AssertionError(error);
        } finally { Context.exit(); }
    }

    /**
     * Starts over an empty saved profile.
     */
    Script() { this(""); }

    /** Runs code in the script's global scope and gives its value as a string. */
    String js(String code) {
        Context rhino = Context.enter();
        try {
            rhino.setOptimizationLevel(-1); rhino.setLanguageVersion(Context.VERSION_ECMASCRIPT);
            // Context.toString turns the result into a JavaScript string: whole numbers come back
            // without decimals, so 48 reads "48".
            return Context.toString(rhino.evaluateString(scope, code, "test", 1, null));
        } finally { Context.exit(); }
    }

    /**
     * Truncates toward zero, so "4.9" gives 4.
     */
    int number(String code) { return (int) Double.parseDouble(js(code)); }
}
