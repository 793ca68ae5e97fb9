/*
 * Creates a full-width image button styled by a provider string and appends it to a parent layout.
 * The provider picks the fill color, corner radius, an outline for "google", the content image and
 * the vertical padding. Any value other than "naver" or "kakao" gets a white fill, and any value
 * other than "google" or "naver" gets the kakao image.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class SocialBrandUi {
    static ImageButton button(
        LinearLayout parent,
        String provider,
        String description,
        Runnable action
    ) {
        // setEnabled is overridden so a disabled button also fades to 55% opacity.
        ImageButton b = new ImageButton(parent.getContext()) {
            @Override public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setAlpha(enabled ? 1f : .55f);
            }
        };
        Context c = parent.getContext();
        int color = provider.equals("naver") ? 0xFF03A94D
            : provider.equals("kakao") ? 0xFFFEE500 : 0xFFFFFFFF;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(StudentUi.dp(c, provider.equals("kakao") ? 12 : 4));
        if (provider.equals("google")) {
            shape.setStroke(StudentUi.dp(c, 1), 0xFF747775);
        }
        // Clearing the tint and state animator keeps the theme from recoloring or lifting the
        // custom background, and the ripple is drawn over the shape.
        b.setBackgroundTintList(null);
        b.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x22000000), shape, null
        ));
        b.setStateListAnimator(null);
        b.setElevation(0);
        b.setContentDescription(description);
        b.setFocusable(true);
        b.setImageResource(provider.equals("google") ? R.drawable.social_google_content
            : provider.equals("naver") ? R.drawable.social_naver_content
            : R.drawable.social_kakao_content);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height and vertical padding grow with font scale but never below their base values. At
        // fontScale 1.3 the height is round(52 × 1.3) = 68 dp and the naver padding is round(9 ×
        // 1.3) = 12 dp.
        float scale = Math.max(1f, c.getResources().getConfiguration().fontScale);
        int vertical = StudentUi.dp(c, Math.round((provider.equals("kakao") ? 3 : provider.equals("naver") ? 9 : 8) * scale));
        b.setPadding(StudentUi.dp(c, 12), vertical, StudentUi.dp(c, 12), vertical);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            MATCH_PARENT, StudentUi.dp(c, Math.round(52 * scale))
        );
        params.topMargin = StudentUi.dp(c, 12);
        parent.addView(b, params);
        b.setOnClickListener(v -> action.run());
        return b;
    }
}
