/*
 * Runs a JavaScript game engine under Rhino and shows its state with native Android views. Button,
 * spinner and text input handlers turn user actions into script calls through dispatch, call or
 * evaluate. The script answers with JSON snapshots from snapshot or tick. consume applies their
 * events: saving, speech, privacy options and tones. update and reload apply them to the views. A
 * main-thread runnable ticks about 30 times a second, and layoutNative re-fits the layout from the
 * last snapshot on every tick and layout pass. initRules must run before any script call, and
 * restoreReferenceHeader must follow the first reload because it moves views made in onCreate.
 */
package com.selnevel.game;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class MainActivity extends Activity {
    /**
     * Frame period in whole milliseconds: 1000 / 30 is 33 after integer division, so the loop aims
     * at about 30 ticks per second.
     */
    private static final long GAME_FRAME_INTERVAL_MS = 1000L / 30L;

    /**
     * Bound to the main looper, so the frame loop and every view change it makes run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout column, header, nav, body;
    private FrameLayout content;
    private TextView balance, stats, target, hint, words, progress, compactStatus;
    private EditText typing;
    private Spinner language;
    private Button autoSpeak, headerMenu;
    /**
     * Header buttons made by restoreReferenceHeader; layoutReferenceUI hides them all in compact
     * mode.
     */
    private final List<View> headerUtilities = new ArrayList<>();
    /**
     * Draws the canvas command list of the active game; reload sets it to null whenever it
     * rebuilds the content area.
     */
    private Arcade canvas;
    /**
     * scope is the Rhino top-level scope holding the loaded script; nativeGame is its NativeGame
     * object and stays null if loading failed.
     */
    private Scriptable scope, nativeGame;
    private TextToSpeech tts;
    /**
     * Cleared in onPause and onDestroy so the frame runnable stops rescheduling itself.
     */
    private boolean active = true;
    /**
     * Set only by the insets listener on API 30 and later; on older systems it stays false, so
     * compact mode there depends on height alone.
     */
    private boolean keyboardVisible;
    private FrameLayout appFrame;
    private BannerAds ads;
    private NativeSkin skin;
    private NativeRenderer renderer;
    /**
     * pendingSpeech keeps a speech request until TTS is ready; screenKey ("game:tab:language")
     * decides when reload rebuilds content; modalKey ("modalId:paused") lets the frame loop detect
     * modal changes; lastError is shown once in the balance label.
     */
    private String pendingSpeech = "", screenKey = "", modalKey = "", lastError = "";
    /**
     * Last applied state; starts empty so every optX read returns its default before the first
     * snapshot arrives.
     */
    private JSONObject snapshot = new JSONObject();
    /**
     * updating is true while update writes the input field, so the text watcher ignores that echo;
     * speechReady is set by the TTS init callback.
     */
    private boolean updating, speechReady;
    private Button claimButton;
    /**
     * One worker thread, so tones are built and played one after another instead of overlapping.
     */
    private final ExecutorService audio = Executors.newSingleThreadExecutor();
    /**
     * Generation counter read on the audio thread; incrementing it drops every tone queued or
     * built under an older value.
     */
    private volatile long audioGeneration;
    /**
     * Counts frame runs so ticks can be thinned to every fourth run when no round is playing.
     */
    private int frames;

    /**
     * Builds the view tree first, then ads, the first snapshot and the frame loop. The header is
     * rebuilt last because restoreReferenceHeader reuses the balance, language, speaker and menu
     * views created here.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Engine start-up is asynchronous; a speak event that arrives earlier is parked in
        // pendingSpeech and replayed here once the engine reports success.
        tts = new TextToSpeech(this, status -> {
            speechReady = status == TextToSpeech.SUCCESS;
            if (speechReady && !pendingSpeech.isEmpty()) speak(pendingSpeech);
        });
        // Must precede reload, tr and the renderer's callbacks, which all call into the script
        // scope created here.
        initRules();
        skin = new NativeSkin(this);
        // With refresh set, the renderer's action goes through dispatch, which reloads; without it
        // the action and save run with no reload, and the next frame tick shows the change.
        renderer = new NativeRenderer(this, skin, (type, value, refresh) -> {
            if (refresh) { dispatch(type, value); return; }
            // JSONObject.quote yields a double-quoted, escaped literal, so each value reaches the
            // script as one string argument whatever characters it holds.
            evaluate("NativeGame.action(" + JSONObject.quote(type) + "," + JSONObject.quote(value) + ");MochiMobile.save()");
        }, this::tr);

        // Main vertical shell; its 6dp side padding is cleared again by the insets listener and by
        // restoreReferenceHeader.
        column = vertical();
        column.setPadding(dp(6), 0, dp(6), 0);
        column.setBackgroundColor(color("#0F291E"));
        // Fixed 50dp strip at the top for the banner; showModal uses the same 50dp as its top
        // margin so overlays start below it.
        FrameLayout adBanner = new FrameLayout(this);
        adBanner.setBackgroundColor(color("#0F291E"));
        column.addView(adBanner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        header = vertical(); column.addView(header);
        LinearLayout top = horizontal(); header.addView(top);
        balance = label("", 13); top.addView(balance, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Each entry pairs a label with a script expression run through call;
        // header.removeAllViews in restoreReferenceHeader later drops these buttons.
        String[][] utility = {{"🏆",    "openLeaderboardModal()"},
                {"🏅",   "openTrophyModal()"}, {"🎡", "openDailyAndWheelModal()"},
                {"🎹",    "cycleSwitchSoundPack()"}};
        for (String[] item : utility) top.addView(button(item[0], () -> call(item[1])));
        LinearLayout second = horizontal(); header.addView(second);
        language = new Spinner(this);
        language.setContentDescription("language-selector");
        // The four entries map by position to the codes en, vi, bilingual and nodiac in the
        // selection listener.
        language.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"🇬🇧 English", "🇻🇳 Tiếng Việt", "🔄 VN / EN", "⚡ Tieng Viet"}));
        // Recolours the selected item after every layout pass, since the stock dropdown item
        // layout draws its text in the default colour.
        language.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            View selected = language.getSelectedView();
            if (selected instanceof TextView) ((TextView) selected).setTextColor(color("#FFD166"));
        });
        second.addView(language, new LinearLayout.LayoutParams(0, dp(38), 1));
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // Position to language code; for example position 2 gives "bilingual".
                String value = new String[]{"en", "vi", "bilingual", "nodiac"}[i];
                // update calls setSelection to mirror the script's language, which fires this
                // listener; the comparison keeps that echo from dispatching again and reloading in
                // a loop.
                if (!value.equals(snapshot.optString("language", "en"))) dispatch("language", value);
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // Its glyph is switched between 🔊 and 🔇 from the autoSpeak flag of each snapshot.
        second.addView(autoSpeak = button("🔊", () -> call("toggleAutoSpeak()")));
        second.addView(button("🔊", () -> call("speakCurrentTargetWord(false)")));
        // Overflow menu that stands in for hidden controls; layout code shows it only in compact
        // mode.
        headerMenu = button("⋯", this::showGameMenu);
        headerMenu.setVisibility(View.GONE);
        second.addView(headerMenu);
        compactStatus = label("", 11);
        compactStatus.setVisibility(View.GONE);
        header.addView(compactStatus);

        // Holds either the game body or a scrolling page; weight 1 gives it all height left over
        // by the header and nav.
        content = new FrameLayout(this);
        column.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        nav = horizontal(); column.addView(nav);
        // From API 30 the window draws behind the system bars, and the insets listener below pads
        // appFrame by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        appFrame = new FrameLayout(this);
        appFrame.setBackgroundColor(color("#0F291E"));
        FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        appFrame.addView(column, centered);
        setContentView(appFrame);
        // layoutNative runs after every global layout pass of the column, in addition to each
        // frame tick.
        column.getViewTreeObserver().addOnGlobalLayoutListener(this::layoutNative);
        column.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                android.graphics.Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // Keyboard counts as open only when the IME inset beats the bar inset by more than
                // 80dp; for example bars 48px and IME 900px on a density-2 screen (160px
                // threshold) gives true.
                keyboardVisible = ime.bottom > bars.bottom + dp(80);
                // Bottom padding takes the larger of bar and IME insets, so with the keyboard up
                // the whole app is pushed above it.
                appFrame.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, ime.bottom));
            } else {
                // Before API 30 only the legacy top and bottom system insets are applied and
                // keyboardVisible is not touched.
                appFrame.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                        insets.getSystemWindowInsetBottom());
            }
            // Clears column padding so insets are applied once, on appFrame, and not again inside
            // the column.
            column.setPadding(0, 0, 0, 0);
            return insets;
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The ad helper reports whether privacy options are required; that value is pasted into
        // the script call as text.
        ads = new BannerAds(this, adBanner, required ->
                evaluate("MochiMobile.setPrivacyOptionsRequired(" + required + ")"));
        ads.start();
        // reload builds the first screen from a full snapshot, then the posted frame starts the
        // tick loop on the next main-thread pass.
        reload();
        handler.post(frame);
        // This rebuilds the header by moving the balance, language, auto-speak and menu views
        // created above into the new layout.
        restoreReferenceHeader();
        // On API 33 and later back is routed through the dispatcher; older releases reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }

    /**
     * Loads the rules script once into a new Rhino scope, with the stored profile available as a
     * global during loading.
     */
    private void initRules() {
        Context rhino = Context.enter();
        try {
            // Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which
            // Android cannot load; every entry point below sets the same options.
            rhino.setOptimizationLevel(-1); rhino.setLanguageVersion(Context.VERSION_ECMASCRIPT);
            scope = rhino.initStandardObjects();
            // Profile JSON text from the "game" preferences, or an empty string on first run; it
            // is set as a global before evaluation so the script can read it while loading.
            String saved = getSharedPreferences("game", MODE_PRIVATE).getString("profile", "");
            ScriptableObject.putProperty(scope, "__mochiSavedProfile", saved);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = getAssets().open("native-game.js")) {
                byte[] buffer = new byte[8192];
                // Copies the asset in 8 KB chunks until read returns -1 at end of stream.
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            }
            String source = output.toString(StandardCharsets.UTF_8.name());
            rhino.evaluateString(scope, source, "native-game.js", 1, null);
            // If evaluation threw, nativeGame stays null. Every later invoke then fails inside its
            // own try and returns "{}", and the error text reaches the balance label through
            // lastError.
            nativeGame = (Scriptable) ScriptableObject.getProperty(scope, "NativeGame");
        } catch (Exception error) {
            lastError = error.toString();
            Log.e("MochiNative", "Rules initialization failed", error);
        } finally {
            // Pairs with Context.enter so the Rhino context bound to this thread is released even
            // when loading throws.
            Context.exit();
        }
    }

    /**
     * Runs a script snippet in the shared scope and returns its result as text, or "{}" after
     * logging and recording the error.
     */
    private String evaluate(String source) {
        Context rhino = Context.enter();
        try {
            rhino.setOptimizationLevel(-1); rhino.setLanguageVersion(Context.VERSION_ECMASCRIPT);
            return Context.toString(rhino.evaluateString(scope, source, "native-host", 1, null));
        } catch (Exception error) {
            lastError = error.toString();
            Log.e("MochiNative", "Rules action failed", error);
            return "{}";
        } finally { Context.exit(); }
    }

    /**
     * Any text that does not parse as an object, such as "undefined" or an error string, becomes
     * an empty object, so callers read defaults.
     */
    private JSONObject json(String value) {
        try { return new JSONObject(value); } catch (Exception error) { return new JSONObject(); }
    }

    /**
     * Looks up the named function on NativeGame and calls it with NativeGame as this; any failure,
     * including a missing object or function, yields "{}".
     */
    private String invoke(String method, Object... arguments) {
        Context rhino = Context.enter();
        try {
            rhino.setOptimizationLevel(-1); rhino.setLanguageVersion(Context.VERSION_ECMASCRIPT);
            Function function = (Function) ScriptableObject.getProperty(nativeGame, method);
            return Context.toString(function.call(rhino, scope, nativeGame, arguments));
        } catch (Exception error) {
            lastError = error.toString();
            Log.e("MochiNative", "Native rules call failed", error);
            return "{}";
        } finally { Context.exit(); }
    }

    /**
     * reload passes true and the typing watcher passes false; the flag goes to the script's
     * snapshot function unchanged.
     */
    private JSONObject state(boolean page) { return json(invoke("snapshot", page)); }
    /**
     * Every user-facing label is passed through the script's localize function, which picks the
     * text for the current language.
     */
    private String tr(String value) { return invoke("localize", value); }

    /**
     * Sends one action, saves, then reloads so the views match the new state; a null value becomes
     * the script literal null.
     */
    private void dispatch(String type, String value) {
        evaluate("NativeGame.action(" + JSONObject.quote(type) + "," +
                (value == null ? "null" : JSONObject.quote(value)) + ");MochiMobile.save();");
        reload();
    }

    /**
     * Wraps a script expression as a "call" action; for example call("toggleAutoSpeak()")
     * evaluates NativeGame.action("call","toggleAutoSpeak()") and then saves.
     */
    private void call(String action) { dispatch("call", action); }

    /**
     * Main loop: advances the game, applies events and views, and reschedules itself while active.
     */
    private final Runnable frame = new Runnable() { public void run() {
        if (!active) return;
        frames++;
        long startedAt = SystemClock.uptimeMillis();
        // Ticks on every run while a round is playing, otherwise on every fourth run, roughly
        // every 132ms.
        if (snapshot.optBoolean("playing") || frames % 4 == 0) {
            // Passes wall-clock milliseconds as a double plus the 360×168 logical canvas size that
            // Arcade scales to the view.
            JSONObject state = json(invoke("tick", (double) System.currentTimeMillis(), 360, 168));
            consume(state); update(state);
            layoutNative();
            // reload stores the same "modalId:paused" key, so a difference means a modal opened,
            // closed or pause changed since the last rebuild.
            String next = state.optString("modalId") + ":" + state.optBoolean("paused");
            if (!next.equals(modalKey)) reload();
        }
        long spent = SystemClock.uptimeMillis() - startedAt;
        // Subtracts the work time from the period with a 1ms floor; 20ms of work schedules the
        // next run in 13ms, and 50ms of work in 1ms.
        handler.postDelayed(this, Math.max(1, GAME_FRAME_INTERVAL_MS - spent));
    }};

    /**
     * Applies side effects listed in a snapshot's events array; event types not listed in the
     * switch are ignored.
     */
    private void consume(JSONObject state) {
        JSONArray events = state.optJSONArray("events");
        if (events == null) return;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            String type = event.optString("type");
            switch (type) {
                // apply writes asynchronously; initRules reads this same key on the next launch.
                case "save": getSharedPreferences("game", MODE_PRIVATE).edit()
                        .putString("profile", event.optString("value")).apply(); break;
                // The value is a JSON string with text and language fields, parsed by speak.
                case "speak": speak(event.optString("value")); break;
                case "stopSpeech":
                    // Drops any parked request so the TTS init callback does not speak it later.
                    pendingSpeech = "";
                    if (tts != null) tts.stop();
                    break;
                case "privacy": if (ads != null) ads.showPrivacyOptions(); break;
                case "sound":
                    // The value object describes the tone; a missing object is ignored inside
                    // tone.
                    tone(event.optJSONObject("value"));
                    break;
            }
        }
    }

    /**
     * Parks the request first, so if the engine is not ready the init callback can replay it; the
     * parked copy is cleared once the text is queued.
     */
    private void speak(String value) {
        pendingSpeech = value;
        if (!speechReady) return;
        JSONObject request = json(value);
        String text = request.optString("text");
        if (text.isEmpty()) return;
        // Falls back to en-US when no language tag is given; QUEUE_FLUSH cuts off any utterance
        // still playing.
        tts.setLanguage(Locale.forLanguageTag(request.optString("language", "en-US")));
        tts.setSpeechRate(0.85f);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mochi-word");
        pendingSpeech = "";
    }

    /**
     * Synthesises a short 16-bit mono tone at 22050 Hz on the audio thread and plays it through a
     * static AudioTrack.
     */
    private void tone(JSONObject request) {
        if (request == null) return;
        // Captured on the main thread; if onPause or onDestroy bumps the counter before the task
        // runs or before playback starts, this tone is dropped.
        long generation = audioGeneration;
        String kind = request.optString("kind");
        double frequency = request.optDouble("frequency", 400);
        audio.execute(() -> {
            if (generation != audioGeneration) return;
            // Length in seconds by kind; the default 0.2s gives 4410 samples, "win" gives 9261 and
            // "blue_switch" gives 992.
            double seconds = kind.equals("win") ? .42 : kind.equals("blue_switch") ? .045 : .2;
            int count = (int) (seconds * 22050), attackMs = 4;
            short[] pcm = new short[count]; for (int i = 0; i < count; i++) {
                double time = i / 22050.0;
                // Frequency per sample: "win" steps through four fixed frequencies every 0.105s
                // (t=0.3 picks index 2), "error" holds 90Hz, "blue_switch" decays from 1450Hz
                // (about 376Hz at 0.045s), "cat_meow" wobbles 500±160Hz, and others use the
                // request frequency, 400 by default.
                double value = kind.equals("win") ? new double[]{523.25, 659.25, 783.99, 1046.5}[Math.min(3, (int) (time / .105))] :
                        kind.equals("error") ? 90 :
                        kind.equals("blue_switch") ? 1450 * Math.exp(-time * 30) :
                        kind.equals("cat_meow") ? 500 + Math.sin(25 * time) * 160 : frequency;
                double sample = Math.sin(2 * Math.PI * value * time);
                // Turns the error sine into a square wave by keeping only its sign.
                if (kind.equals("error")) sample = Math.signum(sample);
                // Peak 4000 out of 32767; a linear 4ms attack (half volume at 2ms) followed by
                // e^(-22t) decay, which is down to about 1.2% at 0.2s.
                pcm[i] = (short) (sample * 4000 * Math.min(1, time / (attackMs / 1000.0)) * Math.exp(-time * 22));
            }
            try {
                // Static mode needs the whole clip up front, so the buffer is exactly count
                // samples times 2 bytes.
                AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(22050)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(count * 2).build();
                track.write(pcm, 0, count);
                // Checked again after building the track, so a pause during synthesis still
                // silences the tone.
                if (generation == audioGeneration) {
                    track.play();
                    // Sleeping for the clip length plus 10ms keeps the single worker busy until
                    // playback ends, so the next tone waits and release does not cut this one off;
                    // 4410 samples sleep 210ms.
                    Thread.sleep((long) (count * 1000.0 / 22050) + 10);
                }
                track.release();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Copies a snapshot into existing views without rebuilding them, and stores it as the state
     * later layout passes read.
     */
    private void update(JSONObject state) {
        snapshot = state;
        // For coins 120, stars "45" and best 60 this shows "🧋120  ⭐45/300  ⚡60".
        setTextIfChanged(balance, "🧋" + state.optInt("coins") + "  ⭐" + state.optString("stars") +
                "/300  ⚡" + state.optInt("best"));
        // An unknown language code gives index -1, which the Math.max below turns into the first
        // entry.
        int selected = Arrays.asList("en", "vi", "bilingual", "nodiac")
                .indexOf(state.optString("language", "en"));
        if (language.getSelectedItemPosition() != selected) language.setSelection(Math.max(0, selected));
        setTextIfChanged(autoSpeak, state.optBoolean("autoSpeak", true) ? "🔊" : "🔇");
        JSONObject latestStats = state.optJSONObject("stats");
        // stats is null outside the game view because reload clears it, so game labels are skipped
        // on other screens.
        if (latestStats != null && stats != null) {
            setTextIfChanged(stats, latestStats.optString("hearts") + " ⏳" + latestStats.optInt("time") + "s");
            setTextIfChanged(target, latestStats.optString("target"));
            setTextIfChanged(progress, latestStats.optString("progress"));
            setTextIfChanged(hint, latestStats.optString("hint") + "  " + latestStats.optString("translation"));
            // Never mirror characters during IME composition; replacing the
            // text field then would reset the user's keyboard session.
            if (typing != null && !typing.getText().toString().equals(latestStats.optString("input")) &&
                    BaseInputConnection.getComposingSpanStart(typing.getText()) < 0) {
                // The flag brackets setText so the text watcher ignores this write; the cursor is
                // moved to the end of the mirrored input.
                updating = true; typing.setText(latestStats.optString("input"));
                typing.setSelection(typing.length()); updating = false;
            }
        }
        if (canvas != null) {
            // optJSONArray gives null when the snapshot has no canvas list, and Arcade skips
            // drawing in that case.
            canvas.commands = state.optJSONArray("canvas");
            canvas.invalidate();
        }
        // Finishing, pausing or the tower-buff modal takes focus off the input and hides the
        // keyboard.
        if (state.optBoolean("finished") || state.optBoolean("paused") || state.optString("modalId").equals("modal-tower-buff")) {
            if (typing != null) {
                typing.clearFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(typing.getWindowToken(), 0);
            }
        }
        // Shown after the normal balance text so it replaces it until the balance is next
        // refreshed; cleared so each error appears once.
        if (!lastError.isEmpty()) { balance.setText("⚠️ " + lastError); lastError = ""; }
    }

    /**
     * Full refresh from a page snapshot: rebuilds content when needed, recreates the nav, replaces
     * the modal and applies the state.
     */
    private void reload() {
        // Events in this snapshot are applied too, so nothing is lost when a reload stands in for
        // a tick.
        JSONObject state = state(true); consume(state);
        boolean game = state.optBoolean("game");
        String next = game + ":" + state.optString("tab") + ":" + state.optString("language");
        // The game screen is rebuilt only when game, tab or language changed, which keeps the
        // input field and its keyboard session alive; pages outside the game are rebuilt on every
        // reload.
        if (!next.equals(screenKey) || !game) {
            // Clearing these references makes update and layout skip game-only views until
            // buildGame creates new ones.
            screenKey = next; content.removeAllViews(); stats = null; typing = null; canvas = null;
            if (game) buildGame();
            else {
                ScrollView scroll = new ScrollView(this);
                // A snapshot without a content object leaves an empty scroll view.
                if (state.optJSONObject("content") != null) scroll.addView(render(state.optJSONObject("content")));
                content.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
        }
        // Nav buttons are recreated on every reload so their labels follow the language; they
        // carry no tag yet, so layoutReferenceUI restyles them on its next pass.
        nav.setVisibility(game ? View.GONE : View.VISIBLE);
        nav.removeAllViews();
        String[][] tabs = {{"campaign","🗺 Chiến Dịch"},{"practice","⌨️ Luyện Tập"},
                {"tycoon","🧋 Quán Trà Sữa"},{"multiplayer","🏁 Đua Bot"},{"shop","🛍 Cửa Hàng"}};
        for (String[] tab : tabs) {
            Button item = button(tr(tab[1]),
                    () -> call("switchAppTab('" + tab[0] + "')"));
            item.setTextSize(10); nav.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        View oldModal = content.findViewWithTag("modal-overlay");
        if (oldModal != null) content.removeView(oldModal);
        // Recorded here so the frame loop can tell when the modal or pause state later differs
        // from what was built.
        modalKey = state.optString("modalId") + ":" + state.optBoolean("paused");
        // A paused game gets a single resume button as its modal; otherwise a modal object from
        // the snapshot is rendered in a scroll view.
        if (state.optBoolean("paused")) {
            showModal(button(tr("▶ Tiếp tục chơi"), () -> dispatch("resume", null)));
        } else {
            if (state.optJSONObject("modal") != null) {
                ScrollView scroll = new ScrollView(this);
                scroll.addView(render(state.optJSONObject("modal")));
                showModal(scroll);
            }
        }
        // Runs after the views are built so newly created labels receive their text in the same
        // pass.
        update(state);
        // Focuses the input only when the script asks for it and no pause or modal covers it; the
        // keyboard request is posted so it runs after the view is attached.
        if (game && state.optBoolean("focus") && !state.optBoolean("paused") &&
                state.optString("modalId").isEmpty() && typing != null) {
            typing.requestFocus();
            typing.post(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(typing, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    /**
     * First game layout, made of top row, progress, canvas, power row, target, hint, helper row
     * and input row in that child order; buildReferenceGame later reuses its input field and
     * canvas.
     */
    private void buildGame() {
        body = vertical(); content.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout top = horizontal(); top.addView(stats = label("", 11), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(button(tr("Thoát"), () -> call("quitActiveGame()"))); body.addView(top);
        progress = label("", 11); body.addView(progress);
        canvas = new Arcade(); body.addView(canvas, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout powers = horizontal();
        String[][] items = {{"❄️30🧋", "freeze"}, {"⚡40🧋", "zap"}, {"🛡50🧋", "shield"}};
        for (String[] item : items) powers.addView(button(item[0], () -> call("usePowerUp('" + item[1] + "')")),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        body.addView(powers);
        target = label("", 25); target.setTextColor(color("#392413")); target.setBackgroundColor(color("#FFD166"));
        target.setGravity(Gravity.CENTER); target.setContentDescription("native-target");
        body.addView(target);
        hint = label("", 11); body.addView(hint);
        LinearLayout helpers = horizontal();
        helpers.addView(button("🔊", () -> call("speakCurrentTargetWord(false)")));
        helpers.addView(button(tr("Gợi ý"), () -> call("revealDictationHint()")));
        helpers.addView(button("👁 Canvas", () -> call("toggleCanvasFullView()")));
        body.addView(helpers);
        LinearLayout entry = horizontal();
        typing = new EditText(this); typing.setSingleLine(true); typing.setTextSize(18);
        typing.setTextColor(Color.BLACK);
        typing.setBackgroundColor(Color.WHITE);
        typing.setHint(tr("Gõ từ mục tiêu + Dấu Cách (Space)..."));
        typing.setContentDescription("native-typing-input");
        // Suggestions are turned off so the keyboard sends plain typed characters.
        typing.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        typing.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int count, int after) {}
            public void afterTextChanged(Editable value) {
                // Skips the echo from update and text still being composed, so only committed text
                // reaches the script.
                if (updating || BaseInputConnection.getComposingSpanStart(value) >= 0) return;
                // Each committed change is sent as an input action and saved; a light snapshot
                // then refreshes the views, with a full reload only if a modal opened.
                evaluate("NativeGame.action('input'," + JSONObject.quote(value.toString()) +
                        ");MochiMobile.save()");
                JSONObject next = state(false); consume(next); update(next);
                if (!next.optString("modalId").isEmpty()) reload();
            }
        });
        // The editor action key types a space, which submits the current word.
        typing.setOnEditorActionListener((view, action, event) -> { typing.append(" "); return true; });
        entry.addView(typing, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        entry.addView(button("⏭", () -> call("skipCurrentWord()"))); body.addView(entry);
    }

    // Only touch the view when the text actually changed.
    private void setTextIfChanged(TextView view, String value) {
        // setText requests a layout, and layoutReferenceUI runs on every layout pass and calls
        // this, so writing equal text each time would keep re-triggering layout.
        if (!view.getText().toString().equals(value)) view.setText(value);
    }

    /**
     * Label styled through the skin's rule string, with the default colour given as a fallback.
     */
    private TextView referenceLabel(String text, int size, String rule) {
        TextView view = new TextView(this); view.setText(text);
        skin.text(view, rule, skin.color("#FFD166"), size, false);
        skin.apply(view, rule);
        return view;
    }

    private LinearLayout referenceRow(String rule) {
        LinearLayout row = horizontal(); skin.apply(row, rule); return row;
    }

    /**
     * Button that runs a script expression through call, with text and box styling from the rule.
     */
    private Button referenceButton(String text, String action, String rule) {
        Button item = button(text, () -> call(action));
        skin.text(item, rule, skin.color("#4A2511"), 10, false); skin.apply(item, rule);
        return item;
    }

    /**
     * A view can have only one parent, and addView throws if it already has one, so moved views
     * are detached first.
     */
    private void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Draws the word list as rounded pills that flow left to right and wrap, coloured by each
     * item's state and kind.
     */
    private final class NativeWordsFlow extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        JSONArray items;
        RectF r = new RectF();
        Typeface boldWordFont = Typeface.create(skin.quicksand, Typeface.BOLD);
        NativeWordsFlow() { super(MainActivity.this); }
        protected void onDraw(Canvas c) {
            super.onDraw(c); if (items == null) return; float x = dp(2), y = dp(2);
            p.setTextSize(dp(15)); p.setTypeface(boldWordFont);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); String text = item.optString("text"); String kind = item.optString("kind");
                // Pills wrap to the next row when they would overflow the width.
                float w = Math.min(getWidth() - dp(4), p.measureText(text) + dp(16));
                // With a 300dp wide view, a pill at x=250 that is 60 wide wraps; rows are 29dp
                // apart, a 25dp pill plus a 4dp gap.
                if (x + w > getWidth()) {x = dp(2); y += dp(29);}
                // Stops drawing once a row begins below the view's bottom.
                if (y > getHeight()) return;
                // Colour 0 is fully transparent, so a plain word has no fill or border until a
                // case below sets them.
                int bg = 0, tx = skin.color("#4A5759"), border = 0;
                if (item.optBoolean("done")) {bg = skin.color("#B7E4C7"); tx = skin.color("#1B4332");}
                if (item.optBoolean("current")) {bg = skin.color("#FFD166"); tx = skin.color("#5C2C16"); border = tx;}
                // Checked after "current", so an unfinished ice or bomb word keeps its own colours
                // even when it is the current word.
                if (!item.optBoolean("done") && kind.equals("ice")) {
                    bg = skin.color("#CAF0F8"); tx = skin.color("#03045E"); border = skin.color("#0077B6");
                }
                if (!item.optBoolean("done") && kind.equals("bomb")) {
                    bg = skin.color("#FFE5EC"); tx = skin.color("#9B2226"); border = skin.color("#D90429");
                }
                r.set(x, y, x + w, y + dp(25)); p.setStyle(Paint.Style.FILL); p.setColor(bg);
                c.drawRoundRect(r, dp(9), dp(9), p); p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(2)); p.setColor(border); c.drawRoundRect(r, dp(9), dp(9), p);
                p.setStyle(Paint.Style.FILL); p.setColor(tx);
                // Text baseline sits 19dp into the 25dp pill; the next pill starts after a 4dp
                // gap.
                c.drawText(text, x + dp(8), y + dp(19), p); x += w + dp(4);
            }
        }
    }

    /**
     * Replaces the header with the styled layout, moving existing views into it, and creates
     * profileHeader and stopButton, which layoutReferenceUI waits for.
     */
    private void restoreReferenceHeader() {
        header.removeAllViews();
        skin.apply(header, "px-2.5 py-2 bg-[#1B4332]");
        header.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        LinearLayout top = horizontal(); header.addView(top);
        compactStatus = referenceLabel("", 10, "text-[#FFD166]");
        compactStatus.setVisibility(View.GONE); top.addView(compactStatus, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        profileHeader = vertical();
        profileHeader.addView(referenceLabel("Mochi & Pumba", 12, "text-[#FFD166]"));
        // balance still belongs to the old top row, which removeAllViews dropped, so it must be
        // detached before it can be added here.
        detach(balance); balance.setTextSize(10);
        balance.setTypeface(Typeface.create(skin.quicksand, Typeface.BOLD));
        profileHeader.addView(balance, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        top.addView(profileHeader, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        String[][] items = {{"🏆Top", "openLeaderboardModal()", "#9D4EDD"},
                {"🏅", "openTrophyModal()", "#FFD166"},
                {"🎡", "openDailyAndWheelModal()", "#FF9F1C"},
                {"🎹", "cycleSwitchSoundPack()", "#2D6A4F"}};
        for (String[] item:items) {
            Button utility = referenceButton(item[0], item[1], "px-1.5 py-1 rounded-xl border-2 border-[#5C2C16] text-[10px] bg-[" + item[2] + "] text-white");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); lp.leftMargin = dp(3);
            top.addView(utility, lp);
            headerUtilities.add(utility);
        }
        // The closed selector shows only the flag; the dropdown keeps full names.
        detach(language);
        String[] langs = {"🇬🇧 English", "🇻🇳 Tiếng Việt", "🔄 Song Ngữ", "⚡ Không dấu"};
        // getView shapes the closed spinner into a flag-only view; the dropdown list is built by
        // the parent adapter from the full labels.
        language.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, langs) {
            @Override public View getView(int position, View old, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, old, parent);
                item.setText(new String[]{"🇬🇧","🇻🇳","🔄","⚡"}[position]);
                skin.text(item, "text-[10px] text-[#FFD166]", skin.color("#FFD166"), 10, false);
                item.setPadding(0, 0, 0, 0); item.setMinimumHeight(0);
                item.setHeight(dp(24)); item.setGravity(Gravity.CENTER); return item;
            }
        });
        top.addView(language, new LinearLayout.LayoutParams(dp(34), dp(26)));
        // Selects the stored language before installing the listener, which ignores its first
        // callback so this setup does not dispatch.
        int selected = Arrays.asList("en","vi","bilingual","nodiac").indexOf(snapshot.optString("language", "en"));
        language.setSelection(Math.max(0, selected));
        language.setBackgroundTintList(ColorStateList.valueOf(skin.color("#FFD166")));
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                if (first) {first = false; return;}
                String value = new String[]{"en","vi","bilingual","nodiac"}[i];
                if (!value.equals(snapshot.optString("language"))) dispatch("language", value);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        detach(autoSpeak); skin.text(autoSpeak, "text-[10px]", skin.color("#4A2511"), 10, false);
        skin.apply(autoSpeak, "px-1 py-1 bg-[#FFD166] rounded-lg border-2 border-[#5C2C16]");
        top.addView(autoSpeak);
        detach(headerMenu); skin.apply(headerMenu, "px-2 py-1 bg-[#FFD166] rounded-lg border-2 border-[#5C2C16]");
        top.addView(headerMenu); headerMenu.setVisibility(View.GONE);
        stopButton = referenceButton("⏹", "quitActiveGame();switchAppTab('campaign')", "px-2 py-1 bg-[#FFD166] rounded-lg border-2 border-[#5C2C16]");
        // Replaces the click action referenceButton installed, so the keyboard is hidden and focus
        // dropped before quitting the game and switching to the campaign tab.
        stopButton.setOnClickListener(value -> {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(column.getWindowToken(), 0);
            if (typing != null) typing.clearFocus();
            call("quitActiveGame();switchAppTab('campaign')");
        });
        stopButton.setContentDescription("game-stop-menu");
        // Hidden until layoutReferenceUI sees a game in progress.
        top.addView(stopButton); stopButton.setVisibility(View.GONE);
        column.setBackgroundColor(skin.color("#E9F5DB"));
        column.setPadding(0, 0, 0, 0);
    }

    /**
     * Views of the styled game layout; null until restoreReferenceHeader or buildReferenceGame
     * create them.
     */
    private LinearLayout referenceCard, referenceDock, referencePanel, dictationControls, profileHeader;
    private NativeWordsFlow referenceWords;
    private Button stopButton;
    /**
     * Game rows and views that are hidden together in compact mode.
     */
    private final List<View> referenceCompact = new ArrayList<>();
    /**
     * Text form of the last word list handed to the word view, used to skip redraws when it has
     * not changed.
     */
    private String renderedWordItems = "";

    /**
     * Rebuilds the game body around buildGame's input field and canvas, so the input keeps its
     * text, watcher and keyboard session; the body tag marks that this was done.
     */
    private void buildReferenceGame() {
        EditText oldTyping = typing; Arcade oldCanvas = canvas;
        detach(oldTyping); detach(oldCanvas); body.removeAllViews(); body.setTag("reference-game");
        body.setBackgroundColor(skin.color("#1B4332"));
        referenceCompact.clear();
        renderedWordItems = "";
        LinearLayout top = referenceRow("px-3 py-1.5 bg-[#081C15]");
        TextView mode = referenceLabel("", 10, "text-[#FFD166]");
        top.addView(mode, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); mode.setTag("reference-mode");
        top.addView(stats = referenceLabel("", 12, "text-[#FFD166]"));
        top.addView(referenceButton(tr("Thoát"), "quitActiveGame()", "px-2 py-1 text-[10px] btn-disney-red rounded-xl"));
        body.addView(top); referenceCompact.add(top);
        LinearLayout fever = referenceRow("px-3 py-1 bg-[#1B4332]");
        TextView feverLabel = referenceLabel("", 10, "text-[#FFD166]"); feverLabel.setTag("reference-fever"); fever.addView(feverLabel);
        ProgressBar feverBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        feverBar.setProgressTintList(ColorStateList.valueOf(skin.color("#FFD166")));
        feverBar.setProgressBackgroundTintList(ColorStateList.valueOf(skin.color("#081C15")));
        feverBar.setMax(12); feverBar.setTag("reference-fever-bar");
        LinearLayout.LayoutParams feverLp = new LinearLayout.LayoutParams(0, dp(8), 1); feverLp.leftMargin = dp(6); feverLp.rightMargin = dp(6);
        fever.addView(feverBar, feverLp);
        fever.addView(referenceButton("🎹 Piano", "cycleSwitchSoundPack()", "px-2 py-0.5 bg-[#2D6A4F] rounded-lg text-[#90E0EF] text-[10px]"));
        // The full canvas view that layoutReferenceUI applies is toggled here, as buildGame's 👁 did.
        fever.addView(referenceButton("👁", "toggleCanvasFullView()", "px-2 py-0.5 bg-[#2D6A4F] rounded-lg text-[#90E0EF] text-[10px]"));
        body.addView(fever); referenceCompact.add(fever);
        // Starts at 160dp; layoutReferenceUI resizes it on each pass.
        body.addView(oldCanvas, new LinearLayout.LayoutParams(MATCH_PARENT, dp(160))); referenceCompact.add(oldCanvas);
        canvas = oldCanvas;
        LinearLayout power = referenceRow("px-3 py-1.5 bg-[#081C15]");
        TextView passive = referenceLabel("", 9, "text-[#74C69D]"); passive.setTag("reference-passive");
        power.addView(passive, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        String[][] powers = {{"❄️30🧋", "freeze", "#0077B6"}, {"⚡40🧋", "zap", "#B5179E"}, {"🛡50🧋", "shield", "#2D6A4F"}};
        for (String[] item:powers) { Button button = referenceButton(item[0], "usePowerUp('"+item[1]+"')", "px-2 py-0.5 rounded-lg border-2 border-[#90E0EF] text-white text-[10px] bg-["+item[2]+"]"); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); lp.leftMargin=dp(4); power.addView(button, lp); }
        body.addView(power); referenceCompact.add(power);
        referencePanel = vertical(); skin.apply(referencePanel, "p-2 bg-[#E9F5DB]");
        referenceCard = vertical(); skin.apply(referenceCard, "p-2.5 bg-[#FFFDF7] rounded-2xl border-3 border-[#5C2C16]");
        referencePanel.addView(referenceCard, new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout headline = horizontal();
        target = referenceLabel("", 14, "px-2.5 py-0.5 rounded-lg bg-[#FFD166] text-[#4A2511] border-2 border-[#5C2C16]");
        target.setTextSize(18); target.setMinHeight(dp(32)); target.setContentDescription("native-target"); headline.addView(target);
        headline.addView(new View(this), new LinearLayout.LayoutParams(0,1,1));
        progress = referenceLabel("", 11, "px-2 py-0.5 rounded-full bg-[#D8F3DC] text-[#1B4332]"); headline.addView(progress);
        referenceCard.addView(headline);
        dictationControls = horizontal();
        Button replay = referenceButton(tr("🔊 Đọc"), "speakCurrentTargetWord(false)", "px-2 py-1 bg-[#0077B6] text-white rounded-lg");
        replay.setContentDescription("dictation-replay"); dictationControls.addView(replay, new LinearLayout.LayoutParams(0,dp(36),1));
        Button dictationHint = referenceButton(tr("👁️ Gợi ý"), "revealDictationHint()", "px-2 py-1 bg-[#FFD166] text-[#4A2511] rounded-lg");
        dictationHint.setContentDescription("dictation-hint"); dictationControls.addView(dictationHint, new LinearLayout.LayoutParams(0,dp(36),1));
        referenceCard.addView(dictationControls);
        hint = referenceLabel("", 10, "text-[#9B2226]"); hint.setSingleLine(true); referenceCard.addView(hint); referenceCompact.add(hint);
        View divider = new View(this); divider.setBackgroundColor(skin.color("#E2E8CE"));
        referenceCard.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2))); referenceCompact.add(divider);
        // Weight 1 lets the word view take the card height left after the headline, controls and
        // hint.
        referenceWords = new NativeWordsFlow(); referenceCard.addView(referenceWords, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); referenceCompact.add(referenceWords);
        body.addView(referencePanel, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        referenceDock = referenceRow("p-2 bg-[#2D6A4F]");
        skin.text(oldTyping, "text-base text-[#2D1E17]", skin.color("#2D1E17"), 16, false);
        skin.apply(oldTyping, "px-3.5 py-2 rounded-xl border-3 border-[#FFD166] bg-[#FFFDF7]");
        referenceDock.addView(oldTyping, new LinearLayout.LayoutParams(0,dp(46),1));
        Button skip = referenceButton("⏭️", "skipCurrentWord()", "px-2.5 py-2 rounded-xl border-2 border-[#5C2C16] bg-[#FFD166] text-xs");
        LinearLayout.LayoutParams skipLp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); skipLp.leftMargin=dp(6); referenceDock.addView(skip, skipLp);
        body.addView(referenceDock); typing = oldTyping;
        // Uses the stored snapshot, since this runs from layout and no new snapshot is fetched
        // here.
        if (snapshot.optBoolean("focus") && snapshot.optString("modalId").isEmpty()) {
            oldTyping.requestFocus();
            oldTyping.post(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(oldTyping, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    /**
     * Runs on every tick and layout pass, so each change is compared before it is applied to avoid
     * triggering another layout.
     */
    private void layoutReferenceUI() {
        View modal = appFrame.findViewWithTag("modal-overlay");
        // Removes an overlay the current snapshot no longer calls for.
        if (modal != null && snapshot.optString("modalId").isEmpty() && !snapshot.optBoolean("paused")) appFrame.removeView(modal);
        // Does nothing until restoreReferenceHeader has built the styled header.
        if (profileHeader == null) return;
        int availableAppWidth = appFrame.getWidth() - appFrame.getPaddingLeft() - appFrame.getPaddingRight();
        if (availableAppWidth > 0) {
            FrameLayout.LayoutParams shell = (FrameLayout.LayoutParams) column.getLayoutParams();
            // Caps the shell at 480dp; centred gravity places it mid-screen, so a 1200dp wide
            // window shows a 480dp column and a 360dp phone keeps full width.
            int wantedWidth = Math.min(dp(480), availableAppWidth);
            if (shell.width != wantedWidth) {
                shell.width = wantedWidth;
                column.setLayoutParams(shell);
            }
        }
        boolean game = snapshot.optBoolean("game");
        // Compact layout while playing with the keyboard open or on short screens.
        boolean compact = game && (keyboardVisible || column.getHeight() < dp(560));
        stopButton.setVisibility(game ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams headerLp = (LinearLayout.LayoutParams) header.getLayoutParams();
        if (headerLp.height != dp(compact ? 40 : 48)) {
            headerLp.height = dp(compact ? 40 : 48); header.setLayoutParams(headerLp);
        }
        header.getChildAt(0).setVisibility(View.VISIBLE);
        profileHeader.setVisibility(compact ? View.GONE : View.VISIBLE);
        compactStatus.setVisibility(compact ? View.VISIBLE : View.GONE);
        autoSpeak.setVisibility(compact ? View.GONE : View.VISIBLE);
        headerMenu.setVisibility(compact ? View.VISIBLE : View.GONE);
        for (View utility : headerUtilities) utility.setVisibility(compact ? View.GONE : View.VISIBLE);
        setTextIfChanged(balance, "🧋" + snapshot.optInt("coins") + "  ⭐" + snapshot.optString("stars") +
                "/300  ⚡" + snapshot.optInt("best"));
        setTextIfChanged(autoSpeak, snapshot.optBoolean("autoSpeak", true) ? "🔊" : "🔇");
        if (nav.getBackground() == null) skin.apply(nav, "px-1.5 py-1.5 bg-[#FFFDF7]");
        String[] tabIds = {"campaign", "practice", "tycoon", "multiplayer", "shop"};
        String[] icons = {"🗺️", "🎹", "🧋", "👻", "🥚"};
        String[] labels = {"100 Màn", "Đàn & Giải Mã", "Quán Mèo", "Đua Bóng Ma", "Ấp Trứng"};
        for (int i = 0; i < nav.getChildCount() && i < tabIds.length; i++) {
            Button item = (Button) nav.getChildAt(i);
            // Buttons are restyled only when language or tab changed since their last styling,
            // which is kept in the view tag.
            String renderKey = snapshot.optString("language") + ":" + snapshot.optString("tab");
            if (!renderKey.equals(item.getTag())) {
                // Icon above the localised label, split by a line break.
                item.setText(icons[i] + "\n" + tr(labels[i]));
                skin.text(item, "text-[9px] text-[#5C4033]", skin.color("#5C4033"), 9, false);
                skin.apply(item, "py-1 rounded-2xl " + (tabIds[i].equals(snapshot.optString("tab")) ?
                        "bg-[#FFD166] border-2 border-[#5C2C16]" : "bg-transparent"));
                item.setTag(renderKey);
            }
        }
        if (renderer != null) renderer.updatePending(snapshot.optInt("pending"));
        JSONObject latestStats = snapshot.optJSONObject("stats");
        // The game part needs the game body attached to content and stats in the snapshot.
        if (!game || body == null || body.getParent() != content || latestStats == null) return;
        // The first pass after buildGame converts its body into the styled layout.
        if (!"reference-game".equals(body.getTag())) buildReferenceGame();
        setTextIfChanged(stats, latestStats.optString("hearts") + " ⏳" + latestStats.optInt("time") + "s");
        setTextIfChanged(compactStatus, latestStats.optString("hearts") + " ⏳" + latestStats.optInt("time") + "s " +
                latestStats.optString("wpm") + " WPM");
        setTextIfChanged(progress, latestStats.optString("progress"));
        setTextIfChanged(body.findViewWithTag("reference-mode"), latestStats.optString("mode") + " · " + latestStats.optString("stage"));
        setTextIfChanged(body.findViewWithTag("reference-fever"), latestStats.optString("fever"));
        setTextIfChanged(body.findViewWithTag("reference-passive"), latestStats.optString("passive"));
        ProgressBar feverBar = body.findViewWithTag("reference-fever-bar");
        // The fever bar holds 0 to 12 and wraps: a combo of 14 shows 2, and a combo of 12 shows an
        // empty bar.
        int feverProgress = latestStats.optInt("combo") % 12;
        if (feverBar.getProgress() != feverProgress) feverBar.setProgress(feverProgress);
        JSONArray wordItems = latestStats.optJSONArray("wordItems");
        // The serialised array is compared, so the word view redraws only when some item changed.
        String wordSignature = wordItems == null ? "" : wordItems.toString();
        if (!renderedWordItems.equals(wordSignature)) {
            renderedWordItems = wordSignature;
            referenceWords.items = wordItems; referenceWords.invalidate();
        }
        int dictationVisibility = latestStats.optBoolean("dictation") ? View.VISIBLE : View.GONE;
        if (dictationControls.getVisibility() != dictationVisibility) dictationControls.setVisibility(dictationVisibility);
        int compactVisibility = compact ? View.GONE : View.VISIBLE;
        // Views that the branches below set are skipped here: hiding and showing them again on every
        // layout would request another layout each time, without end.
        boolean fullView = !compact && latestStats.optBoolean("canvasFullView");
        // Applies the compact state to each grouped view except those the two branches below
        // control.
        for (View item:referenceCompact) if (item.getVisibility() != compactVisibility && !(compact && (item == canvas || item == referenceWords))
                && !(fullView && (item == referenceWords || item == hint))) item.setVisibility(compactVisibility);
        if (compact) {
            // In compact mode the canvas disappears during dictation or under 220dp of content
            // height, and the word list under 300dp.
            canvas.setVisibility(latestStats.optBoolean("dictation") || content.getHeight() < dp(220) ? View.GONE : View.VISIBLE);
            referenceWords.setVisibility(content.getHeight() < dp(300) ? View.GONE : View.VISIBLE);
        }
        if (!compact && latestStats.optBoolean("canvasFullView")) {
            referenceWords.setVisibility(View.GONE); hint.setVisibility(View.GONE);
        }
        int panelPadding = dp(compact ? 2 : 8); referencePanel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
        int cardPadding = dp(compact ? 6 : 13); referenceCard.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        LinearLayout.LayoutParams canvasLp = (LinearLayout.LayoutParams) canvas.getLayoutParams();
        // Compact uses 72dp; otherwise height is capped at 160dp (300dp in full view) and shrinks
        // with content height, never below 24dp. Content 600dp gives 160, 380dp gives 120, and
        // 270dp gives 24.
        int canvasHeight = compact ? dp(72) : Math.max(dp(24), Math.min(dp(latestStats.optBoolean("canvasFullView") ? 300 : 160), content.getHeight() - dp(latestStats.optBoolean("canvasFullView") ? 190 : 260)));
        if (canvasLp.height != canvasHeight) {canvasLp.height = canvasHeight; canvas.setLayoutParams(canvasLp);}
    }

    /**
     * Delegates to layoutReferenceUI once skin and appFrame exist; the rest fits buildGame's
     * layout by child position.
     */
    private void layoutNative() {
        if (skin != null && appFrame != null) { layoutReferenceUI(); return; }
        if (content == null || header == null) return;
        boolean game = snapshot.optBoolean("game");
        int available = column.getHeight() - column.getPaddingTop() - column.getPaddingBottom();
        // Compact here when playing and the column's inner height is under 600dp.
        boolean compact = game && available < dp(600);
        header.getChildAt(0).setVisibility(compact ? View.GONE : View.VISIBLE);
        autoSpeak.setVisibility(compact ? View.GONE : View.VISIBLE);
        headerMenu.setVisibility(compact ? View.VISIBLE : View.GONE);
        compactStatus.setVisibility(compact ? View.VISIBLE : View.GONE);
        JSONObject latestStats = snapshot.optJSONObject("stats");
        if (game && body != null && body.getParent() == content && latestStats != null) {
            if (words == null || words.getParent() != body) {
                // Inserting at index 5 pushes hint, helpers and input to 6, 7 and 8, which the
                // index list below relies on.
                words = label("", 12); words.setMaxLines(2); body.addView(words, 5);
            }
            words.setText(latestStats.optString("preview"));
            compactStatus.setText(latestStats.optString("hearts") + " ⏳" + latestStats.optInt("time") + "s " +
                    latestStats.optString("wpm") + " WPM");
            // Hides all but the target (index 4) and the input row (index 8) in compact mode, and
            // shows them again otherwise.
            for (int index : new int[]{0,1,2,3,5,6,7})
                body.getChildAt(index).setVisibility(compact ? View.GONE : View.VISIBLE);
            // Canvas returns once content is over 150dp, and the power row (index 3) once it is
            // over 250dp.
            if (compact && content.getHeight() > dp(150)) canvas.setVisibility(View.VISIBLE);
            if (compact && content.getHeight() > dp(250)) body.getChildAt(3).setVisibility(View.VISIBLE);
            if (!compact && latestStats.optBoolean("canvasFullView")) { words.setVisibility(View.GONE); hint.setVisibility(View.GONE); }
            ((Button) ((LinearLayout) body.getChildAt(3)).getChildAt(2))
                    .setText(latestStats.optInt("shield") > 0 ? "🛡×" + latestStats.optInt("shield") : "🛡50🧋");
        }
        if (claimButton != null) {
            String title = tr("💰 Thu Hoạch") + " (" + snapshot.optInt("pending") + " 🧋)";
            if (!claimButton.getText().toString().equals(title)) claimButton.setText(title);
        }
    }

    /**
     * Pop-up holding the actions that compact mode hides; each item id is its index into the
     * actions table.
     */
    private void showGameMenu() {
        PopupMenu popup = new PopupMenu(this, headerMenu);
        String[][] actions = {{"Thoát","closeResultsToMap()"},{"❄️30🧋","usePowerUp('freeze')"},
                {"⚡40🧋","usePowerUp('zap')"},{"🛡50🧋","usePowerUp('shield')"},
                {"Gợi ý","revealDictationHint()"},{"🔊 Tự đọc: Bật","toggleAutoSpeak()"}};
        for (int i=0;i<actions.length;i++) popup.getMenu().add(0,i,0,tr(actions[i][0]));
        popup.setOnMenuItemClickListener(item -> {call(actions[item.getItemId()][1]); return true;});
        popup.show();
    }

    /**
     * Puts a dimmed overlay over the column below the 50dp banner, replacing any earlier overlay.
     */
    private void showModal(View view) {
        View old = appFrame.findViewWithTag("modal-overlay");
        if (old != null) appFrame.removeView(old);
        FrameLayout overlay = new FrameLayout(this); overlay.setTag("modal-overlay");
        // ARGB with alpha 0xBF, which is 191 of 255 or about 75% opaque black.
        overlay.setBackgroundColor(0xBF000000);
        LinearLayout holder = vertical(); holder.setGravity(Gravity.CENTER);
        holder.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Card width is the column less 24dp, held between 240 and 384dp; a 360dp column gives
        // 336dp and a 200dp column gives 240dp.
        int cardWidth = Math.min(dp(384), Math.max(dp(240), column.getWidth() - dp(24)));
        holder.addView(view, new LinearLayout.LayoutParams(cardWidth, WRAP_CONTENT));
        overlay.addView(holder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                column.getWidth(), MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(50);
        appFrame.addView(overlay, params);
    }

    /**
     * Joins a node's text with its descendants' text depth-first, separated by spaces and trimmed;
     * {text:"Hi", children:[{text:"there"}]} gives "Hi there".
     */
    private String text(JSONObject node) {
        StringBuilder out = new StringBuilder(node.optString("text"));
        JSONArray children = node.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) {
            String value = text(children.optJSONObject(i)); if (!value.isEmpty()) out.append(" ").append(value);
        }
        return out.toString().trim();
    }

    /**
     * Uses the native renderer when present; otherwise maps the JSON node tree to simple widgets.
     */
    private View render(JSONObject node) {
        if (renderer != null) return renderer.render(node);
        String tag = node.optString("tag"), id = node.optString("id");
        JSONObject attrs = node.optJSONObject("attrs"); if (attrs == null) attrs = new JSONObject();
        JSONArray children = node.optJSONArray("children"); if (children == null) children = new JSONArray();
        if (tag.equals("button") || attrs.has("onclick")) {
            // Pressing dispatches the node id as the action type with a null value.
            Button view = button(text(node), () -> dispatch(id, null));
            view.setEnabled(!node.optBoolean("disabled"));
            view.setContentDescription(id);
            return view;
        }
        if (tag.equals("select")) {
            Spinner view = new Spinner(this); String[] options = new String[children.length()];
            String[] values = new String[children.length()]; int initial = 0;
            for (int i = 0; i < children.length(); i++) {
                JSONObject option = children.optJSONObject(i); options[i] = text(option);
                values[i] = option.optJSONObject("attrs") == null ? "" : option.optJSONObject("attrs").optString("value");
                // Starts on the option whose value attribute equals the node's value, else the
                // first one.
                if (values[i].equals(node.optString("value"))) initial = i;
            }
            view.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
            view.setSelection(initial); view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean first = true;
                public void onItemSelected(AdapterView<?> p, View v, int i, long rowId) {
                    // Skips the callback caused by the initial selection, so only a user choice
                    // dispatches.
                    if (first) { first = false; return; } dispatch(id, values[i]);
                }
                public void onNothingSelected(AdapterView<?> p) {}
            });
            return view;
        }
        if (tag.equals("input") || tag.equals("textarea")) {
            EditText view = new EditText(this); view.setText(node.optString("value")); view.setHint(tr(attrs.optString("placeholder")));
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.WHITE);
            if (attrs.optString("type").equals("number")) view.setInputType(InputType.TYPE_CLASS_NUMBER);
            view.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    // Each change is sent and saved without a reload, so the field and its
                    // keyboard session stay in place.
                    evaluate("NativeGame.action(" + JSONObject.quote(id) + "," +
                            JSONObject.quote(s.toString()) + ");MochiMobile.save()");
                }});
            return view;
        }
        // Text tags, and containers whose children are all inline, collapse into one label; tags
        // starting with "h" get 17sp text.
        if (tag.equals("#text") || Arrays.asList("span", "p", "h1", "h2", "h3", "h4", "label", "option").contains(tag) || inlineChildren(children))
            return label(text(node), tag.startsWith("h") ? 17 : 12);
        LinearLayout view = vertical(); view.setPadding(dp(5), dp(4), dp(5), dp(4));
        for (int i = 0; i < children.length(); i++) view.addView(render(children.optJSONObject(i)));
        // Containers whose class contains "rounded" get a dark green background.
        if (node.optString("class").contains("rounded")) view.setBackgroundColor(color("#1B4332"));
        return view;
    }

    private LinearLayout vertical() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    /**
     * True only for a non-empty list where every child is an inline text tag with no onclick
     * attribute.
     */
    private boolean inlineChildren(JSONArray array) {
        if (array.length() == 0) return false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject child = array.optJSONObject(i);
            if (!Arrays.asList("#text", "span", "b", "strong", "small").contains(child.optString("tag"))) return false;
            JSONObject attributes = child.optJSONObject("attrs");
            if (attributes != null && attributes.has("onclick")) return false;
        }
        return true;
    }
    private LinearLayout horizontal() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.HORIZONTAL); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private TextView label(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color("#FFD166")); view.setPadding(dp(3), dp(3), dp(3), dp(3)); return view; }
    private Button button(String value, Runnable action) { Button view = new Button(this); view.setText(value); view.setTextSize(11); view.setTextColor(color("#392413")); view.setBackgroundTintList(ColorStateList.valueOf(color("#FFD166"))); view.setMinHeight(dp(32)); view.setMinimumHeight(dp(32)); view.setMinWidth(0); view.setMinimumWidth(0); view.setPadding(dp(7), dp(3), dp(7), dp(3)); view.setOnClickListener(ignored -> action.run()); return view; }
    /**
     * Converts dp to pixels with rounding; at density 2.75, 6dp is 16.5 and rounds to 17px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int color(String value) {
        try {
            if (value.startsWith("rgba")) {
                // Strips "rgba(" and the closing bracket; alpha is a 0–1 fraction scaled to 255,
                // so "rgba(0,0,0,0.5)" gives alpha 127.
                String[] parts = value.substring(5, value.length() - 1).split(",");
                return Color.argb((int) (Float.parseFloat(parts[3]) * 255), Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(value);
        } catch (Exception error) { return Color.WHITE; }
    }

    @Override protected void onPause() {
        // Stops the loop, pauses the script, then applies the events of a final snapshot so
        // pending saves still happen.
        active = false; handler.removeCallbacks(frame); if (scope != null) evaluate("NativeGame.pause()");
        if (column != null) consume(state(true)); pendingSpeech = ""; if (tts != null) tts.stop();
        // Bumping the generation drops tones still queued on the audio thread.
        audioGeneration++; if (ads != null) ads.pause(); super.onPause();
    }

    @Override protected void onResume() {
        super.onResume(); active = true;
        // Removing the callback first keeps a single loop; on first start this also cancels the
        // frame post made in onCreate.
        if (column != null) { handler.removeCallbacks(frame); reload(); handler.post(frame); }
        if (ads != null) ads.resume();
    }

    /**
     * Handles back in priority order: resume a pause, leave a game, close a modal, return to the
     * campaign tab, and only then finish.
     */
    private void handleBack() {
        if (snapshot.optBoolean("paused")) { dispatch("resume", null); return; }
        if (snapshot.optBoolean("game")) { call("closeResultsToMap()"); return; }
        if (!snapshot.optString("modalId").isEmpty()) { call("MochiMobile.back()"); return; }
        if (!snapshot.optString("tab").equals("campaign")) { call("switchAppTab('campaign')"); return; }
        finish();
    }

    @Override public void onBackPressed() { handleBack(); }

    @Override protected void onDestroy() {
        active = false; handler.removeCallbacks(frame);
        // shutdown lets a tone already running finish while queued ones see the new generation and
        // return early.
        if (tts != null) tts.shutdown(); audioGeneration++; audio.shutdown();
        if (ads != null) ads.destroy(); super.onDestroy();
    }

    /**
     * Draws the script's command list in a 360×168 logical space, scaled evenly and centred in the
     * view.
     */
    private final class Arcade extends View {
        JSONArray commands = new JSONArray();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Gradients cached by their first and last stop colours.
        LongSparseArray<LinearGradient> gradients = new LongSparseArray<>();
        Arcade() { super(MainActivity.this); setContentDescription("native-arcade"); }
        protected void onDraw(Canvas c) {
            // For a 720×500px view the scale is min(2, 2.98) = 2, so the drawing is 720×336 and is
            // shifted down by 82px.
            super.onDraw(c); c.save(); float scale = Math.min(getWidth() / 360f, getHeight() / 168f);
            c.translate((getWidth() - 360f * scale) / 2f, (getHeight() - 168f * scale) / 2f);
            c.scale(scale, scale); if (commands != null)
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.optJSONObject(i); float x = (float) command.optDouble("x"), y = (float) command.optDouble("y");
                // Resetting per command keeps shader and style from leaking between commands; a
                // gradient colour object fails this parse and falls back to white until the shader
                // below takes over.
                paint.reset(); paint.setAntiAlias(true); paint.setColor(color(command.optString("color", "#FFFFFF"))); String op = command.optString("op");
                if (op.equals("text")) {
                    // Joins every digit in the font string into the size, so "bold 18px" gives 18;
                    // a string without digits uses 14.
                    String font = command.optString("font", "14px"); paint.setTextSize(font.replaceAll("[^0-9]", "").isEmpty() ? 14 : Float.parseFloat(font.replaceAll("[^0-9]", "")));
                    paint.setTypeface(font.contains("bold") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    paint.setTextAlign(command.optString("align").equals("center") ? Paint.Align.CENTER : command.optString("align").equals("right") ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    // A "middle" baseline moves the text down by half its ascent-plus-descent so
                    // it is centred on y.
                    if (command.optString("baseline").equals("middle")) y -= (paint.ascent() + paint.descent()) / 2f; c.drawText(command.optString("text"), x, y, paint);
                } else {
                    JSONObject fill = command.optJSONObject("color");
                    if (fill != null) {
                        JSONArray stops = fill.optJSONArray("stops");
                        // Only the first and last stops are used, as a vertical gradient across
                        // the full 168-unit height whatever the rectangle's position.
                        if (stops != null && stops.length() >= 2) {
                            int top = color(stops.optJSONArray(0).optString(1));
                            int bottom = color(stops.optJSONArray(stops.length() - 1).optString(1));
                            // Packs both colours into one key; masking keeps a negative bottom
                            // colour from sign-extending over the top colour's high bits.
                            long key = (((long) top) << 32) | (bottom & 0xFFFFFFFFL);
                            LinearGradient shader = gradients.get(key);
                            if (shader == null) {
                                shader = new LinearGradient(0, 0, 0, 168, top, bottom, Shader.TileMode.CLAMP);
                                gradients.put(key, shader);
                            }
                            paint.setShader(shader);
                        }
                    }
                    // Stroke width comes from "line", 1 by default; operations other than text and
                    // stroke are filled.
                    if (op.equals("stroke")) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((float) command.optDouble("line", 1)); }
                    // Every non-text command is drawn as a rectangle from x,y with width w and
                    // height h.
                    c.drawRect(x, y, x + (float) command.optDouble("w"), y + (float) command.optDouble("h"), paint);
                }
            }
            c.restore();
        }
    }
}
