// Stand-in for the MPAndroidChart charting library, which no registry here serves: only the members
// that Flite calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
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
 * y scaled between the left axis' minimum and maximum, with the x axis' labels below. The margins
 * are measured from the labels, so that each shows whole.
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
        paint.setTextSize(10 * getResources().getDisplayMetrics().density);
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
        // With no data set, this stub draws nothing at all, unlike MPAndroidChart, which draws its
        // no-data text in the middle of the view.
        if (data == null) {
            return;
        }
        // Room for the text around the plot, measured from the text itself: the line labels above,
        // the y labels beside and the turned x labels below.
        Paint.FontMetrics font = paint.getFontMetrics();
        float gap = paint.getTextSize() / 2, lineHeight = font.descent - font.ascent;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, labelWidth = 0;
        for (LineDataSet set : data.dataSets) {
            for (Entry e : set.entries) {
                minX = Math.min(minX, e.x);
                maxX = Math.max(maxX, e.x);
                labelWidth = Math.max(labelWidth, paint.measureText(xAxis.valueFormatter.getFormattedValue(e.x)));
            }
        }
        RectF label = new RectF(-labelWidth, font.ascent, 0, font.descent);
        Matrix turn = new Matrix();
        turn.setRotate(xAxis.labelRotationAngle);
        turn.mapRect(label);
        float left = Math.max(axisWidth(axisLeft), -label.left) + 2 * gap;
        float right = getWidth() - (axisRight.enabled ? axisWidth(axisRight) + 2 * gap : Math.max(gap, label.right));
        // The x labels go below the plot here, unlike MPAndroidChart, whose x axis is at the top
        // by default.
        float top = lineHeight + gap, bottom = getHeight() - label.bottom - 2 * gap;
        if (right <= left || bottom <= top) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        drawAxisLabels(canvas, axisLeft, left - gap, Paint.Align.RIGHT, top, bottom);
        if (axisRight.enabled) {
            drawAxisLabels(canvas, axisRight, right + gap, Paint.Align.LEFT, top, bottom);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description.text, right, getHeight() - font.descent, paint);

        float spanX = maxX > minX ? maxX - minX : 1;
        // The y scale always comes from the left axis' minimum and maximum, even when they were
        // never set, unlike MPAndroidChart, which works the range out from the data unless a
        // minimum or maximum is given.
        float spanY = axisLeft.axisMaximum - axisLeft.axisMinimum;
        // Turned labels side by side overlap unless this far apart.
        double angle = Math.toRadians(xAxis.labelRotationAngle);
        float labelStep = (float) Math.min(labelWidth / Math.abs(Math.cos(angle)), lineHeight / Math.abs(Math.sin(angle)));
        float legendX = gap;
        for (LineDataSet set : data.dataSets) {
            Path line = new Path();
            float lastLabel = -Float.MAX_VALUE;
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
                    canvas.drawCircle(px, py, gap / 2, paint);
                }
                if (set.drawValues) {
                    paint.setColor(set.valueTextColor);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(set.valueFormatter.getFormattedValue(e.y), px, py - gap, paint);
                }
                // The x labels, turned about their own anchor, each clear of the one before.
                if (px - lastLabel >= labelStep) {
                    lastLabel = px;
                    paint.setColor(Color.DKGRAY);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.save();
                    canvas.rotate(xAxis.labelRotationAngle, px, bottom + gap);
                    canvas.drawText(xAxis.valueFormatter.getFormattedValue(e.x), px, bottom + gap, paint);
                    canvas.restore();
                }
            }
            paint.setColor(set.color);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            // The line labels go in a row at the top left here, unlike MPAndroidChart, whose
            // legend is at the bottom by default.
            canvas.drawText(set.label, legendX, -font.ascent, paint);
            legendX += paint.measureText(set.label) + 2 * gap;
        }
    }

    private float axisWidth(YAxis axis) {
        return Math.max(paint.measureText(String.valueOf(axis.axisMaximum)), paint.measureText(String.valueOf(axis.axisMinimum)));
    }

    private void drawAxisLabels(Canvas canvas, YAxis axis, float x, Paint.Align align, float top, float bottom) {
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(align);
        canvas.drawText(String.valueOf(axis.axisMaximum), x, top - paint.ascent() / 2, paint);
        canvas.drawText(String.valueOf(axis.axisMinimum), x, bottom, paint);
    }
}
