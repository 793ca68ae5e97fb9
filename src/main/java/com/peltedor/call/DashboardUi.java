/*
 * Small view builders for dashboard screens, layered on StudentUi helpers for sizes, colors and
 * backgrounds. card and row create a view, add it to the given parent and return it for filling;
 * text, muted, horizontal and icon return detached views for the caller to place. dialog shows a
 * reusable content view in a scrolling AlertDialog and detaches it again on dismiss, so one view
 * can back successive dialogs.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

final class DashboardUi {
  static int dp(Context c, int v) { return StudentUi.dp(c, v); }
  static TextView text(Context c, String s, int sp, boolean bold) {
    // Clears padding and font padding, then adds 2 dp of extra line spacing, so text blocks pack
    // tightly inside cards.
    TextView text = StudentUi.text(c, s, sp, bold);
    text.setPadding(0, 0, 0, 0);
    text.setLineSpacing(dp(c, 2), 1.0f); text.setIncludeFontPadding(false);
    return text;
  }
  static void gap(LinearLayout parent, int height) {
    Space space = new Space(parent.getContext());
    // Width 1 px, since only the height matters in a vertical column.
    parent.addView(space, new LinearLayout.LayoutParams(1, dp(parent.getContext(), height)));
  }
  static LinearLayout card(LinearLayout parent) {
    Context context = parent.getContext();
    LinearLayout card = StudentUi.column(context);
    // Content is inset 16 dp sideways and 15 dp vertically, and each card sits 12 dp below its
    // predecessor.
    card.setPadding(dp(context, 16), dp(context, 15), dp(context, 16), dp(context, 15));
    card.setBackground(StudentUi.surface(context, 0xFFFFFDF9, 16, true));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(context, 12); parent.addView(card, params);
    return card;
  }
  static LinearLayout horizontal(Context context) {
    LinearLayout layout = new LinearLayout(context); layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
  }
  static TextView muted(Context context, String value, int sp) {
    TextView view = text(context, value, sp, false); view.setTextColor(StudentUi.MUTED); return view;
  }
  static Button primary(LinearLayout parent, String label, Runnable action) {
    Button button = StudentUi.button(parent, label, true, action);
    // Both TextView and View minimum heights are set, because the larger of the two takes effect.
    button.setTextSize(13); button.setMinHeight(dp(parent.getContext(), 48)); button.setMinimumHeight(dp(parent.getContext(), 48));
    button.setPadding(dp(parent.getContext(), 10), dp(parent.getContext(), 9), dp(parent.getContext(), 10), dp(parent.getContext(), 9));
    button.setBackground(StudentUi.surface(parent.getContext(), StudentUi.BLUE, 10, false)); return button;
  }
  static Button icon(Context context, int drawableId, String description, Runnable action) {
    Button button = new Button(context);
    button.setText(""); button.setContentDescription(description);
    // Zeroing the minimums lets the fixed 44 dp layout params decide the size.
    button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
    button.setPadding(dp(context, 11), dp(context, 11), dp(context, 11), dp(context, 11));
    // Removing the state animator and elevation keeps the button flat, with no lift when pressed.
    button.setStateListAnimator(null); button.setElevation(0);
    // mutate gives this button its own drawable, so the tint does not change other users of the
    // same resource.
    Drawable icon = context.getDrawable(drawableId).mutate();
    // setCompoundDrawables draws nothing unless bounds are set, hence the explicit 20 dp.
    icon.setTint(StudentUi.BLUE); icon.setBounds(0, 0, dp(context, 20), dp(context, 20));
    button.setCompoundDrawables(icon, null, null, null);
    button.setBackground(StudentUi.surface(context, StudentUi.TINT, 12, false));
    // The click listener just runs the action; the content description gives the text-free button
    // a name for screen readers.
    button.setOnClickListener(view -> action.run());
    button.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)));
    return button;
  }
  /**
   * Sets description, focus and clickability together, so the view can be reached and activated
   * without touch.
   */
  static void clickable(View view, String description, Runnable action) {
    view.setContentDescription(description); view.setFocusable(true); view.setClickable(true);
    view.setOnClickListener(value -> action.run());
  }
  static LinearLayout row(LinearLayout parent, String title, String summary, int iconId, Runnable open) {
    Context context = parent.getContext();
    LinearLayout row = horizontal(context);
    row.setPadding(0, dp(context, 12), 0, dp(context, 12));
    row.setMinimumHeight(dp(context, 48));
    // An iconId of 0 means no icon and no 12 dp spacer.
    if (iconId != 0) {
      ImageView icon = new ImageView(context); icon.setImageResource(iconId); icon.setImageTintList(ColorStateList.valueOf(StudentUi.BLUE));
      row.addView(icon, new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));
      Space space = new Space(context); row.addView(space, new LinearLayout.LayoutParams(dp(context, 12), 1));
    }
    LinearLayout body = StudentUi.column(context);
    body.addView(text(context, title, 13, true));
    if (summary != null && !summary.isEmpty()) { gap(body, 5); body.addView(muted(context, summary, 11)); }
    // Weight 1 with zero width lets the text take the remaining space and push the arrow to the
    // far edge.
    row.addView(body, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView arrow = muted(context, "›", 22);
    row.addView(arrow); parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // The whole row is the tap target and reads as its title.
    clickable(row, title, open); return row;
  }
  static void detach(View view) {
    // A view that still has a parent cannot be added to another, so it is removed first.
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
  }
  static AlertDialog dialog(Activity activity, String title, View content) {
    // Detached first in case an earlier dialog or layout still holds it.
    detach(content);
    ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
        .setPositiveButton("닫기", null).create();
    // Detaching on dismiss frees the view for the next dialog; the button's null listener just
    // closes the dialog.
    dialog.setOnDismissListener(value -> detach(content));
    dialog.show(); return dialog;
  }
}
