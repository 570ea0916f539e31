/*
 * Draws a circular button centered in the view: a thick sweep-gradient ring with a marker line
 * along the gradient's start angle, covered by three filled circles of decreasing radius. Sizes
 * are in dp converted through the screen density, and the center comes from the size recorded in
 * onSizeChanged.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class MusicButtonView extends View {
    private int viewWidth, viewHeight;

    private Context context;
    private Paint paint, ringPaint;

    public MusicButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);

        // The gradient is centered at (0, 0), which onDraw moves to the view center by translating
        // first.
        ringPaint.setStrokeWidth(dpToPx(44));
        SweepGradient sweepGradient = new SweepGradient(0, 0,
                new int[]{Color.parseColor("#005B19D0"), Color.parseColor("#ff7323FF")}, null);
        ringPaint.setShader(sweepGradient);
    }

    public int dpToPx(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 44 dp at density 2.0 gives (int) 88.5 = 88 px.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(viewWidth / 2, viewHeight / 2);
        {
            canvas.save();
            canvas.rotate(180);
            paint.setColor(Color.parseColor("#5B19D0"));
            // A 44 dp stroke centered on radius 78 dp spans radii 56 to 100 dp. The 180° rotation
            // puts the gradient's start and the 108 dp line on the left.
            canvas.drawCircle(0, 0, dpToPx(78), ringPaint);
            paint.setStrokeWidth(dpToPx(3));
            canvas.drawLine(0, 0, dpToPx(108), 0, paint);
            canvas.restore();
        }
        paint.setStrokeWidth(0);
        paint.setColor(Color.parseColor("#338942FF"));
        // Stroke width 0 adds a hairline around each fill. These fills cover the ring's inner part
        // from 56 to 78 dp.
        canvas.drawCircle(0, 0, dpToPx(78), paint);
        paint.setColor(Color.parseColor("#475B19D0"));
        canvas.drawCircle(0, 0, dpToPx(71), paint);
        paint.setColor(Color.parseColor("#5B19D0"));
        canvas.drawCircle(0, 0, dpToPx(64), paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }
}
