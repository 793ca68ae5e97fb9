/*
 * Builds the shared layout for study screens: a header row with a back button and title, a
 * scrolling body for page content, and a footer with one primary action that stays hidden until
 * action() is called. Callers construct it, fill body, then call attach to show it. Fold sections
 * are collapsible columns tagged with a Fold, and save/restore walk the body tree to keep which
 * folds are open, along with the scroll position, across Activity recreation. System-bar and
 * keyboard insets become padding on root, and revealOnResize scrolls the focused text field back
 * into view.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared header/body/fixed-footer shell for study pages. */
final class StudyPageUi {
    final Activity host;
    final LinearLayout root;
    final ScrollView scroll;
    final LinearLayout body;
    final LinearLayout footer;
    final Button action;

    StudyPageUi(Activity host, String title) {
        this.host = host;
        root = StudentUi.column(host);
        root.setBackgroundColor(StudentUi.BG);

        LinearLayout heading = new LinearLayout(host);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(16), dp(8), dp(20), dp(8));
        root.addView(heading);
        ImageButton back = new ImageButton(host);
        back.setImageResource(R.drawable.ic_back);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("이전 화면");
        back.setBackground(StudentUi.surface(host, StudentUi.TINT, 16, false));
        back.setStateListAnimator(null);
        heading.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Back uses the activity's own back handling, so any back override in the host also
        // applies here.
        back.setOnClickListener(v -> host.onBackPressed());
        TextView header = StudentUi.text(host, title, 20, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.setMargins(dp(12), 0, 0, 0);
        heading.addView(header, titleParams);

        scroll = new ScrollView(host);
        // fillViewport stretches a short body to the full height of the scroll view.
        scroll.setFillViewport(true);
        revealOnResize(scroll, host);
        // Zero height with weight 1 gives the scroll view all the space left after the header and
        // footer, which keeps the footer at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        body = StudentUi.column(host);
        body.setPadding(dp(20), 0, dp(20), dp(24));
        scroll.addView(body);

        footer = StudentUi.column(host);
        footer.setPadding(dp(20), 0, dp(20), dp(10));
        footer.setBackgroundColor(Color.WHITE);
        root.addView(footer);
        // Placeholder no-op action; action() replaces its label, state and listener.
        action = StudentUi.button(footer, "이어서 연습하기", true, () -> {});
        footer.setVisibility(View.GONE);

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Asking for system bars and the keyboard together gives, on each side, the larger of
            // the two, so while the keyboard is open the bottom padding matches its height and the
            // footer sits above it.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    int dp(int value) { return StudentUi.dp(host, value); }

    /**
     * ADJUST_NOTHING leaves keyboard handling to the inset listener; this must be called after the
     * constructor, and it replaces the activity's content.
     */
    void attach() { host.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING); host.setContentView(root); }

    void action(String label, boolean enabled, Runnable run) {
        footer.setVisibility(View.VISIBLE);
        action.setText(label);
        action.setEnabled(enabled);
        // Disabled actions are dimmed to 55% opacity.
        action.setAlpha(enabled ? 1 : 0.55f);
        // isEnabled is checked at click time, so a later setEnabled(false) also blocks run.
        action.setOnClickListener(v -> { if (action.isEnabled()) run.run(); });
    }

    static LinearLayout fold(LinearLayout parent, String title) {
        // The toggle is added to the parent before the content, so it appears directly above it.
        Button toggle = StudentUi.button(parent, title + "  +", false, () -> {});
        LinearLayout content = StudentUi.column(parent.getContext());
        parent.addView(content);
        content.setVisibility(View.GONE);
        // The Fold tag is how linkFold finds the toggle and how save/restore find folds. Its title
        // is the state key, so two folds with the same title share saved state.
        content.setTag(new Fold(title, toggle));
        toggle.setOnClickListener(v -> {
            // The new state is the opposite of the current visibility; the label ends with a minus
            // sign when open and a plus when closed.
            boolean open = content.getVisibility() != View.VISIBLE;
            content.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText(title + (open ? "  −" : "  +"));
        });
        return content;
    }

