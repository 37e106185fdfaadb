/*
 * Turns a JSON tree of HTML-like nodes into Android views. Each node carries tag, id, class,
 * attrs, children, style, value and disabled. render walks the tree recursively and passes text
 * color, size, a cartoon-font flag and a centering flag down to children, and NativeSkin turns
 * class strings into styling. User input reports through Action with the node id: clicks and
 * spinner picks send editorCommit true, and every text edit sends false. The renderer keeps the
 * button whose onclick is claimTycoonIdleCoins(), so updatePending can rewrite its label later.
 */
package com.selnevel.game;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRenderer {
	final Activity activity; final NativeSkin skin; final Action action; final Function<String, String> translate;
	/**
	 * claim stays null until such a button is rendered, and each later render replaces it.
	 */
	private Button claim; interface Action { void run(String id, String value, boolean editorCommit); }
	NativeRenderer(Activity activity, NativeSkin skin, Action action, Function<String, String> translate) { this.activity = activity; this.skin = skin; this.action = action; this.translate = translate; }

	/**
	 * Gathers the node's own text, then each child's text recursively, joined by single spaces
	 * with empty parts dropped; {"text":"Gold","children":[{"text":"12"},{"text":""}]} gives "Gold
	 * 12".
	 */
	String text(JSONObject object) { StringBuilder builder = new StringBuilder(object.optString("text")); JSONArray children = object.optJSONArray("children"); if (children != null) for (int i = 0; i < children.length(); i++) { String part = text(children.optJSONObject(i)); if (!part.isEmpty()) { if (builder.length() > 0) builder.append(' '); builder.append(part); } } return builder.toString().trim(); }
	/**
	 * The comparison avoids a needless setText; 40 coins gives the translated label followed by "
	 * (40 🧋)".
	 */
	void updatePending(int coins) { if (claim == null) return; String value = translate.apply("💰 Thu Hoạch") + " (" + coins + " 🧋)"; if (!claim.getText().toString().equals(value)) claim.setText(value); }
	View render(JSONObject node) {
		// A "modal-" wrapper with exactly one child is skipped, and that child becomes the root,
		// so the wrapper's classes are not applied.
		JSONArray modalChildren = node.optJSONArray("children"); if (node.optString("id").startsWith("modal-") && modalChildren != null && modalChildren.length() == 1) node = modalChildren.optJSONObject(0);
		return render(node, skin.color("#2D1E17"), 12, false, false);
	}

	/**
	 * Checks run in order: button or onclick, select, input/textarea, text-like leaf, then
	 * container. Inherited values reach descendants only through container and grid recursion.
	 */
	View render(JSONObject node, int inheritedColor, int inheritedSize, boolean inheritedCartoon, boolean inheritedCenter) {
		String tag = node.optString("tag"), id = node.optString("id"), classes = node.optString("class");
		JSONObject attrs = node.optJSONObject("attrs"); if (attrs == null) attrs = new JSONObject();
		JSONArray children = node.optJSONArray("children"); if (children == null) children = new JSONArray();
		// The node's own text color class overrides the inherited color.
		int color = skin.shade(classes, "text") == null ? inheritedColor : skin.shade(classes, "text");
		int size = skin.size(classes, inheritedSize);
		// Cartoon and center can only switch on going down the tree; h1 to h6 force cartoon.
		boolean cartoon = inheritedCartoon || classes.contains("font-cartoon") || tag.matches("h[1-6]");
		boolean center = inheritedCenter || classes.contains("text-center") || classes.contains("justify-center");

		// Any node with onclick becomes a Button, even a div, and its subtree collapses into one
		// label. The click sends only the id with a null value; the onclick string is read only to
		// find the claim button.
		if (tag.equals("button") || attrs.has("onclick")) {
			Button button = new Button(activity); button.setText(text(node)); skin.text(button, classes, color, size, cartoon); skin.apply(button, classes); button.setEnabled(!node.optBoolean("disabled")); button.setContentDescription(id);
			button.setOnClickListener(view -> action.run(id, null, true)); if (attrs.optString("onclick").equals("claimTycoonIdleCoins()")) claim = button; return button;
		}
		if (tag.equals("select")) {
			// labels and values are parallel arrays indexed by option position; if no option value
			// equals the node's value, selected stays 0.
			Spinner spinner = new Spinner(activity); String[] labels = new String[children.length()], values = new String[children.length()]; int selected = 0;
			for (int i = 0; i < children.length(); i++) { JSONObject option = children.optJSONObject(i); labels[i] = text(option); values[i] = option.optJSONObject("attrs") == null ? "" : option.optJSONObject("attrs").optString("value"); if (values[i].equals(node.optString("value"))) selected = i; }
			// Only getView is overridden, so the skin styles the shown selection and dropdown rows
			// keep the default layout.
			spinner.setAdapter(new android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, labels) { @Override public View getView(int position, View old, android.view.ViewGroup parent) { TextView item = (TextView) super.getView(position, old, parent); skin.text(item, classes, color, size, false); item.setMinimumHeight(0); item.setPadding(skin.dp(6), skin.dp(2), skin.dp(6), skin.dp(2)); return item; } });
			// The first selection callback comes from setSelection, not from the user, so it is skipped.
			skin.apply(spinner, classes); spinner.setMinimumHeight(0); spinner.setSelection(selected); spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() { boolean first = true; public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long identifier) { if (first) { first = false; return; } action.run(id, values[position], true); } public void onNothingSelected(android.widget.AdapterView<?> parent) {} });
			return spinner;
		}
		if (tag.equals("input") || tag.equals("textarea")) {
			// The initial text is set before the watcher is attached, so it does not fire the
			// action; every later change does.
			EditText field = new EditText(activity); field.setText(node.optString("value")); field.setHint(translate.apply(attrs.optString("placeholder"))); skin.text(field, classes, color, size, cartoon); skin.apply(field, classes); if (attrs.optString("type").equals("number")) field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); field.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
 public void onTextChanged(CharSequence value, int start, int before, int count) {} public void afterTextChanged(Editable value) { action.run(id, value.toString(), false); } }); return field;
		}

		// A node that is neither flex nor grid and whose children are all #text, span, strong,
		// small or b is flattened into one TextView. flex is an exact token match, while grid is a
		// substring match.
		boolean flex = Arrays.asList(classes.split(" ")).contains("flex"); boolean inline = !flex && !classes.contains("grid") && children.length() > 0; for (int i = 0; i < children.length(); i++) if (!Arrays.asList("#text", "span", "strong", "small", "b").contains(children.optJSONObject(i).optString("tag"))) inline = false;
		// center is applied only to these leaves; skin.text separately centers by the node's own
		// classes.
		if (tag.equals("#text") || Arrays.asList("span", "h1", "h2", "h3", "h4", "p", "label", "option").contains(tag) || inline) { TextView label = new TextView(activity); label.setText(text(node)); skin.text(label, classes, color, size, cartoon); skin.apply(label, classes); if (center) label.setGravity(Gravity.CENTER); return label; }
		// Rows come only from flex without flex-col; items-center centers across the layout axis.
		LinearLayout container = new LinearLayout(activity); boolean row = flex && !classes.contains("flex-col"); container.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); container.setBaselineAligned(false); if (classes.contains("items-center")) container.setGravity((row ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL));
		// gap wins over space-y, and both fall back to 0; grid-cols-3 yields 3 columns.
		int spacing = skin.length(classes, "gap", skin.length(classes, "space-y", 0)); String column = skin.match(classes, "grid-cols-([0-9]+)"); int columns = column == null ? 1 : Integer.parseInt(column);
		// Children are chunked into rows of equal-weight cells, and a short last row is padded
		// with blank views so widths stay equal. For 5 children in 3 columns the rows are [0,1,2]
		// and [3,4,blank].
		if (columns > 1) { container.setOrientation(LinearLayout.VERTICAL); for (int first = 0; first < children.length(); first += columns) { LinearLayout line = new LinearLayout(activity); line.setBaselineAligned(false); for (int i = 0; i < columns; i++) { View cell = first + i < children.length() ? render(children.optJSONObject(first + i), color, size, cartoon, center) : new View(activity); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); if (i > 0) p.leftMargin = spacing; line.addView(cell, p); } LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); if (first > 0) p.topMargin = spacing; container.addView(line, p); } }
		else for (int i = 0; i < children.length(); i++) { JSONObject childObject = children.optJSONObject(i); String childClass = childObject.optString("class"); View child = render(childObject, color, size, cartoon, center); int width = skin.length(childClass, "w", row ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT); int height = skin.length(childClass, "h", ViewGroup.LayoutParams.WRAP_CONTENT); float weight = 0;
				 // In a row, flex-1 or min-w-0 gives zero width and weight 1, so the child shares
				 // the leftover space. With justify-between, a first child that has no w- length
				 // stretches too, pushing the others to the end.
				 if (row && (childClass.contains("flex-1") || childClass.contains("min-w-0"))) { width = 0; weight = 1; } if (row && classes.contains("justify-between") && i == 0 && skin.length(childClass, "w", -1) < 0) { width = 0; weight = 1; }
				// Row children get gap as left margin; column children from the second on get mt-
				// plus spacing, so the first child's mt- is ignored.
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height, weight); if (row) { if (i > 0) p.leftMargin = spacing; p.gravity = classes.contains("items-center") ? Gravity.CENTER_VERTICAL : Gravity.TOP; } else if (i > 0) p.topMargin = skin.length(childClass, "mt", 0) + spacing; container.addView(child, p); }
		// Hex colors in the inline background are collected in order, and with two or more, a
		// diagonal gradient of the first and last replaces the skin background. One hex alone
		// leaves the skin background in place.
		skin.apply(container, classes); JSONObject style = node.optJSONObject("style"); if (style != null && style.has("background")) { java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("#[0-9A-Fa-f]{6}").matcher(style.optString("background")); java.util.ArrayList<Integer> stops = new java.util.ArrayList<>(); while (matcher.find()) stops.add(skin.color(matcher.group())); if (stops.size() > 1) { GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { stops.get(0), stops.get(stops.size() - 1) }); gradient.setCornerRadius(skin.radius(classes)); gradient.setStroke(skin.dp(2), skin.color("#5C2C16")); container.setBackground(gradient); } } return container;
	}
}
