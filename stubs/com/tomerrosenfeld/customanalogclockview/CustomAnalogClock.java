// Stand-in for com.tomerrosenfeld.customanalogclockview.CustomAnalogClock (the CustomAnalogClockView
// library): a View that draws a clock face drawable plus hour and minute hand drawables rotated to
// the current time, optionally redrawing itself every minute.
package com.tomerrosenfeld.customanalogclockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

public class CustomAnalogClock extends View {
    private Drawable face, hourHand, minuteHand;
    private float scale = 1f;
    private boolean is24, hourOnTop, autoUpdate, ticking;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            invalidate();
            long now = System.currentTimeMillis();
            postDelayed(this, 60000 - now % 60000); // next minute boundary
        }
    };

    public CustomAnalogClock(Context context) {
        super(context);
    }

    public CustomAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** alpha: opacity 1..254 applied to the face; 0 (what the app passes) or 255 leaves it opaque. */
    public void init(Context context, int faceRes, int hourRes, int minuteRes, int alpha, boolean is24, boolean hourOnTop) {
        face = context.getDrawable(faceRes);
        hourHand = context.getDrawable(hourRes);
        minuteHand = context.getDrawable(minuteRes);
        if (face != null && alpha > 0 && alpha < 255) face.mutate().setAlpha(alpha);
        this.is24 = is24;
        this.hourOnTop = hourOnTop;
        requestLayout();
        invalidate();
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
        invalidate();
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        if (autoUpdate && isAttachedToWindow()) startTicking();
        else if (!autoUpdate) stopTicking();
    }

    private void startTicking() {
        if (ticking) return;
        ticking = true;
        ticker.run();
    }

    private void stopTicking() {
        ticking = false;
        removeCallbacks(ticker);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoUpdate) startTicking();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTicking();
        super.onDetachedFromWindow();
    }

    private int size(Drawable d, boolean width) {
        int s = d == null ? -1 : width ? d.getIntrinsicWidth() : d.getIntrinsicHeight();
        return s > 0 ? Math.round(s * scale) : -1;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = size(face, true), h = size(face, false);
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.MINUTE);
        float hours = now.get(Calendar.HOUR_OF_DAY) + minutes / 60f;
        float hourAngle = is24 ? hours * 15f : (hours % 12f) * 30f;
        float minuteAngle = minutes * 6f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        drawAt(canvas, face, 0f, cx, cy);
        if (hourOnTop) {
            drawAt(canvas, minuteHand, minuteAngle, cx, cy);
            drawAt(canvas, hourHand, hourAngle, cx, cy);
        } else {
            drawAt(canvas, hourHand, hourAngle, cx, cy);
            drawAt(canvas, minuteHand, minuteAngle, cx, cy);
        }
    }

    /** Draws d centred on (cx, cy), scaled, rotated by angle degrees clockwise about the centre. */
    private void drawAt(Canvas canvas, Drawable d, float angle, float cx, float cy) {
        if (d == null) return;
        int side = Math.min(getWidth(), getHeight());
        int w = size(d, true), h = size(d, false);
        if (w <= 0) w = side;
        if (h <= 0) h = side;
        d.setBounds(Math.round(cx - w / 2f), Math.round(cy - h / 2f), Math.round(cx + w / 2f), Math.round(cy + h / 2f));
        canvas.save();
        canvas.rotate(angle, cx, cy);
        d.draw(canvas);
        canvas.restore();
    }
}
