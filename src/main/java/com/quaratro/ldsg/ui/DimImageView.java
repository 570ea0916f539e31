/*
 * An image view that, unless its showDim attribute is false, paints a filled circle in a fixed
 * color resource over its image, centered in the view with a radius of half the width.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.quaratro.ldsg.free.R;

public class DimImageView extends AppCompatImageView {
    private int radius;
    private int viewWidth;
    private int viewHeight;
    private Paint paint;
    private boolean showDim = true;

    public DimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DimImageView);
        // The dim is shown when the attribute is absent. The array is recycled right after reading.
        showDim = typedArray.getBoolean(R.styleable.DimImageView_showDim, true);
        typedArray.recycle();
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.black600));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw so the circle covers the image. For a 120 by 120 view the
        // radius is 60 and the center (60, 60); in a view shorter than it is wide, the top and
        // bottom of the circle fall outside the view.
        if (showDim) {
            canvas.save();
            canvas.translate(viewWidth / 2, viewHeight / 2);
            canvas.drawCircle(0f, 0f, radius, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        radius = w / 2;
    }
}
