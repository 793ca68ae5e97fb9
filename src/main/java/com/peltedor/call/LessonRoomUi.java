/*
 * Builds a call or lesson screen in code and keeps its parts up to date: a heading row with title,
 * timer and network signal, a status line with two recording badges, a scrolling body of cards
 * with an optional collapsible details section, and a bottom bar of restyled buttons. After
 * construction, attach() installs root as the activity's content view. Other code places views
 * with move, control and find, and switches sections with phase. The same recording state strings
 * feed the badge text through recording and state, and the heading icon through
 * showRecordingIndicator.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The section fields are package-visible, so code in this package can add or move views into them
 * directly.
 */
final class LessonRoomUi {
    final Activity host;
    final LinearLayout root;
    final TextView title;
    final TextView timer;
    final NetworkSignalView network;
    final TextView status;
    final TextView audioStatus;
    final TextView videoStatus;
    final ScrollView scroll;
    final LinearLayout body;
    final LinearLayout prepare;
    final LinearLayout conversation;
    final LinearLayout results;
    final LinearLayout extras;
    final LinearLayout details;
    /**
     * Keeps the last confirmation dialog, so confirmEnd can tell whether one is still on screen.
     */
    AlertDialog endDialog;
    final LinearLayout controls;

    LessonRoomUi(Activity host, String title) { this(host, title, true); }

    /**
     * showDetails only decides whether the toggle button and the details column are added to body.
     * details starts hidden either way. When showDetails is false, details and extras are never
     * attached, so views moved into extras do not appear.
     */
    LessonRoomUi(Activity host, String title, boolean showDetails) {
        this.host = host;
        root = StudentUi.column(host);
        root.setBackgroundColor(StudentUi.BG);

        LinearLayout heading = new LinearLayout(host);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(20), dp(12), dp(20), dp(8));
        root.addView(heading);
        ImageView symbol = StudentUi.symbol(host, 26);
        heading.addView(symbol);
        symbol.setPadding(0, 0, dp(6), 0);
        this.title = StudentUi.text(host, title, 20, true);
        // Zero width with weight 1 gives the title all leftover width, which pushes the timer and
        // signal view to the right edge.
        heading.addView(this.title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        timer = StudentUi.text(host, "수업 준비", 13, true);
        timer.setTextColor(StudentUi.BLUE);
        heading.addView(timer);
        network = new NetworkSignalView(host);
        heading.addView(network, new LinearLayout.LayoutParams(dp(32), dp(24)));

        status = StudentUi.text(host, "준비되면 대화를 시작해요.", 14, false);
        status.setPadding(dp(20), dp(4), dp(20), dp(6));
        root.addView(status);
        LinearLayout badges = new LinearLayout(host);
        badges.setPadding(dp(20), 0, dp(20), dp(8));
        root.addView(badges);
        audioStatus = badge(badges);
        videoStatus = badge(badges);
        // Sets both badges to their "off" text and colour, so they never start out blank.
        recording("off", "off");

        scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll all the space between the header and the
        // controls bar, which keeps the bar at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        body = StudentUi.column(host);
        body.setPadding(dp(20), 0, dp(20), dp(16));
        scroll.addView(body);

        prepare = StudentUi.card(body);
        conversation = StudentUi.card(body);
        results = StudentUi.card(body);
        results.setVisibility(View.GONE);
        extras = StudentUi.column(host);
        details = StudentUi.column(host);
        // extras sits inside details, so the toggle shows or hides both at once.
        details.addView(extras);
        if (showDetails) {
            // Any state other than VISIBLE, INVISIBLE included, counts as hidden and turns the
            // section visible.
            StudentUi.button(body, "수업 도구·연결 상세", false, () ->
                    details.setVisibility(
                            details.getVisibility() != View.VISIBLE
                                    ? View.VISIBLE
                                    : View.GONE));
            body.addView(details);
        }
        details.setVisibility(View.GONE);

        controls = new LinearLayout(host);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(12), dp(10), dp(12), dp(12));
        controls.setBackgroundColor(Color.WHITE);
        root.addView(controls);

