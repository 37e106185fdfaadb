/*
 * Converts space-separated utility class strings into Android styling values. It covers dp sizes,
 * a spacing scale of 4 dp per unit, named and pixel text sizes, palette colors with opacity,
 * padding, corner radii and a GradientDrawable background with a stroke. Two bundled fonts are
 * loaded once and reused for every text view. Named game classes (map-node-*, btn-disney-*) are
 * checked after the generic bg, border and gradient classes and override them.
 */
package com.selnevel.game;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

final class NativeSkin {
	final Activity activity; final Typeface quicksand; final Typeface baloo;
	NativeSkin(Activity activity) { this.activity = activity; quicksand = Typeface.createFromAsset(activity.getAssets(), "fonts/quicksand.ttf"); baloo = Typeface.createFromAsset(activity.getAssets(), "fonts/baloo2.ttf"); }

	int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

	/**
	 * Returns group 1 of the first match anywhere in the string, or null.
	 */
	String match(String value, String pattern) { java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(pattern).matcher(value); return matcher.find() ? matcher.group(1) : null; }

	/**
	 * The token must stand alone between spaces; the number is multiplied by 4 and then converted
	 * to dp, so "gap-2.5" gives 10 dp, or 20 px at density 2. Non-numeric values such as w-full
	 * fall back.
	 */
	int length(String classes, String key, int fallback) { String value = match(classes, "(?:^| )" + key + "-([0-9.]+)(?: |$)"); return value == null ? fallback : dp(Float.parseFloat(value) * 4); }

	/**
	 * A text-[Npx] token wins and is used as the size number directly; otherwise the first listed
	 * name present is used, so text-sm gives 14.
	 */
	int size(String classes, int fallback) { String arbitrary = match(classes, "(?:^| )text-\\[([0-9]+)px\\]"); if (arbitrary != null) return Integer.parseInt(arbitrary); String[] names = { "xs", "sm", "base", "lg", "xl", "2xl", "3xl", "4xl", "5xl" }; int[] values = { 12, 14, 16, 18, 20, 24, 30, 36, 48 }; for (int i = 0; i < names.length; i++) if (Arrays.asList(classes.split(" ")).contains("text-" + names[i])) return values[i]; return fallback; }

	/**
	 * The input has the form "name/percent". Palette names map to hex, and other names go to
	 * Color.parseColor. The percent is scaled by 2.55 into alpha, so "white/50" gives alpha 127
	 * over white. Any parse error returns transparent.
	 */
	int color(String value) { try { String[] parts = value.split("/"); String name = parts[0]; java.util.Map<String, String> palette = new java.util.HashMap<>(); palette.put("white", "#FFFFFF"); palette.put("black", "#000000"); palette.put("gray-100", "#F3F4F6"); palette.put("gray-200", "#E5E7EB"); palette.put("gray-300", "#D1D5DB"); palette.put("gray-400", "#9CA3AF"); palette.put("gray-700", "#374151"); if (name.equals("transparent")) return Color.TRANSPARENT; int base = Color.parseColor(palette.getOrDefault(name, name)); return parts.length > 1 ? (((int) (Float.parseFloat(parts[1]) * 2.55f) << 24) | (base & 0xFFFFFF)) : base; } catch (Exception ignored) { return Color.TRANSPARENT; } }

	/**
	 * Brackets are stripped before parsing, so "bg-[#FFD166]/50" becomes "#FFD166/50"; gray-N
	 * takes no opacity.
	 */
	Integer shade(String classes, String prefix) { String token = match(classes, "(?:^| )" + prefix + "-(\\[#[0-9A-Fa-f]+\\](?:/[0-9]+)?|white(?:/[0-9]+)?|black(?:/[0-9]+)?|gray-[0-9]+|transparent)(?: |$)"); return token == null ? null : color(token.replace("[", "").replace("]", "")); }

	/**
	 * Padding cascades from p to px/py to the individual sides, in left, top, right, bottom order;
	 * "p-2 px-4 pt-1" gives 16, 4, 16 and 8 dp.
	 */
	int[] padding(String classes) { int p = length(classes, "p", 0), x = length(classes, "px", p), y = length(classes, "py", p); return new int[] { length(classes, "pl", x), length(classes, "pt", y), length(classes, "pr", x), length(classes, "pb", y) }; }

	/**
	 * The first listed class found wins; rounded-full uses 999 dp to form a pill.
	 */
	int radius(String classes) { String[] names = { "rounded-full", "rounded-3xl", "rounded-2xl", "rounded-xl", "rounded-lg", "rounded-md", "rounded" }; int[] values = { 999, 24, 16, 12, 8, 6, 4 }; for (int i = 0; i < names.length; i++) if (Arrays.asList(classes.split(" ")).contains(names[i])) return dp(values[i]); return 0; }

