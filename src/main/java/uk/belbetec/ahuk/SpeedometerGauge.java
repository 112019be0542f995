/*
 * Draws a dial whose 270 degree arc maps 0..maxSpeed, for a caller that configures it through the
 * setters and then drives it with setSpeed. Every setter stores its field and invalidates, and
 * onDraw reads all of them on each pass: a grey track, the coloured ranges in the order added,
 * ticks spaced by majorTickStep and minorTicks, labels from the optional converter, then the
 * needle and the rounded speed with the units text. setSpeed animates the speed field, which
 * onDraw shares with the animator's update listener.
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

import java.util.ArrayList;
import java.util.List;

/**
 * A speedometer dial: an arc from 0 to the max speed with coloured ranges along it, labelled major
 * ticks, minor ticks between them, a needle at the current speed and a units text.
 */

public class SpeedometerGauge extends View {

    /**
     * Supplies the text for each major tick, given its value and maxSpeed; with no converter set,
     * ticks are drawn unlabelled.
     */
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    /**
     * The arc starts at 135 degrees (lower left, clockwise from 3 o'clock) and ends at 45 degrees
     * (lower right).
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private double maxSpeed = 100;
    private double speed = 0;
    private double majorTickStep = 20;
    private int minorTicks = 1;
    private LabelConverter labelConverter;
    private String unitsText = "";
    private float unitsTextSize = 24;
    /**
     * Each entry holds begin, end and colour as doubles; an int colour converts to double and back
     * without loss. Later entries are drawn over earlier ones where they overlap.
     */
    private final List<double[]> colouredRanges = new ArrayList<>();
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public SpeedometerGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setMajorTickStep(double majorTickStep) {
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
        invalidate();
    }

    public void addColoredRange(double begin, double end, int color) {
        colouredRanges.add(new double[]{begin, end, color});
        invalidate();
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    public void setUnitsText(String unitsText) {
        this.unitsText = unitsText;
        invalidate();
    }

    public void setUnitsTextSize(float unitsTextSize) {
        this.unitsTextSize = unitsTextSize;
        invalidate();
    }

    /**
     * Moves the needle from where it is to speed over duration ms, after startDelay ms.
     */
    public void setSpeed(double speed, long duration, long startDelay) {
        if (animator != null) {
            animator.cancel();
        }
        // The target is clamped to 0..maxSpeed as it is at call time, and the animation starts
        // from the needle's current position; e.g. speed 150 with maxSpeed 100 animates to 100.
        animator = ValueAnimator.ofFloat((float) this.speed, (float) Math.max(0, Math.min(speed, maxSpeed)));
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SpeedometerGauge.this.speed = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float angleFor(double value) {
        // Maps a value linearly onto the sweep: with maxSpeed 100, 50 gives 135 + 135 = 270
        // degrees (straight up) and 100 gives 405, which is 45.
        return START_ANGLE + (float) (SWEEP_ANGLE * value / maxSpeed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre sits radius + 8 from the top, so the dial hangs from the top edge; dividing
        // the height by 1.9 rather than 2 leaves a little room below for the units text.
        float radius = Math.min(getWidth() / 2f, getHeight() / 1.9f) - 8;
        float cx = getWidth() / 2f;
        float cy = radius + 8;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float width = radius / 10;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);
        for (double[] range : colouredRanges) {
            paint.setColor((int) range[2]);
            // The sweep is the angle difference: begin 60, end 100 with maxSpeed 100 draws from
            // 297 degrees for 108 degrees.
            canvas.drawArc(oval, angleFor(range[0]), angleFor(range[1]) - angleFor(range[0]), false, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(width * 1.4f);
        // Math.max guards against a zero or negative minorTicks in both the division and the
        // modulo. Example: majorTickStep 20, minorTicks 4, maxSpeed 100 gives minorStep 5 and 21
        // ticks, with majors at i = 0, 4, 8, ... (values 0, 20, 40, ...). With the default
        // minorTicks 1 every tick is major.
        double minorStep = majorTickStep / Math.max(1, minorTicks);
        // Rounding rather than truncating keeps a final tick at maxSpeed when the division lands
        // just below a whole number.
        int steps = (int) Math.round(maxSpeed / minorStep);
        for (int i = 0; i <= steps; i++) {
            double value = i * minorStep;
            boolean major = i % Math.max(1, minorTicks) == 0;
            double a = Math.toRadians(angleFor(value));
            // Major ticks reach 1.5 band widths inward and minor ones 0.7, both from the inner
            // edge of the band.
            float inner = radius - width / 2 - (major ? width * 1.5f : width * 0.7f);
            float outer = radius - width / 2;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(major ? 3 : 1);
            canvas.drawLine(cx + inner * (float) Math.cos(a), cy + inner * (float) Math.sin(a),
                    cx + outer * (float) Math.cos(a), cy + outer * (float) Math.sin(a), paint);
            if (major && labelConverter != null) {
                // Labels sit 1.2 band widths inside the tick's inner end.
                float r = inner - width * 1.2f;
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(labelConverter.getLabelFor(value, maxSpeed),
                        cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a) + width / 2, paint);
            }
        }

        double needle = Math.toRadians(angleFor(speed));
        paint.setColor(Color.rgb(252, 210, 41));
        paint.setStrokeWidth(width / 2);
        paint.setStyle(Paint.Style.STROKE);
        float length = radius - width * 2.5f;
        canvas.drawLine(cx, cy, cx + length * (float) Math.cos(needle), cy + length * (float) Math.sin(needle), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, width, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(unitsTextSize);
        // Shows the animated speed rounded to a whole number, e.g. 72.6 shows as 73 followed by
        // unitsText.
        canvas.drawText(Math.round(speed) + " " + unitsText, cx, cy + radius * 0.8f, paint);
    }
}
