/*
 * Draws a count badge. setCount stores the text and asks for a redraw, and draw places a red
 * circle in the top right of the bounds with the text centred in it.
 */
package com.jalvanex.jalvanex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Badge drawn over the top right corner of the notifications icon: the count in a red circle,
 * nothing when the count is "0".
 */
public class MTCountDrawable extends Drawable {
    private final Paint badgePaint;
    private final Paint textPaint;
    private final Rect textBounds = new Rect();
    private String count = "";

    public MTCountDrawable(Context context) {
        // Converts 10sp to pixels with scaledDensity, so the text follows the user's font size; at
        // scaledDensity 2 this gives 20 px.
        float textSize = 10 * context.getResources().getDisplayMetrics().scaledDensity;
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.RED);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(String count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Empty text is skipped too, which covers a badge whose count was never set.
        if (count.isEmpty() || count.equals("0")) {
            return;
        }
        Rect bounds = getBounds();
        // The radius is a quarter of the shorter side. For 48×40 bounds the radius is 10, and the
        // centre sits 10 px in from the right and top edges.
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);
        textPaint.getTextBounds(count, 0, count.length(), textBounds);
        // The paint centres the text horizontally; adding half the measured text height lowers the
        // baseline so the glyphs sit around the circle's centre.
        canvas.drawText(count, centerX, centerY + textBounds.height() / 2f, textPaint);
    }

    /**
     * Alpha and colour filters are ignored, so the badge always draws with its fixed paints.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
