// Stand-in for the MPAndroidChart charting library, which no registry here serves: only the members
// that Flite calls, written from its callers.
package com.github.mikephil.charting.components;

/** Text drawn in the chart's bottom right corner. */
public class Description {

    public String text = "Description";

    public void setText(String text) {
        this.text = text;
    }
}
