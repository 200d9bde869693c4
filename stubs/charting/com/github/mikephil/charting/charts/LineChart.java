// Stand-in for the MPAndroidChart charting library, which no registry here serves: only the members
// that Flite calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each data set as a line in its colour, x spread over the width by the entries' x values,
 * y scaled between the left axis' minimum and maximum, with the x axis' labels below.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();
    private LineData data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(24);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = 80, top = 40, right = getWidth() - (axisRight.enabled ? 80 : 20), bottom = getHeight() - 100;
        if (data == null || right <= left || bottom <= top) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        drawAxisLabels(canvas, axisLeft, left - 8, Paint.Align.RIGHT, top, bottom);
        if (axisRight.enabled) {
            drawAxisLabels(canvas, axisRight, right + 8, Paint.Align.LEFT, top, bottom);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description.text, right, getHeight() - 8, paint);

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (LineDataSet set : data.dataSets) {
            for (Entry e : set.entries) {
                minX = Math.min(minX, e.x);
                maxX = Math.max(maxX, e.x);
            }
        }
        float spanX = maxX > minX ? maxX - minX : 1;
        float spanY = axisLeft.axisMaximum - axisLeft.axisMinimum;
        float legendX = left;
        for (LineDataSet set : data.dataSets) {
            Path line = new Path();
            for (int i = 0; i < set.entries.size(); i++) {
                Entry e = set.entries.get(i);
                float px = left + (e.x - minX) / spanX * (right - left);
                float py = bottom - (e.y - axisLeft.axisMinimum) / spanY * (bottom - top);
                if (i == 0) {
                    line.moveTo(px, py);
                } else {
                    line.lineTo(px, py);
                }
                paint.setColor(set.color);
                if (set.drawCircles) {
                    canvas.drawCircle(px, py, 4, paint);
                }
                if (set.drawValues) {
                    paint.setColor(set.valueTextColor);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(set.valueFormatter.getFormattedValue(e.y), px, py - 8, paint);
                }
                // The x labels, turned about their own anchor.
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.save();
                canvas.rotate(xAxis.labelRotationAngle, px, bottom + 16);
                canvas.drawText(xAxis.valueFormatter.getFormattedValue(e.x), px, bottom + 16, paint);
                canvas.restore();
            }
            paint.setColor(set.color);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(set.label, legendX, top - 12, paint);
            legendX += paint.measureText(set.label) + 24;
        }
    }

    private void drawAxisLabels(Canvas canvas, YAxis axis, float x, Paint.Align align, float top, float bottom) {
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(align);
        canvas.drawText(String.valueOf(axis.axisMaximum), x, top + 8, paint);
        canvas.drawText(String.valueOf(axis.axisMinimum), x, bottom, paint);
    }
}
