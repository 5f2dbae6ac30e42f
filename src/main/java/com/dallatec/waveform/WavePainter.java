/*
 * Turns ShortFixedBuffer contents into Canvas paths and line sets. A sample's y is yOffset minus
 * (value - MIN_LEVEL) * scale, so larger values draw higher. Its x is xOffset plus its index,
 * taken from the array cached by getXs. drawWave traces a whole lead, while drawSegments draws
 * only the indices whose x lies between beg and end. The spline helpers reuse the ctrl1, point and
 * ctrl2 fields, so calls on one instance share that state.
 */
package com.dallatec.waveform;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

/**
 * Draws ShortFixedBuffer contents on an Android Canvas. Sample levels between MIN_LEVEL and MAX_LEVEL are
 * scaled to pixels.
 */
public class WavePainter {

    public final static short MIN_LEVEL = 0;
    public final static short MAX_LEVEL = 5000;

    /**
     * Created lazily by getInstance with no locking.
     */
    static WavePainter instance;

    // Adjust spline tension amount for previous (left side).
    private float tensionPrev = 0.5f;
    // Adjust spline tension amount for next (right side).
    private float tensionNext = 0.5f;
    // Temp vars used in interpolate(). (Reduces gc).
    private PointF ctrl1 = new PointF();
    private PointF point = new PointF();
    private PointF ctrl2 = new PointF();

    /**
     * Pixels per sample level: a value of 1000 rises 366.2 pixels above yOffset.
     */
    public float scale = 0.3662f;

    /**
     * return a singleton instance
     */
    public static WavePainter getInstance() {
        if (instance == null)
            instance = new WavePainter();

        assert instance != null;

        return instance;
    }

    public WavePainter() {
    }

    /**
     * MIN_LEVEL is 0, so this is value * scale; MAX_LEVEL 5000 maps to about 1831 pixels.
     */
    private float toPixel(int data) {
        return (data - MIN_LEVEL) * scale;
    }

    private void setScale(float scale) {
        this.scale = scale;
    }

    private void resetTension() {
        this.tensionPrev = 0.5f;
        this.tensionNext = 0.5f;
    }

    /**
     * The passed Paint is changed in place: width 2, round joins and caps, anti-aliasing on. xs is
     * the shared array cached by getXs. The first lineTo repeats the moveTo point.
     */
    public final void drawWave(Canvas canvas, ShortFixedBuffer ring, int xOffset,
                               int yOffset, Paint paint) {
        int[] xs = getXs(ring.data.length, xOffset);

        final float strokeWidth = 2;

        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        Path path = new Path();

        path.moveTo(xs[0], yOffset - toPixel(ring.get(0)));
        for (int i = 0; i < ring.data.length; i++) {
            path.lineTo(xs[i], yOffset - toPixel(ring.get(i)));
        }

        canvas.drawPath(path, paint);

    }

    public final void drawSegments(Canvas canvas, ShortFixedBuffer ring, int beg,
                                   int end, int xOffset, int yOffset, Paint paint) {
        final float strokeWidth = 2;

        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);


        // beg and end are screen x values; subtracting xOffset gives sample indices, clamped to
        // [0, data.length]. With beg 100, end 300, xOffset 150 and 120 samples, from is 0 and to
        // is 120, so x runs from 150 to 269.
        int from = beg - xOffset;
        int to = end - xOffset;

        from = (from < 0) ? 0 : from;
        to = (to > ring.data.length) ? ring.data.length : to;


        // drawLines takes four floats per segment. Each segment joins sample i at x to sample i+1
        // at x+1, so the last segment reads get(to).
        float[] pts = new float[Math.abs(from - to) * 4];
        for (int i = from; i < to; i++) {

            int x = xOffset + i;

            if (x <= end && x >= beg) {

                pts[(i - from) * 4] = x;
                pts[(i - from) * 4 + 1] = yOffset - toPixel(ring.get(i));
                pts[(i - from) * 4 + 2] = x + 1;
                pts[(i - from) * 4 + 3] = yOffset - toPixel(ring.get(i + 1));

            }

        }


