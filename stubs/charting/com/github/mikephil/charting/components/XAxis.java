// Stand-in for the MPAndroidChart charting library, which no registry here serves: only the members
// that Flite calls, written from its callers.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** The bottom axis: one label per entry, from the formatter, turned by the rotation angle. */
public class XAxis {

    public ValueFormatter valueFormatter = new ValueFormatter();
    public float labelRotationAngle;

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }
}
