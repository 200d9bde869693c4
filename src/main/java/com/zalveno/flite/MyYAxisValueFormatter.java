/*
 * Formats chart axis values with digit grouping and exactly one decimal, so 1234.56 becomes
 * "1,234.6" and 0 becomes "0.0".
 */
package com.zalveno.flite;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class MyYAxisValueFormatter extends ValueFormatter {

    private DecimalFormat mFormat;

    public MyYAxisValueFormatter() {
        mFormat = new DecimalFormat("###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }

}