        canvas.drawLines(pts, paint);
    }

    /**
     * Draws the same path as drawWave, but the caller supplies xs, which needs at least
     * data.length entries.
     */
    private void drawPolyline(Canvas canvas, int[] xs, ShortFixedBuffer ring,
                              int yOffset, Paint paint) {
        final float strokeWidth = 2;

        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        Path path = new Path();

        path.moveTo(xs[0], yOffset - toPixel(ring.get(0)));
        for (int i = 0; i < ring.data.length; i++) {
            path.lineTo(xs[i], yOffset - toPixel(ring.get(i)));
        }

        canvas.drawPath(path, paint);
    }

    private void drawVertical(Canvas canvas, ShortFixedBuffer ring, int beg, int end,
                              int xOffset, int yOffset, Paint paint) {

        // Paint is not configured here. The path starts with moveTo at the first sample whose x
        // lies in range and continues with lineTo.
        Path path = new Path();
        boolean found = false;
        int from = beg - xOffset;
        int to = end - xOffset;

        to = (to > ring.data.length) ? ring.data.length : to;

        for (int i = (from < 0) ? 0 : from; i < to; i++) {

            int x = xOffset + i;
            float y = yOffset - toPixel(ring.get(i));

            if (x <= end && x >= beg) {

                if (!found) {
                    path.moveTo(x, y);
                    found = true;
                }

                path.lineTo(x, yOffset - toPixel(ring.get(i)));
            }

        }

        canvas.drawPath(path, paint);
    }

    /**
     * Builds the same clamped segments as drawSegments.
     */
    private void drawLineSegments(Canvas canvas, ShortFixedBuffer ring, int beg,
                                  int end, int xOffset, int yOffset, Paint paint) {
        final float strokeWidth = 2;

        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        int from = beg - xOffset;
        int to = end - xOffset;

        from = (from < 0) ? 0 : from;
        to = (to > ring.data.length) ? ring.data.length : to;

        float pts[] = new float[(Math.abs(from - to)) * 4];
        for (int i = from; i < to; i++) {

            int x = xOffset + i;

            if (x <= end && x >= beg) {

                pts[(i - from) * 4] = x;
                pts[(i - from) * 4 + 1] = yOffset - toPixel(ring.get(i));
                pts[(i - from) * 4 + 2] = x + 1;
                pts[(i - from) * 4 + 3] = yOffset - toPixel(ring.get(i + 1));

            }

        }

        canvas.drawLines(pts, paint);
    }

    /**
     * xs here holds sample values, each converted to a y pixel.
     */
    private float[] toPixels(int[] xs, int yOffset) {
        float[] ys = new float[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ys[i] = yOffset - toPixel(xs[i]);
        }
        return ys;
    }

    /**
     * yBuffer holds raw sample values; the x positions come from the shared getXs cache.
     */
    private void drawCurve(Canvas canvas, int[] yBuffer, Paint paint,
                           int xOffset, int yOffset) {
        final int[] xs = getXs(yBuffer.length, xOffset);

        final float[] ys = toPixels(yBuffer, yOffset);
        Path path = new Path();

        path.moveTo(xs[0], ys[0]);
        for (int i = 0; i < ys.length; i++) {
            path.lineTo(xs[i], ys[i]);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Draws n - 1 separate lines for n points, so fewer than two points draws nothing.
     */
    private static void drawLineSpans(Canvas canvas, int[] xs, float[] ys,
                                      Paint chartPaint) {
        for (int i = 0; i < ys.length - 1; i++) {
            canvas.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1], chartPaint);
        }
    }

    private static void drawPath(Canvas canvas, int[] xs, float[] ys,
                                 Paint chartPaint) {
        Path path = new Path();

        path.moveTo(xs[0], ys[0]);
        for (int i = 0; i < ys.length; i++) {
            path.lineTo(xs[i], ys[i]);
        }

        canvas.drawPath(path, chartPaint);
    }

    /**
     * For each i, ctrl1 lies tensionNext of the way from point i to i1, and ctrl2 lies tensionPrev
     * of the way from i1 to i2. Indices clamp at the end, so the final pieces collapse onto the
     * last point. Path.cubicTo takes its last pair as the end point, so each piece ends at ctrl2,
     * with point as its second control.
     */
    private void drawSpline(Canvas canvas, int[] xs, float[] ys, Paint paint) {
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);

        for (int i = 0; i < ys.length; i++) {
            int i1 = (i + 1 < ys.length) ? i + 1 : i;
            int i2 = (i + 2 < ys.length) ? i + 2 : i1;
            interpolate(xs, ys, ctrl1, i, i1, tensionNext);
            point.set(xs[i1], ys[i1]);
            interpolate(xs, ys, ctrl2, i1, i2, tensionPrev);
            path.cubicTo(ctrl1.x, ctrl1.y, point.x, point.y, ctrl2.x, ctrl2.y);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Linear interpolation: tension 0.5 between (10, 40) and (12, 60) gives (11, 50).
     */
    private static void interpolate(int[] xs, float[] ys, PointF out, int i1,
                                    int i2, float tension) {
        float dx = xs[i2] - xs[i1];
        out.x = xs[i1] + dx * tension;
        float dy = ys[i2] - ys[i1];
        out.y = ys[i1] + dy * tension;
    }

    @Deprecated
    private float[] toInterleaved(int[] yBuffer, int xOffset, int yOffset) {
        float[] pointsXY = new float[yBuffer.length * 2];
        for (int i = 0; i < yBuffer.length; i++) {
            pointsXY[i * 2] = xOffset + i;
            pointsXY[i * 2 + 1] = yOffset - toPixel(yBuffer[i]);

            new StringBuilder("pointsX:").append(pointsXY[i * 2])
                    .append(",pointsY:").append(pointsXY[i * 2 + 1]);

        }
        return pointsXY;
    }

    @Deprecated
    private void drawInterleavedSpline(Canvas canvas, float[] pointsXY,
                                       Paint paint) {

        Path path = new Path();
        path.moveTo(pointsXY[0], pointsXY[1]);

        // i steps over x entries; i1 and i2 index the next pair and the one after it, clamped to
        // the last pair.
        for (int i = 0; i < pointsXY.length; i += 2) {
            int i1 = (i + 2 < pointsXY.length) ? i + 2 : i;// y
            int i2 = (i + 4 < pointsXY.length) ? i + 4 : i1;// y
            interpolateInterleaved(pointsXY, ctrl1, i, i1, tensionNext);

            point.set(pointsXY[i1], pointsXY[i1 + 1]);
            interpolateInterleaved(pointsXY, ctrl2, i1, i2, tensionPrev);
            path.cubicTo(ctrl1.x, ctrl1.y, point.x, point.y, ctrl2.x, ctrl2.y);
        }

        canvas.drawPath(path, paint);
    }

    @Deprecated
    private static void interpolateInterleaved(float[] xs, PointF out, int i1,
                                               int i2, float tension) {
        // i1 and i2 index x values; each y sits at the following index.
        float x1 = xs[i1], y1 = xs[i1 + 1];

        float dx = xs[i2] - x1;
        out.x = x1 + dx * tension;

        float dy = xs[i2 + 1] - y1;
        out.y = y1 + dy * tension;
    }

    /**
     * Draws a filled 4-pixel bar from y up to y - yOffset, with 6-pixel caps at both ends. For x
     * 50, y 200 and yOffset 30 it fills x 48 to 52 and y 170 to 200. The paint style is left as
     * FILL.
     */
    public static void drawMarker(Canvas canvas, Paint paint, int x, int y,
                                  double yOffset) {
        float y2 = (float) (y - yOffset);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x - 2, y2, x + 2, y, paint);
        canvas.drawLine(x - 3, y2, x + 3, y2, paint);
        canvas.drawLine(x - 3, y, x + 3, y, paint);

    }

    /**
     * Overwrites the paint's style, size, colour and alignment. The text starts 5 pixels right of
     * x, with its baseline 20 pixels below y - yOffset.
     */
    public static void drawLabel(Canvas canvas, Paint paint, int x, int y,
                                 String label, double yOffset, float fontSize) {
        float y2 = (float) (y - yOffset);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextSize(fontSize);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, x + 5, y2 + 20, paint);

    }

    /**
     * Callers share the returned array and must not change it. On the first call xCacheOffset is
     * still 0, so a non-zero offset triggers a second rebuild that records it.
     */
    private int[] getXs(int len, int offset) {
        // The cache is rebuilt only when the requested length or offset differs from the cached one.
        if (this.xCache == null) {
            xCache = new int[len];
            fillXs(xCache, offset);
        }

        if (this.xCache.length != len || this.xCacheOffset != offset) {
            xCache = new int[len];
            fillXs(xCache, offset);
            xCacheOffset = offset;
        }

        return this.xCache;
    }

    int[] xCache;

    private int xCacheOffset;

    /**
     * An offset of 40 fills 40, 41, 42 and so on.
     */
    private static void fillXs(int[] xs, int offset) {
        for (int i = 0; i < xs.length; i++) {
            xs[i] = offset + i;
        }
    }
}
