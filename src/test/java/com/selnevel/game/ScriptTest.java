/*
 * Checks the round rules of native-game.js through Script, with each clock value chosen by a T
 * call, and reads globals such as round and profile directly. level(n) gives a profile with the
 * earlier levels won and level n started at time 0. Results are joined into one string in
 * JavaScript, so each assertion compares several values at once.
 */
package com.selnevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The round rules of native-game.js, driven through NativeGame with chosen times. Rhino takes the
 * JVM for Android when android-all is on the class path, so this runs under Robolectric too. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
    /** A script with levels 1 to n - 1 won, and level n started at time 0. */
    static Script level(int n) {
        // For n = 3 this builds "1":1,"2":1; for n = 1 the levels object is empty.
        StringBuilder won = new StringBuilder();
        for (int i = 1; i < n; i++) won.append(i > 1 ? "," : "").append('"').append(i).append("\":1");
        Script script = new Script("{\"levels\":{" + won + "}}");
        // T(0) sets the clock before the level starts, so round times count from 0; the closing
        // S() clears the start's events.
        script.js("T(0); NativeGame.action('call', 'startCampaignLevel(" + n + ")'); S()");
        return script;
    }

    @Test public void rightWordIsCaseInsensitiveAndPaysWrongWordCostsAHeart() {
        Script game = level(1);
        // An upper-case word is accepted: combo 1, next word index 1, 100 + 1 coins, progress 1/6.
        game.js("typeWord(targetText().toUpperCase())");
        assertEquals("1 1 101 1/6", game.js("var s = S().stats; s.combo + ' ' + round.index + ' ' + profile.coins + ' ' + s.progress"));
        game.js("typeWord('zzz')");
        // A wrong word resets the combo, takes one of three hearts and queues an error event.
        assertEquals("0 ❤️❤️ error", game.js("var s = S(); s.stats.combo + ' ' + s.stats.hearts + ' ' + s.events.pop().value.kind"));
        // The input is cleared after every submitted word, right or wrong.
        assertEquals("", game.js("S().stats.input"));
    }

    @Test public void bombCostsTwoHeartsAndAShieldTakesTheBlowInstead() {
        Script game = level(1);
        game.js("for (var i = 0; i < 4; i++) typeWord(targetText())");
        assertEquals("bomb", game.js("currentWord().kind"));
        // The shield absorbs the bomb, leaving 3 hearts and no shield.
        game.js("round.shield = 1; typeWord('zzz')");
        assertEquals("3 0", game.js("round.hearts + ' ' + round.shield"));
        game.js("typeWord('zzz')");
        // Without a shield the bomb costs two hearts, 3 → 1.
        assertEquals(1, game.number("round.hearts"));
    }

    @Test public void timerRunsAtMostOneSecondATickAndStopsWhileFrozen() {
        Script game = level(1);
        assertEquals(48, game.number("S().stats.time"));
        // Five seconds after T(0) only one second is taken, 48 → 47.
        game.js("T(5000)");
        assertEquals(47, game.number("S().stats.time"));
        // From here to T(11000), with freeze used at 9000, the time only drops from 47 to 46.
        game.js("for (var i = 0; i < 4; i++) typeWord(targetText()); T(6000)");
        assertEquals("47 #0077B6", game.js("var s = T(7000); s.stats.time + ' ' + s.canvas[4].color"));
        game.js("T(8000)");
        game.js("T(9000); usePowerUp('freeze'); T(10000); T(11000)");
        assertEquals(46, game.number("S().stats.time"));
        // Ticks run well past the time left, so the round ends with the results modal and no
        // stars.
        game.js("for (var t = 12000; t < 70000; t += 1000) T(t)");
        assertEquals("modal-results true 0", game.js("var s = S(); s.modalId + ' ' + s.finished + ' ' + round.stars"));
        // A lost level is not recorded as won.
        assertEquals(0, game.number("profile.levels[1] || 0"));
    }

    @Test public void winStarsFollowHeartsLostAndOpenTheNextLevel() {
        for (int lost = 0; lost < 3; lost++) {
            Script game = level(1);
            // Wrong words first, then ticks at 30 and 31 s, then the rest of the round typed
            // correctly.
            game.js("for (var i = 0; i < " + lost + "; i++) typeWord('zzz'); T(30000); T(31000);"
                    + "while (!round.finished) typeWord(targetText())");
            int stars = 3 - lost;
            // Six right words pay 6, each star pays 5: with one heart lost, 2 stars give 106 + 10
            // = 116. Wrong words cost no coins.
            assertEquals(stars + " " + (106 + 5 * stars) + " win", game.js("round.stars + ' ' + profile.coins + ' ' + S().events.pop().value.kind"));
            // Winning opens level 2 only, and the round's WPM becomes the best.
            assertEquals("true true false", game.js("var s = S(true); levelOpen(2) + ' ' + (s.best == round.wpm) + ' ' + levelOpen(3)"));
            game.js("NativeGame.action('results-map', null)");
            assertEquals("false campaign " + stars, game.js("var s = S(true); s.game + ' ' + s.tab + ' ' + s.stars"));
        }
    }

    @Test public void lockedLevelDoesNotStartAndLevelsGrowWithIceBeforeBomb() {
        Script game = new Script();
        // Level 2 is locked on an empty profile, so no round starts and its button is disabled.
        game.js("startCampaignLevel(2)");
        assertEquals("false true", game.js("S().game + ' ' + S(true).content.children[1].children[1].disabled"));
        game = level(11);
        // Level 11 has 7 words of at most five letters.
        assertEquals("7 true", game.js("round.words.length + ' ' + round.words.every(function (w) { return w.en.length <= 5; })"));
        game = level(100);
        // Level 100 has 15 words, with ice at 3 and 7 and bombs at 4 and 9.
        assertEquals("15 ice bomb ice bomb", game.js("round.words.length + ' ' + [3, 4, 7, 9].map(function (i) { return round.words[i].kind; }).join(' ')"));
    }

    @Test public void bossLevelOffersOneTowerBuffAtHalfTheWords() {
        Script game = level(10);
        game.js("for (var i = 0; i < 3; i++) typeWord(targetText())");
        // The buff modal holds the round: playing is false while it is open.
        assertEquals("modal-tower-buff false", game.js("var s = S(true); s.modalId + ' ' + s.playing"));
        game.js("T(1000); NativeGame.action('buff-time', null)");
        // The time buff leaves 58 seconds and the round plays again.
        assertEquals("58 true", game.js("var s = S(); s.stats.time + ' ' + s.playing"));
        game.js("typeWord(targetText())");
        // Later words do not reopen the modal.
        assertEquals("", game.js("S().modalId"));
    }

    @Test public void powerUpsCostCoinsAndDoNothingButSoundWhenShort() {
        Script game = level(1);
        game.js("usePowerUp('zap'); usePowerUp('freeze')");
        // Zap 40 and freeze 30, with the zapped word paying 1: 100 − 40 + 1 − 30 = 31.
        assertEquals("31 1/6", game.js("profile.coins + ' ' + S().stats.progress"));
        // S() first drains the events, so events[0] is the shield's error; 50 is more than 31, so
        // nothing is bought.
        game.js("S(); usePowerUp('shield')");
        assertEquals("31 0 error", game.js("var s = S(); profile.coins + ' ' + s.stats.shield + ' ' + s.events[0].value.kind"));
    }

    @Test public void skipLosesAHeartWithoutCoinsEvenWithAShield() {
        Script game = level(1);
        game.js("round.shield = 1; typeWord(targetText()); skipCurrentWord()");
        // The skip takes a heart despite the shield, ends the combo and pays nothing: 2 hearts,
        // shield 1, 101 coins, 2/6.
        assertEquals("2 1 0 101 2/6", game.js("var s = S().stats; round.hearts + ' ' + s.shield + ' ' + s.combo + ' ' + profile.coins + ' ' + s.progress"));
    }

    @Test public void pauseStopsTheTimerUntilResumed() {
        Script game = level(1);
        // Pausing first queues a save event.
        assertEquals("save", game.js("NativeGame.pause(); S().events[0].type"));
        game.js("T(1000); T(2000)");
        // Ticks while paused change nothing: time stays 48.
        assertEquals("true false 48", game.js("var s = S(); s.paused + ' ' + s.playing + ' ' + s.stats.time"));
        game.js("NativeGame.action('resume', null); T(3000)");
        // After resuming, the next tick takes one second again.
        assertEquals(47, game.number("S().stats.time"));
    }

    @Test public void feverDoublesCoinsFromTwelveInARow() {
        // Level 99 has enough words for twelve in a row.
        Script game = level(99);
        game.js("for (var i = 0; i < 11; i++) typeWord(targetText())");
        // Eleven words at 1 coin each make 111, one short of fever.
        assertEquals("🔥 11/12 111", game.js("S().stats.fever + ' ' + profile.coins"));
        game.js("typeWord(targetText())");
        // The twelfth word starts fever and pays 2: 113.
        assertEquals("🔥 FEVER x2 113", game.js("S().stats.fever + ' ' + profile.coins"));
    }

    @Test public void wpmCountsLettersOfRightWordsOverMinutesPlayed() {
        Script game = level(1);
        // A ten-letter word, then ticks up to 30 s, give the 4 WPM asserted below.
        game.js("round.words[0].en = 'abcdefghij'; typeWord(targetText()); T(1000); T(2000); for (var t = 2000; t <= 30000; t += 1000) T(t)");
        assertEquals(4, game.number("S().stats.wpm"));
    }

    @Test public void keystrokesSoundTheCurrentPackAndPianoFollowsTheLetter() {
        Script game = level(1);
        // S() drains the events, so events[0] is this keystroke's sound.
        game.js("S(); NativeGame.action('input', 'a')");
        assertEquals("blue_switch", game.js("S().events[0].value.kind"));
        // Two cycles from the starting pack give piano; after "ab" the input goes back to "a", and
        // that keystroke sounds a note.
        game.js("cycleSwitchSoundPack(); cycleSwitchSoundPack(); S(); NativeGame.action('input', 'ab'); NativeGame.action('input', 'a')");
        assertEquals("piano 277.19", game.js("var e = S().events; e[0].value.kind + ' ' + e[0].value.frequency.toFixed(2)"));
    }

    @Test public void speechQueuesEachNewWordOnlyWithAutoSpeak() {
        Script game = new Script();
        // Starting a level queues a speak event whose JSON value names the language.
        assertEquals("en-US", game.js("T(0); startCampaignLevel(1); JSON.parse(S().events[0].value).language"));
        game.js("toggleAutoSpeak(); typeWord(targetText())");
        // With auto speak off, the next word queues no speech.
        assertEquals(0, game.number("S().events.filter(function (e) { return e.type == 'speak'; }).length"));
        game.js("NativeGame.action('language', 'vi'); speakCurrentTargetWord(false)");
        // Speaking by hand still works, and the vi language speaks as vi-VN.
        assertEquals("vi-VN", game.js("JSON.parse(S().events[0].value).language"));
    }

    @Test public void localizeFollowsTheLanguage() {
        Script game = new Script();
        // In the default language, localize maps known Vietnamese labels and leaves other text
        // unchanged.
        assertEquals("100 Levels|Mochi", game.js("localize('100 Màn') + '|' + localize('Mochi')"));
        game.js("NativeGame.action('language', 'bilingual')");
        // bilingual gives both texts; nodiac removes diacritics; vi keeps the text as it is.
        assertEquals("Thoát / Quit", game.js("NativeGame.localize('Thoát')"));
        game.js("NativeGame.action('language', 'nodiac')");
        assertEquals("Dan & Giai Ma", game.js("NativeGame.localize('Đàn & Giải Mã')"));
        game.js("NativeGame.action('language', 'vi')");
        assertEquals("Quán Mèo", game.js("NativeGame.localize('Quán Mèo')"));
    }

    @Test public void wordsFollowTheLanguageAndNodiacAcceptsPlainLetters() {
        Script game = new Script("{\"language\":\"nodiac\"}");
        // The first word is replaced after the start, so the snapshot shows its text.
        game.js("T(0); startCampaignLevel(1); round.words[0] = {en: 'fish', vi: 'cá', topic: 'Động vật', kind: 'normal'}");
        assertEquals("ca fish", game.js("var s = S().stats; s.target + ' ' + s.translation"));
        // In nodiac the text with diacritics is accepted as well as the plain one.
        game.js("typeWord('cá')");
        assertEquals(1, game.number("S().stats.combo"));
        game.js("NativeGame.action('language', 'bilingual')");
        // In bilingual, word index 1 shows its Vietnamese text.
        assertTrue(game.js("wordText(round.words[1], 1)").equals(game.js("round.words[1].vi")));
    }

    @Test public void practiceCountFallsBackToTenOutOfRange() {
        Script game = new Script();
        // Counts from 5 to 30 are kept; empty, out of range or non-numeric counts become 10.
        assertEquals("10 5 30 10 10 10", game.js("['', '5', '30', '4', '31', 'abc'].map(function (c) { profile.count = c; return practiceCount(); }).join(' ')"));
        game.js("profile.topic = 'animals'; profile.count = '6'; startPractice('piano')");
        // The animals topic picks only words of that topic, six of them.
        assertEquals("6 true", game.js("round.words.length + ' ' + round.words.every(function (w) { return w.topic == 'Động vật'; })"));
    }

    @Test public void pianoRoundPlaysPianoWhateverThePack() {
        Script game = new Script();
        game.js("T(0); startPractice('piano'); S(); NativeGame.action('input', 'c')");
        // A piano round sounds piano keys whatever the pack; the frequency follows the letter.
        assertEquals("piano 293.67", game.js("var e = S().events[0].value; e.kind + ' ' + e.frequency.toFixed(2)"));
    }

    @Test public void dictationMasksTheTargetAndHintsRevealOneLetterEach() {
        Script game = new Script();
        game.js("T(0); startPractice('dictation'); round.words[0].en = 'moon'");
        // The target is masked letter by letter while the snapshot flags dictation.
        assertEquals("____ true", game.js("var s = S().stats; s.target + ' ' + s.dictation"));
        // Six hints on a four-letter word reveal it fully; extra hints add nothing.
        game.js("for (var i = 0; i < 6; i++) revealDictationHint()");
        assertEquals("moon", game.js("S().stats.target"));
        game.js("typeWord('moon')");
        // The next word starts with no letters revealed.
        assertEquals("1/10 0", game.js("S().stats.progress + ' ' + round.revealed"));
        game = level(1);
        game.js("revealDictationHint()");
        // Hints do nothing outside dictation.
        assertEquals(0, game.number("round.revealed"));
    }

    @Test public void ghostFinishingFirstLosesTheRace() {
        // A best of 40 makes the ghost run at 40 WPM.
        Script game = new Script("{\"best\":40}");
        game.js("T(0); startRace(); var letters = round.words.reduce(function (n, w, i) { return n + wordText(w, i).length; }, 0)");
        // The race time is 0.3 s per letter, rounded up: 50 letters give 15 s.
        assertEquals("true 👻 40 WPM", game.js("var s = S().stats; (s.time == Math.ceil(letters * 0.3)) + ' ' + s.stage"));
        game.js("for (var t = 1000; !round.finished; t += 1000) T(t)");
        // The round ends when the ghost's time runs out: race lost, none counted, coins unchanged.
        assertEquals("true false 0 100", game.js("(t - 1000 == Math.ceil(letters * 0.3) * 1000) + ' ' + round.won + ' ' + profile.races + ' ' + profile.coins"));
    }

    @Test public void tycoonIncomeIsCappedAtTwoHoursAndClaimStartsAgain() {
        Script game = new Script("{\"lastClaim\":1000,\"tycoonLevel\":3}");
        // Level 3 earns 6 coins a minute, so 60 s after the last claim 6 are pending.
        assertEquals("0 6", game.js("S().pending + ' ' + (T(61000), S().pending)"));
        game.js("now = 1000 + 500 * 60000");
        // After 500 minutes the pending sum stops at two hours: 120 × 6 = 720.
        assertEquals(720, game.number("S().pending"));
        game.js("claimTycoonIdleCoins()");
        // Claiming adds the 720 to the 100 coins and restarts the count.
        assertEquals("820 0", game.js("profile.coins + ' ' + S().pending"));
        game.js("upgradeTycoon(); upgradeTycoon(); upgradeTycoon()");
        // Two upgrades cost 700 in all (820 → 120) and reach level 5; the third does nothing.
        assertEquals("5 120", game.js("profile.tycoonLevel + ' ' + profile.coins"));
        game.js("upgradeTycoon()");
        assertEquals("5 120", game.js("profile.tycoonLevel + ' ' + profile.coins"));
    }

    @Test public void eggsHatchOnlyUnownedPetsWhileCoinsLast() {
        Script game = new Script("{\"coins\":250,\"pets\":[\"cat\",\"dog\",\"fish\"]}");
        game.js("hatchEgg()");
        // A hatch costs 100 and gives the one pet not yet owned.
        assertEquals("cat,dog,fish,bird 150", game.js("profile.pets + ' ' + profile.coins"));
        game.js("hatchEgg(); profile.pets = ['cat']; profile.coins = 99; hatchEgg(); choosePet('dog')");
        // With 99 coins no egg hatches, and an unowned pet cannot be chosen, so pet stays empty.
        assertEquals("cat 99 ", game.js("profile.pets + ' ' + profile.coins + ' ' + profile.pet"));
    }

    @Test public void eachPetPassiveAppliesAtTheRoundStart() {
        String[] pets = { "cat", "dog", "bird", "fish" };
        // Each pet's bonus: cat a fourth heart, dog 58 seconds, bird a shield, fish an extra coin
        // on the first word.
        String[] effects = { "4 48 0 101", "3 58 0 101", "3 48 1 101", "3 48 0 102" };
        for (int i = 0; i < pets.length; i++) {
            Script game = new Script("{\"pets\":[\"" + pets[i] + "\"],\"pet\":\"" + pets[i] + "\"}");
            game.js("T(0); startCampaignLevel(1); typeWord(targetText())");
            assertEquals(pets[i], effects[i], game.js("var s = S().stats; round.hearts + ' ' + s.time + ' ' + s.shield + ' ' + profile.coins"));
        }
    }

    @Test public void dailyGiftStreakGrowsOnConsecutiveDaysUpToSevenAndRestartsAfterAGap() {
        Script game = new Script("{\"coins\":0}");
        // noon is built in local time, so day changes fall where the script counts them; the
        // second claim on one day does nothing.
        game.js("var day = 86400000, noon = Date.UTC(2026, 11, 15, 12) + new Date(Date.UTC(2026, 11, 15, 12)).getTimezoneOffset() * 60000;"
                + "T(noon); claimDailyGift(); claimDailyGift(); T(noon + day); claimDailyGift()");
        // Day 1 pays 20, day 2 pays 40: streak 2, 60 coins.
        assertEquals("2 60", game.js("profile.streak + ' ' + profile.coins"));
        game.js("T(noon + 3 * day); claimDailyGift()");
        // After a missed day the streak restarts at 1, paying 20.
        assertEquals("1 80", game.js("profile.streak + ' ' + profile.coins"));
        game.js("profile.streak = 7; T(noon + 4 * day); claimDailyGift()");
        // The streak stays at 7, paying 140: 80 + 140 = 220.
        assertEquals("7 220", game.js("profile.streak + ' ' + profile.coins"));
    }

    @Test public void wheelSpinsOnceADay() {
        Script game = new Script("{\"coins\":0}");
        game.js("T(Date.UTC(2026, 11, 15, 12)); spinWheel(); spinWheel(); openDailyAndWheelModal();"
                + "function spin() { return S(true).modal.children[0].children.filter(function (c) { return c.id == 'daily-spin'; })[0].disabled; }");
        // The second spin that day is refused, so coins equal the one prize and the button is
        // disabled.
        assertEquals("true true", game.js("([10, 20, 30, 50, 80, 100].indexOf(profile.coins) >= 0 && profile.coins == profile.prize) + ' ' + spin()"));
        game.js("T(Date.UTC(2026, 11, 16, 12))");
        // The next day the spin button is enabled again.
        assertEquals("false", game.js("spin() + ''"));
        game.js("spinWheel()");
        assertEquals("true true", game.js("(profile.coins > profile.prize) + ' ' + spin()"));
    }

    @Test public void trophiesFollowTheProfile() {
        Script game = new Script("{\"levels\":{\"1\":3,\"2\":3,\"3\":3,\"4\":3,\"5\":3,\"6\":3,\"7\":3,\"8\":3,\"9\":3},\"best\":39,\"races\":1}");
        // With nine levels and a best of 39 only the first and race trophies hold.
        assertEquals("true,false,false,false,false,true", game.js("trophies().map(function (t) { return t[1]; }).join()"));
        game.js("profile.levels[10] = 3; profile.best = 40; profile.pets = ['cat']");
        // Level 10, a best of 40 and one pet unlock the rest.
        assertEquals("true,true,true,true,true,true", game.js("trophies().map(function (t) { return t[1]; }).join()"));
    }

    @Test public void badOrPartialSavedProfileFallsBackToANewOne() {
        // Text that is not JSON, or JSON that is not an object, gives a new profile; a partial one
        // keeps its fields and reads a truthy autoSpeak as true.
        assertEquals("100 en", new Script("not json").js("profile.coins + ' ' + S().language"));
        assertEquals("100", new Script("[1, 2]").js("profile.coins + ''"));
        assertEquals("7 vi true", new Script("{\"coins\":7,\"language\":\"vi\",\"autoSpeak\":\"yes\"}").js("var s = S(); s.coins + ' ' + s.language + ' ' + s.autoSpeak"));
    }
}
