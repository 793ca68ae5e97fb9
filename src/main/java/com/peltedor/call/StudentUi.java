/*
 * Builds the app's Android views in code, using shared colors, the bundled font and sizes scaled
 * by dp, so screens get one look without XML layouts. Every size passes through dp, and rounded
 * backgrounds come from surface or buttonBackground, which make a new drawable on each call. card,
 * button and row add the view they create to the given parent themselves, so callers keep the
 * return value only when they need it. taskViews builds a bar of equal-width tabs that shows one
 * panel at a time and selects the first tab as soon as it is built.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StudentUi {
    /**
     * Opaque ARGB colors shared by the builders below; TINT marks the selected tab and MUTED is
     * used for disabled button text and unselected tabs.
     */
    static final int BG = 0xFFF8F5EF;
    static final int INK = 0xFF2F1733;
    static final int TINT = 0xFFEEECF8;
    static final int BLUE = 0xFF4D50A2;
    static final int MUTED = 0xFF716B78;

    /**
     * The height is fixed at 26 dp while the width is chosen by the caller, and FIT_CENTER keeps
     * the image's aspect ratio inside that box.
     */
    static ImageView symbol(Context c, int widthDp) {
        ImageView image = new ImageView(c);
        image.setImageResource(R.drawable.brand_symbol);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setLayoutParams(new LinearLayout.LayoutParams(dp(c, widthDp), dp(c, 26)));
        return image;
    }

    static LinearLayout brand(Context c) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The row is the single accessibility node, read with this description, while both images
        // are marked not important, so a screen reader does not stop on them one by one.
        row.setContentDescription("Learnex");
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        row.addView(symbol(c, 38));
        ImageView word = new ImageView(c);
        word.setImageResource(R.drawable.brand_wordmark);
        word.setScaleType(ImageView.ScaleType.FIT_CENTER);
        word.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(c, 96), dp(c, 20));
        p.leftMargin = dp(c, 6);
        row.addView(word, p);
        return row;
    }

    static Typeface font(Context c) { return c.getResources().getFont(R.font.learnex); }
    static int dp(Context c, int value) {
        // Scales by screen density and rounds, e.g. 26 dp at density 1.5 gives 39 px, and 20 dp at
        // 2.75 gives 55 px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }
    static GradientDrawable surface(Context c, int color, int radius, boolean line) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        // A border adds a 1 dp stroke in a fixed light color; radius is taken in dp.
        if (line) d.setStroke(dp(c, 1), 0xFFDDD8E5);
        return d;
    }

    static TextView text(Context c, String value, int sp, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value); t.setTextSize(sp); t.setTextColor(INK); t.setFontFeatureSettings("kern");
        t.setTypeface(font(c));
        t.setPadding(0, dp(c, 5), 0, dp(c, 5));
        t.setLineSpacing(dp(c, 3), 1f);
        // Bold replaces the regular typeface set above with the same font in BOLD style.
        if (bold) t.setTypeface(font(c), android.graphics.Typeface.BOLD);
        return t;
    }

    static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Adds the new padded column to the parent at full width with a 14 dp top margin; the caller
     * fills the returned view.
     */
    static LinearLayout card(LinearLayout parent) {
        Context c = parent.getContext();
        LinearLayout l = column(c);
        l.setPadding(dp(c, 20), dp(c, 17), dp(c, 20), dp(c, 17));
        l.setBackground(surface(c, 0xFFFFFDF9, 16, true));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, dp(c, 14), 0, 0);
        parent.addView(l, p);
        return l;
    }

    static Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Context c = parent.getContext();
        Button b = new Button(c);
        b.setStateListAnimator(null); b.setElevation(0); b.setAllCaps(false); b.setText(label); b.setTextSize(15); b.setTypeface(font(c), android.graphics.Typeface.BOLD);
        // The state list takes the first match, so the disabled entry must come before the empty
        // array, which matches every state: disabled gives MUTED, otherwise white on primary
        // buttons or BLUE on secondary ones.
        b.setTextColor(new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}}, new int[] {MUTED, primary ? Color.WHITE : BLUE}));
        // Clearing the tint list keeps the theme from recoloring the custom background.
        b.setBackgroundTintList(null); b.setBackground(buttonBackground(c, primary ? BLUE : 0xFFFFFDF9, !primary));
        // setMinHeight is TextView's limit and setMinimumHeight is View's, so both are set for the
        // 52 dp floor to hold.
        b.setMinHeight(dp(c, 52)); b.setMinimumHeight(dp(c, 52)); b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        b.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(c, 10), 0, 0);
        parent.addView(b, p);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    static Button row(LinearLayout parent, String title, String subtitle, Runnable action) {
        Context c = parent.getContext();
        // Reuses a secondary button, with title and subtitle on two lines, then overrides its look
        // below.
        Button b = button(parent, title + "\n" + subtitle, false, action);
        // This single color replaces the enabled/disabled state list from button, so a disabled
        // row keeps INK.
        b.setTextColor(INK); b.setTypeface(font(c), android.graphics.Typeface.NORMAL); b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        b.setBackground(surface(c, 0xFFF5EDE4, 10, false));
        // The chevron goes on the end side through the relative call, so it moves to the left in
        // right-to-left layouts.
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, c.getDrawable(R.drawable.ic_chevron), null);
        b.setCompoundDrawablePadding(dp(c, 12));
        return b;
    }

    static Drawable buttonBackground(Context c, int color, boolean line) {
        StateListDrawable states = new StateListDrawable();
        // The disabled entry must come first because the empty state array below matches anything;
        // disabled buttons get a flat gray surface with no border.
        states.addState(new int[] {-android.R.attr.state_enabled}, surface(c, 0xFFE4E1EB, 24, false));
        GradientDrawable normal = surface(c, color, 24, line);
        // The ripple draws over the normal surface, and the white surface is its mask, so the
        // ripple stays inside the 24 dp rounded shape.
        states.addState(new int[] {}, new RippleDrawable(ColorStateList.valueOf(0x24B64B2D), normal, surface(c, Color.WHITE, 24, false)));
        return states;
    }
    static void muted(TextView t){ t.setTextColor(MUTED); }

    static Button[] taskViews(LinearLayout parent, String[] labels, View[] panels, Runnable changed) {
        Context c = parent.getContext();
        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.HORIZONTAL); bar.setPadding(0, dp(c, 8), 0, dp(c, 8));
        // The bar is inserted just before the first panel; if panels[0] is not a child,
        // indexOfChild gives -1 and Math.max puts the bar at index 0.
        int position = parent.indexOfChild(panels[0]);
        parent.addView(bar, Math.max(0, position));
        Button[] choices = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int index = i; Button b = new Button(c); choices[i] = b;
            b.setText(labels[i]); b.setAllCaps(false); b.setTextSize(14); b.setTypeface(font(c), android.graphics.Typeface.BOLD); b.setMinWidth(0); b.setMinimumWidth(0);
            b.setMinHeight(dp(c, 48)); b.setMinimumHeight(dp(c, 48)); b.setPadding(dp(c, 4), dp(c, 10), dp(c, 4), dp(c, 10));
            b.setStateListAnimator(null); b.setElevation(0);
            // Zero width with weight 1 splits the bar evenly, with an 8 dp gap before every tab
            // after the first.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); if (i > 0) lp.setMarginStart(dp(c, 8));
            bar.addView(b, lp);
            b.setOnClickListener(v -> {
                // Each click restyles every tab and shows only the matching panel, so labels and
                // panels must be the same length; a marker is added to the selected tab's
                // description for screen readers.
                for (int j=0;j<panels.length;j++) {
                    boolean active=j==index; panels[j].setVisibility(active?View.VISIBLE:View.GONE);
                    choices[j].setSelected(active); choices[j].setTextColor(active?BLUE:MUTED);
                    choices[j].setBackground(surface(c, active?TINT:Color.WHITE, 8, false));
                    choices[j].setContentDescription(labels[j]+(active?", 선택됨":""));
                }
                // changed runs after every selection, including the one at creation, so the
                // caller's Runnable must be ready before taskViews returns.
                changed.run();
            });
        }
        // Selecting the first tab now leaves exactly one panel visible; this needs at least one
        // label, or indexing throws.
        choices[0].performClick();
        return choices;
    }
}
