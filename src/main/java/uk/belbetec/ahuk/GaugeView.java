/*
 * Draws an animated dial for a value from 0 to 90, shown on a scale of 0 to 9. setTargetValue
 * clamps the target and runs an 800 ms animation whose updates write value and invalidate, and
 * onDraw reads value to place the needle and to colour and print the reading, so the animator and
 * the drawing share that one field.
 */
package uk.belbetec.ahuk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * The Kp gauge. Values are Kp times ten (0 to 90); the dial shows the scale 0 to 9, a needle and
 * the Kp value.
 */

public class GaugeView extends View {

    /**
     * Canvas angles run clockwise from the 3 o'clock direction, so the dial starts at 150 degrees
     * (lower left) and sweeps 240 degrees through the top to 30 degrees (lower right).
     */
    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;
    private static final float MAX_VALUE = 90f;

    /**
     * Current needle position in the same tenths units as targets; it starts at 0 and only the
     * animator changes it.
     */
    private float value = 0;
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the needle from its value to target.
     */
    public void setTargetValue(float target) {
        // Cancelling first stops a running animation from writing value alongside the new one; the
        // new one starts from wherever the needle is now.
        if (animator != null) {
            animator.cancel();
        }
        // Targets are clamped to 0..90, so 120 animates to 90 and -5 to 0.
        animator = ValueAnimator.ofFloat(value, Math.max(0, Math.min(target, MAX_VALUE)));
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private int colourFor(float v) {
        // Under 40 is green, 40 up to under 50 is yellow, and 50 or more is red; e.g. 45 gives
        // yellow.
        return v < 40 ? Color.GREEN : v < 50 ? Color.YELLOW : Color.RED;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dial fills the shorter side less an 8 pixel margin, and the band thickness is a
        // tenth of the radius, which also scales the text and needle.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 8;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float width = radius / 10;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        // Nine segments of 240/9, about 26.7 degrees each; segment kp is coloured by kp*10, so
        // segments 0 to 3 are green, 4 yellow and 5 to 8 red.
        float step = SWEEP_ANGLE / 9;
        for (int kp = 0; kp < 9; kp++) {
            paint.setColor(colourFor(kp * 10));
            canvas.drawArc(oval, START_ANGLE + kp * step, step, false, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(width * 1.6f);
        // Ten labels, one more than the segments, so 0 sits at the start of the arc and 9 at its
        // end.
        for (int kp = 0; kp <= 9; kp++) {
            double a = Math.toRadians(START_ANGLE + kp * step);
            float r = radius - width * 2.2f;
            canvas.drawText(String.valueOf(kp), cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a) + width / 2, paint);
        }

        // Example: value 45 gives 150 + 240 * 45 / 90 = 270 degrees, pointing straight up.
        double needle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * value / MAX_VALUE);
        float length = radius - width * 3.5f;
        paint.setStrokeWidth(width / 2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(cx, cy, cx + length * (float) Math.cos(needle), cy + length * (float) Math.sin(needle), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, width, paint);

        paint.setColor(colourFor(value));
        paint.setTextSize(width * 2.4f);
        // The value is divided by ten for display, so 45 prints as "Kp 4.5".
        canvas.drawText(String.format(Locale.UK, "Kp %.1f", value / 10), cx, cy + radius * 0.7f, paint);
    }
}
