/*
 * Stores a count through setBadgeNum and paints it over the button's own image in onDraw.
 * setBadgeNum does not invalidate, so callers follow it with redraw(). Both paints are set up once
 * in the constructor and reused on every draw.
 */
package cn.cyvinex.mappy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Tab button with an unread badge: a red circle with the count at the top right, drawn when the
 * count is above 0 ("99+" above 99).
 */
public class BadgeImageButton extends ImageButton {

    private int badgeNum;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BadgeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBadgeNum(int num) {
        // Negative counts are stored as 0, which hides the badge.
        badgeNum = Math.max(0, num);
    }

    public void redraw() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeNum <= 0) return;
        String text = badgeNum > 99 ? "99+" : String.valueOf(badgeNum);
        float density = getResources().getDisplayMetrics().density;
        // The radius is the larger of 8dp and half the text width plus 3dp. At density 2, a "99+"
        // 30 px wide gives max(16, 18) = 18.
        float radius = Math.max(8 * density, textPaint.measureText(text) / 2 + 3 * density);
        float cx = getWidth() - radius - getPaddingRight() / 2f;
        float cy = radius + getPaddingTop() / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so moving the baseline by half of ascent plus descent centres the
        // glyphs vertically on cy.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