	/**
	 * Own-class color and size override the passed values; text is always bold, with font padding
	 * off.
	 */
	void text(TextView view, String classes, int color, int size, boolean cartoon) { Integer customColor = shade(classes, "text"); view.setTextColor(customColor == null ? color : customColor); view.setTextSize(size(classes, size)); Typeface base = cartoon || classes.contains("font-cartoon") ? baloo : quicksand; view.setTypeface(Typeface.create(base, Typeface.BOLD)); view.setIncludeFontPadding(false); if (classes.contains("text-center") || classes.contains("justify-center")) view.setGravity(Gravity.CENTER); if (classes.contains("truncate")) { view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); } }

	/**
	 * A bare "border" gives a quarter of dp(4), about 1 dp, while "border-N" ends up as dp(N).
	 * Gradient stops are collected from, via, to, in that order.
	 */
	void apply(View view, String classes) { Integer background = shade(classes, "bg"); Integer border = shade(classes, "border"); float stroke = length(classes, "border", Arrays.asList(classes.split(" ")).contains("border") ? dp(4) : 0) / 4f; String explicit = match(classes, "(?:^| )border-([0-9.]+)(?: |$)"); if (explicit != null) stroke = dp(Float.parseFloat(explicit)); java.util.ArrayList<Integer> gradient = new java.util.ArrayList<>();
		for (String side : new String[] { "from", "via", "to" }) { Integer color = shade(classes, side); if (color != null) gradient.add(color); }
		// These game classes replace the generic colors and stroke; locked cards are also dimmed
		// to 80% alpha.
		if (classes.contains("map-node-card")) { background = color("#FFFDF7"); border = color("#5C2C16"); stroke = dp(3); }
		if (classes.contains("map-node-locked")) { background = color("#E2E8CE"); border = color("#7F8C72"); stroke = dp(3); view.setAlpha(.8f); }
		if (classes.contains("map-node-boss")) { gradient.clear(); gradient.add(color("#FFF0F3")); gradient.add(color("#FFD8BE")); border = color("#9B2226"); stroke = dp(3); }
		// Each entry holds a name, light, dark and border color. Gold gets dark text and the rest
		// white, and a later matching entry overrides an earlier one.
		for (String[] style : new String[][] { { "gold", "#FFD166", "#F4A261", "#5C2C16" }, { "green", "#52B788", "#2D6A4F", "#1B4332" }, { "red", "#FF6B6B", "#D90429", "#640D14" }, { "purple", "#9D4EDD", "#5A189A", "#240046" } }) {
			if (classes.contains("btn-disney-" + style[0])) { gradient.clear(); gradient.add(color(style[1])); gradient.add(color(style[2])); border = color(style[3]); stroke = dp(2.5f); if (view instanceof TextView) ((TextView) view).setTextColor(color(style[0].equals("gold") ? "#4A2511" : "#FFFFFF")); } }
		// A gradient needs at least two stops, so a lone from- color falls back to the solid
		// background.
		GradientDrawable drawable = new GradientDrawable(); if (gradient.size() > 1) { int[] colors = new int[gradient.size()]; for (int i = 0; i < colors.length; i++) colors[i] = gradient.get(i); drawable.setColors(colors); drawable.setOrientation(classes.contains("to-r") ? GradientDrawable.Orientation.LEFT_RIGHT : classes.contains("to-br") ? GradientDrawable.Orientation.TL_BR : GradientDrawable.Orientation.TOP_BOTTOM); } else drawable.setColor(background == null ? Color.TRANSPARENT : background);
		// Stroke width is added to padding on every side, even when no border color is drawn.
		drawable.setCornerRadius(radius(classes)); if (border != null) drawable.setStroke(Math.round(stroke), border); view.setBackground(drawable); int[] padding = padding(classes); int strokeWidth = Math.round(stroke); view.setPadding(padding[0] + strokeWidth, padding[1] + strokeWidth, padding[2] + strokeWidth, padding[3] + strokeWidth);
		// Platform button defaults are cleared so the drawable and padding above control the look;
		// only btn-disney buttons get elevation.
		if (view instanceof Button) { Button button = (Button) view; button.setAllCaps(false); button.setMinimumHeight(0); button.setMinHeight(0); button.setMinimumWidth(0); button.setMinWidth(0); button.setStateListAnimator(null); button.setElevation(classes.contains("btn-disney") ? dp(3) : 0); button.setBackgroundTintList(null); }
	}
}
