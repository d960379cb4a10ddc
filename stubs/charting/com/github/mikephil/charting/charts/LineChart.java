// Stand-in for MPAndroidChart (not served by any registry reached here): only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * A line chart view: draws each data set's line in its colour inside the plot area left by the
 * viewport offsets, with axes, labels, description and legend. A drag moves and a pinch scales
 * the visible x range, and a tap selects the nearest entry; listeners are told of both.
 */
public class LineChart extends View
{
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectedListener;
    private boolean scaleYEnabled = true;
    private boolean dragDecelerationEnabled = true;
    private float[] offsets = null;
    private Highlight highlight;

    // The visible part of the x range, as fractions of it.
    private float visibleFrom = 0f;
    private float visibleTo = 1f;

    // Touch state.
    private float downX;
    private float downY;
    private float lastX;
    private float pinchDistance;
    private ChartGesture gesture = ChartGesture.NONE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context)
    {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LineData getData() { return data; }

    public void setData(LineData data)
    {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    /** Computes the axis ranges from the data again. */
    public void notifyDataSetChanged()
    {
        float[] extent = data == null ? null : data.getExtent();
        if (extent == null)
            extent = new float[] {0f, 1f, 0f, 1f};
        xAxis.calculate(extent[0], extent[1]);
        // MPAndroidChart's YAxis adds 10 % of the range as space above and below the data by
        // default. This stub sets both y axes to the data's exact extent.
        axisLeft.calculate(extent[2], extent[3]);
        axisRight.calculate(extent[2], extent[3]);
        invalidate();
    }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public void setDescription(Description description) { this.description = description; }

    public boolean isScaleYEnabled() { return scaleYEnabled; }

    /** This chart scales along x only, so the setting is only kept. */
    public void setScaleYEnabled(boolean enabled) { scaleYEnabled = enabled; }

    public boolean isDragDecelerationEnabled() { return dragDecelerationEnabled; }

    /** A drag here stops where the finger lifts, so the setting is only kept. */
    public void setDragDecelerationEnabled(boolean enabled) { dragDecelerationEnabled = enabled; }

    public OnChartGestureListener getOnChartGestureListener() { return gestureListener; }

    public void setOnChartGestureListener(OnChartGestureListener l) { gestureListener = l; }

    public OnChartValueSelectedListener getOnChartValueSelectedListener() { return selectedListener; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { selectedListener = l; }

    public void setViewPortOffsets(float left, float top, float right, float bottom)
    {
        offsets = new float[] {left, top, right, bottom};
        invalidate();
    }

    public float getLowestVisibleX()
    {
        return xAxis.getAxisMinimum() + visibleFrom * xRange();
    }

    public float getHighestVisibleX()
    {
        return xAxis.getAxisMinimum() + visibleTo * xRange();
    }

    /** Selects the first highlight given, or nothing for null or an empty array; no listener is told. */
    public void highlightValues(Highlight[] highs)
    {
        // MPAndroidChart keeps and draws every highlight in the array; this stub keeps only the
        // first.
        highlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    private float xRange()
    {
        return xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
    }

    private float[] plotArea()
    {
        // Unless setViewPortOffsets was called, MPAndroidChart works out the offsets from the
        // sizes of the axis labels and legend. This stub falls back to these fixed pixel offsets
        // instead.
        float[] o = offsets != null ? offsets : new float[] {40f, 15f, 15f, 40f};
        return new float[] {o[0], o[1], getWidth() - o[2], getHeight() - o[3]};
    }

    private float toPixelX(float x, float[] area)
    {
        float from = getLowestVisibleX();
        return area[0] + (x - from) / (getHighestVisibleX() - from) * (area[2] - area[0]);
    }

    private float toPixelY(float y, float[] area)
    {
        float min = axisLeft.getAxisMinimum();
        return area[3] - (y - min) / (axisLeft.getAxisMaximum() - min) * (area[3] - area[1]);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float[] area = plotArea();
        if (area[2] <= area[0] || area[3] <= area[1])
            return;
        drawAxes(canvas, area);
        canvas.save();
        canvas.clipRect(area[0], area[1], area[2], area[3]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        if (data != null)
            for (LineDataSet set : data.getDataSets())
            {
                Path path = new Path();
                boolean first = true;
                for (Entry e : set.getEntries())
                {
                    float px = toPixelX(e.getX(), area);
                    float py = toPixelY(e.getY(), area);
                    if (first)
                        path.moveTo(px, py);
                    else
                        path.lineTo(px, py);
                    first = false;
                }
                paint.setColor(set.getColor());
                // Only the line is drawn: value texts never appear, whatever isDrawValuesEnabled
                // returns. MPAndroidChart draws them when few enough entries are visible.
                canvas.drawPath(path, paint);
            }
        if (highlight != null)
        {
            paint.setColor(Color.rgb(255, 187, 115));
            float hx = toPixelX(highlight.getX(), area);
            float hy = toPixelY(highlight.getY(), area);
            canvas.drawLine(hx, area[1], hx, area[3], paint);
            canvas.drawLine(area[0], hy, area[2], hy, paint);
        }
        canvas.restore();
        drawTexts(canvas, area);
    }

    private void drawAxes(Canvas canvas, float[] area)
    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.GRAY);
        // Grid lines fall at fixed quarters of the plot here, five per axis. MPAndroidChart places
        // them at the label values it computes, six labels by default.
        for (int i = 0; i <= 4; i++)
        {
            float gx = area[0] + i * (area[2] - area[0]) / 4;
            float gy = area[1] + i * (area[3] - area[1]) / 4;
            if (xAxis.isDrawGridLinesEnabled())
                canvas.drawLine(gx, area[1], gx, area[3], paint);
            if (axisLeft.isDrawGridLinesEnabled() || axisRight.isDrawGridLinesEnabled())
                canvas.drawLine(area[0], gy, area[2], gy, paint);
        }
        float xLine = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? area[3] : area[1];
        if (xAxis.isDrawAxisLineEnabled())
            canvas.drawLine(area[0], xLine, area[2], xLine, paint);
        if (axisLeft.isDrawAxisLineEnabled())
            canvas.drawLine(area[0], area[1], area[0], area[3], paint);
        if (axisRight.isDrawAxisLineEnabled())
            canvas.drawLine(area[2], area[1], area[2], area[3], paint);
    }

    private void drawTexts(Canvas canvas, float[] area)
    {
        paint.setStyle(Paint.Style.FILL);
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        for (int i = 0; i <= 4; i++)
        {
            if (xAxis.isDrawLabelsEnabled())
            {
                float value = getLowestVisibleX() + i * (getHighestVisibleX() - getLowestVisibleX()) / 4;
                setText(xAxis, Paint.Align.CENTER);
                float y = bottom ? area[3] + xAxis.getTextSize() : area[1] - 4f;
                canvas.drawText(label(value), area[0] + i * (area[2] - area[0]) / 4, y, paint);
            }
            float value = axisLeft.getAxisMinimum() + i * (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) / 4;
            float y = toPixelY(value, area);
            if (axisLeft.isDrawLabelsEnabled())
            {
                setText(axisLeft, Paint.Align.RIGHT);
                canvas.drawText(label(value), area[0] - 4f, y, paint);
            }
            if (axisRight.isDrawLabelsEnabled())
            {
                setText(axisRight, Paint.Align.LEFT);
                canvas.drawText(label(value), area[2] + 4f, y, paint);
            }
        }
        String text = description.getText();
        if (text != null && !text.isEmpty())
        {
            setText(description, Paint.Align.RIGHT);
            canvas.drawText(text, area[2] - 4f, area[3] - 4f, paint);
        }
        if (data != null)
        {
            float x = 4f;
            float size = legend.getTextSize();
            for (LineDataSet set : data.getDataSets())
            {
                paint.setColor(set.getColor());
                canvas.drawRect(x, getHeight() - size, x + size * 0.8f, getHeight() - size * 0.2f, paint);
                setText(legend, Paint.Align.LEFT);
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x + size, getHeight() - size * 0.2f, paint);
                x += size * 2 + paint.measureText(label);
            }
        }
    }

    private void setText(com.github.mikephil.charting.components.ComponentBase part, Paint.Align align)
    {
        paint.setColor(part.getTextColor());
        paint.setTextSize(part.getTextSize());
        paint.setTextAlign(align);
    }

    private static String label(float value)
    {
        return Math.abs(value) >= 10 || value == 0 ? String.valueOf(Math.round(value)) : String.format("%.3g", value);
    }

    /**
     * Only down, second-pointer-down, move and up are handled. No double tap, long press or fling
     * is recognised, so those listener methods are never called; MPAndroidChart zooms in on a
     * double tap by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        switch (me.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = me.getX();
                downY = me.getY();
                gesture = ChartGesture.NONE;
                if (gestureListener != null)
                    gestureListener.onChartGestureStart(me, gesture);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (me.getPointerCount() == 2)
                    pinchDistance = Math.abs(me.getX(0) - me.getX(1));
                break;
            case MotionEvent.ACTION_MOVE:
                if (me.getPointerCount() >= 2 && pinchDistance > 10f)
                    scale(me, Math.abs(me.getX(0) - me.getX(1)) / pinchDistance);
                else if (me.getPointerCount() == 1)
                    drag(me);
                break;
            case MotionEvent.ACTION_UP:
                if (gesture == ChartGesture.NONE)
                    tap(me);
                if (gestureListener != null)
                    gestureListener.onChartGestureEnd(me, gesture);
                break;
            default:
                break;
        }
        return true;
    }

    private void scale(MotionEvent me, float factor)
    {
        pinchDistance = Math.abs(me.getX(0) - me.getX(1));
        float[] area = plotArea();
        float centre = ((me.getX(0) + me.getX(1)) / 2 - area[0]) / (area[2] - area[0]);
        float span = visibleTo - visibleFrom;
        float newSpan = Math.max(0.01f, Math.min(1f, span / factor));
        float pivot = visibleFrom + centre * span;
        visibleFrom = pivot - centre * newSpan;
        visibleTo = visibleFrom + newSpan;
        keepInRange();
        gesture = ChartGesture.X_ZOOM;
        if (gestureListener != null)
            gestureListener.onChartScale(me, span / newSpan, 1f);
        invalidate();
    }

    private void drag(MotionEvent me)
    {
        float dX = me.getX() - lastX;
        if (gesture != ChartGesture.DRAG && Math.abs(me.getX() - downX) < 10f && Math.abs(me.getY() - downY) < 10f)
            return;
        gesture = ChartGesture.DRAG;
        lastX = me.getX();
        float[] area = plotArea();
        float shift = dX / (area[2] - area[0]) * (visibleTo - visibleFrom);
        visibleFrom -= shift;
        visibleTo -= shift;
        keepInRange();
        if (gestureListener != null)
            gestureListener.onChartTranslate(me, dX, me.getY() - downY);
        invalidate();
    }

    private void keepInRange()
    {
        float span = visibleTo - visibleFrom;
        if (visibleFrom < 0f)
        {
            visibleFrom = 0f;
            visibleTo = span;
        }
        if (visibleTo > 1f)
        {
            visibleTo = 1f;
            visibleFrom = 1f - span;
        }
    }

    private void tap(MotionEvent me)
    {
        gesture = ChartGesture.SINGLE_TAP;
        if (gestureListener != null)
            gestureListener.onChartSingleTapped(me);
        float[] area = plotArea();
        Entry nearest = null;
        int nearestSet = -1;
        float best = Float.MAX_VALUE;
        if (data != null && me.getX() >= area[0] && me.getX() <= area[2])
            for (int i = 0; i < data.getDataSets().size(); i++)
                for (Entry e : data.getDataSets().get(i).getEntries())
                {
                    float d = Math.abs(toPixelX(e.getX(), area) - me.getX());
                    if (d < best)
                    {
                        best = d;
                        nearest = e;
                        nearestSet = i;
                    }
                }
        // Like MPAndroidChart, a second tap on the selected entry clears the selection. This stub
        // compares only x, and it applies no maximum tap distance, which MPAndroidChart has.
        if (nearest == null || (highlight != null && highlight.getX() == nearest.getX()))
        {
            highlight = null;
            if (selectedListener != null)
                selectedListener.onNothingSelected();
        }
        else
        {
            highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            if (selectedListener != null)
                selectedListener.onValueSelected(nearest, highlight);
        }
        invalidate();
    }
}
