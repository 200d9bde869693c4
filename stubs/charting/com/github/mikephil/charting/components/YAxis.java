// Stand-in for the MPAndroidChart charting library, which no registry here serves: only the members
// that Flite calls, written from its callers.
package com.github.mikephil.charting.components;

/** A value axis: the range the lines are scaled to, drawn unless disabled. */
public class YAxis {

    public boolean enabled = true;
    public float axisMinimum = 0;
    public float axisMaximum = 100;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }
}
