/*
 * Drives the app under Robolectric on a fixed 360 by 740 dp screen to check the Cat Café and Egg
 * Hatch tabs. Each test builds an App, clicks tabs and buttons by label or id, then reads labels,
 * enabled states and the JSON state. Rebuilding an App from savedProfile shows that claims,
 * upgrades and pets outlast a restart.
 */
package com.selnevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tycoon and egg shop tabs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class TycoonShopTest {
    @Test public void tycoonLabelFollowsPendingAndClaimAndUpgradePay() {
        // With ten minutes pending the label reads 20. Claiming brings coins to 120, and paying
        // the 100 upgrade leaves 20, which is below the next price of 200, so that button is
        // disabled.
        long tenMinutesAgo = System.currentTimeMillis() - 600_000;
        App app = App.withProfile("{\"lastClaim\":" + tenMinutesAgo + "}").click("🧋\nCat Café").run(300);
        assertEquals("💰 Collect (20 🧋)", app.text("tycoon-claim"));
        app.click("tycoon-claim");
        assertEquals(120, app.state().optInt("coins"));
        assertEquals("💰 Collect (0 🧋)", app.text("tycoon-claim"));
        app.click("⬆️ Upgrade (100 🧋)");
        assertNotNull(app.view("Income: 4 🧋/min"));
        assertFalse(app.view("⬆️ Upgrade (200 🧋)").isEnabled());
        assertTrue(App.withProfile(app.savedProfile()).click("🧋\nCat Café").view("🐱 Shop level 2") != null);
    }

    @Test public void hatchedPetIsChosenAndAppliesToEveryRound() {
        App app = new App().click("🥚\nEgg Hatch").click("shop-egg");
        assertFalse(app.view("shop-egg").isEnabled());
        // Takes the single hatched pet's id from the saved JSON. If pets does not hold exactly one
        // word-character id, the regex finds no match and replaceAll returns the whole profile
        // unchanged.
        String pet = app.savedProfile().replaceAll(".*\"pets\":\\[\"(\\w+)\"\\].*", "$1");
        app.click("pet-" + pet);
        assertFalse(app.view("pet-" + pet).isEnabled());
        App again = App.withProfile(app.savedProfile()).click("level-1");
        String passive = again.state().optJSONObject("stats").optString("passive");
        assertTrue(passive, passive.matches("(🐱|🐶|🐦|🐟) .+: .+"));
        assertNotNull(again.view(passive));
    }
}
