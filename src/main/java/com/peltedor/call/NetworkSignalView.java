package com.peltedor.call;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Four signal bars for the lesson room header: -1 failed, 0 no recent sample, 1..4 bars. */
final class NetworkSignalView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int bars;

    NetworkSignalView(Context c) { super(c); setVisibility(GONE); }

    void show(boolean visible, int bars) {
        setVisibility(visible ? VISIBLE : GONE);
        setContentDescription(bars < 0 ? "네트워크 연결 끊김" : "네트워크 신호 " + bars + "칸");
        if (this.bars != bars) { this.bars = bars; invalidate(); }
    }

    @Override protected void onDraw(Canvas canvas) {
        float gap = StudentUi.dp(getContext(), 2), w = (getWidth() - gap * 5) / 4f, h = getHeight() - gap * 2;
        for (int i = 0; i < 4; i++) {
            paint.setColor(i < bars ? StudentUi.BLUE : 0xFFDDD8E5);
            float left = gap + i * (w + gap);
            canvas.drawRect(left, gap + h * (3 - i) / 4f, left + w, gap + h, paint);
        }
        // A failed connection shows empty bars struck through in red.
        if (bars < 0) { paint.setColor(0xFFC8463C); paint.setStrokeWidth(gap); canvas.drawLine(gap, gap, getWidth() - gap, gap + h, paint); }
    }
}