        // Pads root by the combined system-bar and keyboard insets, so the header and controls
        // stay clear of the bars and the soft keyboard. The insets are returned unconsumed, so
        // children still receive them.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets all = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.ime());
            v.setPadding(all.left, all.top, all.right, all.bottom);
            return insets;
        });
    }

    /**
     * The heading row is local to the constructor, so it is reached through the timer's parent.
     * Each call appends another hidden icon after the signal view, so a caller should create it
     * once and keep the result.
     */
    ImageView recordingIndicator() {
        LinearLayout heading = (LinearLayout) timer.getParent();
        ImageView icon = new ImageView(host);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setVisibility(View.GONE);
        heading.addView(icon, new LinearLayout.LayoutParams(dp(26), dp(28)));
        return icon;
    }

    void showRecordingIndicator(ImageView icon, String value, boolean video) {
        int img;
        int tint;
        switch (value) {
            case "recording":
                img = video ? R.drawable.avatar_video : R.drawable.avatar_audio;
                tint = 0xffb42332;
                break;
            case "saving":
                img = R.drawable.avatar_saving;
                tint = StudentUi.BLUE;
                break;
            case "saved":
                img = R.drawable.avatar_saved;
                tint = 0xff18794e;
                break;
            case "partial":
            case "error":
                img = R.drawable.avatar_issue;
                tint = 0xffa23822;
                break;
            // Any other value, "off" included, hides the icon and leaves its image unchanged.
            default:
                icon.setVisibility(View.GONE);
                return;
        }
        // For example, "saved" with video true gives "녹화 " followed by state("saved"). "recording"
        // uses " 중" instead of the state text.
        String label = (video ? "녹화" : "녹음") + (value.equals("recording")
                ? " 중"
                : " " + state(value));
        // The content description also serves as a cache of the last label. The drawable and tint
        // are reloaded only when the label changes, and a null description compares as empty.
        CharSequence current = icon.getContentDescription();
        if (!label.contentEquals(current != null ? current : "")) {
            icon.setImageResource(img);
            icon.setColorFilter(tint);
            icon.setContentDescription(label);
        }
        // Visibility is set even when nothing changed, so the icon reappears after the default
        // branch has hidden it.
        icon.setVisibility(View.VISIBLE);
    }

    int dp(int value) { return StudentUi.dp(host, value); }

    /**
     * Each badge has weight 1, so the two split the row width equally, with a 6dp gap on the
     * right.
     */
    TextView badge(LinearLayout row) {
        TextView text = StudentUi.text(host, "", 12, true);
        text.setPadding(dp(10), dp(7), dp(10), dp(7));
        text.setBackground(StudentUi.surface(host, StudentUi.TINT, 10, false));
        LinearLayout.LayoutParams child = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        child.setMargins(0, 0, dp(6), 0);
        row.addView(text, child);
        return text;
    }
    /**
     * Maps a recording state to its display text. Any unrecognised string falls to the default,
     * and a null value would throw NullPointerException from the string switch.
     */
    static String state(String value) {
        switch (value) {
            case "recording": return "● 기록 중";
            case "saving": return "저장 중…";
            case "saved": return "✓ 저장 완료";
            case "partial": return "일부 저장 · 확인";
            case "error": return "저장 오류 · 확인";
            case "off": return "사용 안 함";
            default: return "확인 중";
        }
    }

    /**
     * The generic recording text is replaced with audio- or video-specific wording. For example,
     * audio "recording" shows "음성 · ● 녹음 중".
     */
    void recording(String audio, String video) {
        showBadge(audioStatus, "음성 · " + state(audio).replace("기록 중", "녹음 중"), audio);
        showBadge(videoStatus, "영상 · " + state(video).replace("기록 중", "녹화 중"), video);
    }
    /**
     * "error" and "partial" share one colour and "saved" has another. Every other state, including
     * "recording", "saving" and "off", uses BLUE. state must not be null, because equals is called
     * on it.
     */
    void showBadge(TextView text, String value, String state) {
        text.setText(value);
        int color = state.equals("error") || state.equals("partial")
                ? 0xffa23822
                : state.equals("saved")
                ? 0xff18794e
                : StudentUi.BLUE;
        text.setTextColor(color);
    }

    /**
     * A view that still has a parent makes addView throw IllegalStateException, so the child is
     * detached first. It is then appended at full width.
     */
    static void move(View child, LinearLayout target) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        target.addView(child, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Searches depth-first and returns the first Button, subclasses included, whose text exactly
     * equals label, or null if none matches.
     */
    static Button find(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Detaches the button for the same reason as move, then restyles it and adds it to the bar
     * with equal weight. end selects the same tint the recording indicator uses.
     */
    void control(Button button, boolean end) {
        if (button.getParent() instanceof ViewGroup) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(58));
        button.setPadding(dp(4), dp(10), dp(4), dp(10));
        // The tint list is cleared so the custom background below is not recoloured by the theme.
        button.setBackgroundTintList(null);
        button.setBackground(StudentUi.buttonBackground(host,
                end ? 0xffb42332 : StudentUi.TINT, false));
        // The first matching entry wins, so the disabled entry must come before the empty
        // catch-all state set. Enabled text is white on the end button and INK on the others.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{StudentUi.MUTED, end ? Color.WHITE : StudentUi.INK}));
        LinearLayout.LayoutParams child = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        child.setMargins(dp(4), 0, dp(4), 0);
        controls.addView(button, child);
    }

    /**
     * The prepare card shows only before the call, when neither flag is set, and the controls bar
     * shows only once the call is active or closing.
     */
    void phase(boolean active, boolean closing) {
        prepare.setVisibility(active || closing ? View.GONE : View.VISIBLE);
        controls.setVisibility(active || closing ? View.VISIBLE : View.GONE);
    }

    /**
     * The light-bar flags ask for dark system icons to suit the light background.
     */
    void attach() {
        host.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        host.setContentView(root);
    }

    /**
     * Keeps the caption scroll pinned to the newest text whenever the transcript changes or either
     * view changes size.
     */
    void followTranscript(TextView transcript, ScrollView captions) {
        captions.setSmoothScrollingEnabled(false);
        // A one-element array lets the lambdas change the flag, so several triggers in one pass
        // lead to a single posted scroll.
        boolean[] queued = {false};
        Runnable follow = () -> {
            if (queued[0]) return;
            queued[0] = true;
            // Posting waits until after layout, so the heights read below already include the new
            // text.
            captions.post(() -> {
                queued[0] = false;
                if (!captions.isShown() || transcript.length() == 0) return;
                // Example: a transcript 900 tall, paddings 8 and 8, and captions 400 tall give
                // 516. A shorter transcript clamps to 0.
                int bottom = Math.max(0, transcript.getHeight()
                        + captions.getPaddingTop() + captions.getPaddingBottom()
                        - captions.getHeight());
                captions.scrollTo(0, bottom);
                int visibleBottom = captions.getScrollY() + captions.getHeight();
                // Asks ancestors, such as the outer body scroll, to bring the last two lines into
                // view as well, so the newest caption stays visible inside nested scrolling. The
                // rectangle is in the captions' content coordinates, so it starts from the scroll
                // just set.
                Rect latest = new Rect(0,
                        Math.max(0, visibleBottom - transcript.getLineHeight() * 2),
                        captions.getWidth(), visibleBottom);
                captions.requestRectangleOnScreen(latest, true);
            });
        };
        transcript.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { follow.run(); }
        });
        transcript.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only a height change moves the bottom of the transcript. The captions view also
            // checks width, because narrower captions reflow the text.
            if (b - t != ob - ot) follow.run();
        });
        captions.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != ob - ot || r - l != or - ol) follow.run();
        });
    }

    /**
     * Returns early while a dialog is showing, so repeated taps do not stack dialogs. The negative
     * button only dismisses, and end runs only on the positive button. The texts depend on
     * CallApp.app.friendCall.
     */
    void confirmEnd(Runnable end) {
        if (endDialog != null && endDialog.isShowing()) return;
        endDialog = new AlertDialog.Builder(host)
                .setTitle(CallApp.app.friendCall ? "통화를 마칠까요?" : "수업을 마칠까요?")
                .setMessage("녹음·영상 저장을 마친 뒤 결과를 확인할 수 있어요.")
                .setNegativeButton(CallApp.app.friendCall ? "계속 통화" : "계속 수업", null)
                .setPositiveButton(CallApp.app.friendCall ? "통화 종료" : "수업 종료",
                        (dialog, which) -> end.run())
                .show();
    }
}
