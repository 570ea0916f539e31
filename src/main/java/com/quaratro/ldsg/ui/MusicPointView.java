/*
 * Animates twenty small circles that drift in straight lines while running. onSizeChanged builds
 * the points from the new size, and each onDraw moves every point one step along its angle, draws
 * it as a circle bitmap and requests another frame. The loop continues until stop clears running.
 * A point that leaves the view is replaced at the same list index by a fresh random point.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quaratro.ldsg.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPointView extends View {
    private int viewWidth;
    private int viewHeight;

    private Paint paint;
    private Context context;
    private List<Point> points = new ArrayList<>();
    private PointFactory pointFactory;

    private boolean running = false;

    public MusicPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private Bitmap drawPoint(Point p) {
        paint.setAlpha(p.alpha);
        // The bitmap is 2·size pixels square with the circle centered in it, so the point's (x, y)
        // is the bitmap's top-left corner.
        Bitmap bitmap = Bitmap.createBitmap((p.size) * 2, (p.size) * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(p.size, p.size, p.size, paint);
        return bitmap;
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#762CDE"));
        paint.setStyle(Paint.Style.FILL);
        pointFactory = new PointFactory();
        this.context = context;
    }

    private void movePoint(Point point, int index, int angle) {
        // Each frame moves 5 px times cos in x and 10 px times sin in y, truncated toward zero:
        // angle 0 gives (+5, 0), 45 gives (+3, +7) and 90 gives (0, +10), with y growing downward.
        point.x = point.x + (int) (5 * Math.cos(angle * Math.PI / 180));
        point.y = point.y + (int) (10 * Math.sin(angle * Math.PI / 180));
        if (point.x < 0 || point.y < 0 || point.x > viewWidth || point.y > viewHeight) {
            point.alpha = 0;
            // Removing the point and inserting its replacement at the same index keeps the list at
            // twenty points in the same order.
            points.remove(point);
            points.add(index, pointFactory.createPoint());
        }
    }

    public void start() {
        this.running = true;
        postInvalidate();
    }

    public void stop() {
        this.running = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When stopped, nothing is drawn and no further frame is requested, which ends the loop.
        if (!running) {
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            //根据随机的角度发射点
            Matrix matrix = new Matrix();
            movePoint(p, i, p.angle);
            matrix.setTranslate(p.x, p.y);
            canvas.drawBitmap(drawPoint(p), matrix, null);
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        points = pointFactory.createPoints();
    }

    private class Point {
        int x;//位置x
        int y;//位置y
        int size;//大小
        int alpha;//透明度
        int angle;//动画角度
    }

    private class PointFactory {
        public Random random = new Random();

        public Point createPoint() {
            Point p = new Point();
            // Alpha 0 to 99 out of 255 keeps every point mostly transparent.
            p.alpha = random.nextInt(100);
            p.size = random.nextInt(11) + 1;//加上1，让半径最小为1
            // Coordinates start at a whole percent of the view, 0 to 99, then are clamped using
            // the size before dp conversion: in a 1000 px wide view a draw of 0 with size 5
            // becomes x = 5.
            p.x = viewWidth * random.nextInt(100) / 100;
            p.y = viewHeight * random.nextInt(100) / 100;
            if (p.x < p.size) {
                p.x = p.size;
            }
            if (p.y < p.size) {
                p.y = p.size;
            }

            if (p.x > (viewWidth - p.size)) {
                p.x = viewWidth - p.size;
            }
            if (p.y > (viewHeight - p.size)) {
                p.y = viewHeight - p.size;
            }
            p.size = DimensionUtils.dpToPx(context, p.size);
            p.angle = random.nextInt(360);
            return p;
        }

        public List<Point> createPoints() {
            return createPoints(20);
        }

        public List<Point> createPoints(int size) {
            List<Point> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                list.add(createPoint());
            }
            return list;
        }
    }
}