    /** A fold whose toggle looks like a link: plain ripple background, start-aligned, no padding. */
    static LinearLayout linkFold(LinearLayout parent, String title) {
        LinearLayout content = fold(parent, title);
        // The toggle is reached through the Fold tag that fold has just set.
        Button toggle = ((Fold)content.getTag()).toggle;
        TypedValue ripple = new TypedValue();
        // If the theme does not resolve the attribute, the toggle keeps its button background.
        if (parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true))
            toggle.setBackgroundResource(ripple.resourceId);
        toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        toggle.setPadding(0, 0, 0, 0);
        return content;
    }

    /** Keeps the focused EditText visible after the scroll view is resized, e.g. by the IME. */
    static void revealOnResize(ScrollView scroll, Activity host) {
        scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only real size changes count, e.g. the keyboard shrinking the scroll view; plain
            // relayouts at the same size are ignored.
            if ((b - t) == (ob - ot) && (r - l) == (or - ol)) return;
            // Posted so the check runs after the new layout is done; focus outside this scroll
            // view is skipped by walking up the parents.
            scroll.post(() -> {
                View focused = host.getCurrentFocus();
                if (!(focused instanceof EditText)) return;
                ViewParent parent = focused.getParent();
                while (parent != null && parent != scroll) parent = parent.getParent();
                // The rectangle is in the field's own coordinates; true asks for an immediate
                // scroll, without animation.
                if (parent == scroll) focused.requestRectangleOnScreen(new Rect(0, 0, focused.getWidth(), focused.getHeight()), true);
            });
        });
    }

    /**
     * Links a fold's content view with its title and toggle button.
     */
    static final class Fold { final String title; final Button toggle; Fold(String t, Button b){ title=t; toggle=b; } }

    static void saveFolds(View view, Bundle state) {
        if (view.getTag() instanceof Fold) {
            Fold fold = (Fold) view.getTag();
            // Stored as "fold:" plus the title, with true when the content is open; the walk then
            // goes depth-first through all children.
            state.putBoolean("fold:" + fold.title, view.getVisibility() == View.VISIBLE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) saveFolds(group.getChildAt(i), state);
        }
    }

    static void restoreFolds(View view, Bundle state) {
        // A null state means a fresh start, so folds keep their collapsed default.
        if (state == null) return;
        if (view.getTag() instanceof Fold) {
            Fold fold = (Fold) view.getTag();
            // Folds with no saved key keep their current state.
            if (state.containsKey("fold:" + fold.title)) {
                boolean open = state.getBoolean("fold:" + fold.title);
                view.setVisibility(open ? View.VISIBLE : View.GONE);
                fold.toggle.setText(fold.title + (open ? "  −" : "  +"));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) restoreFolds(group.getChildAt(i), state);
        }
    }

    /** Saves fold and scroll state for Activity recreation. */
    void save(Bundle state) {
        // Only the body is walked, since the header and footer hold no folds.
        saveFolds(body, state);
        state.putInt("pageScroll", scroll.getScrollY());
    }

    void restore(Bundle state) {
        if (state == null) return;
        restoreFolds(body, state);
        // Posted so scrollTo runs after layout, once the content height is known; a missing key
        // gives the top.
        scroll.post(() -> scroll.scrollTo(0, state.getInt("pageScroll", 0)));
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and closes activities above
     * it, then this page is finished.
     */
    static void home(Activity host) { host.startActivity(new Intent(host, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); host.finish(); }
    static void chooseAi(Activity host) {
        new AlertDialog.Builder(host)
                .setTitle("어떤 선생님과 이어갈까요?")
                .setItems(new String[]{"음성 AI 코치", "디지털 휴먼"}, (dialog,which) ->
                        host.startActivity(new Intent(host, which == 0 ? VoiceLessonActivity.class : AvatarLessonActivity.class)))
                .setNegativeButton("취소", null)
                .show();
    }
}
