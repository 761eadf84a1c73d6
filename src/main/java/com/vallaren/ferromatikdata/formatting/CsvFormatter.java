/*
 * Joins one data point's values with commas, in the order they are added, ignoring the dimension.
 */
package com.vallaren.ferromatikdata.formatting;

import com.vallaren.ferromatikdata.dimensions.Dimension;

import java.nio.charset.Charset;
import java.util.StringJoiner;

public class CsvFormatter implements OutputFormatter {

    private static final String CSV_SEPARATOR = ",";

    private StringJoiner dataPoint;

    public CsvFormatter(Charset charset) {
    }

    @Override
    public void init() {
        // Must run before the first `addValue`, otherwise `dataPoint` is still null.
        dataPoint = new StringJoiner(CSV_SEPARATOR);
    }

    @Override
    public void addValue(Dimension dimension, String value) {
        dataPoint.add(value);
    }

    @Override
    public String getFormattedDataPoint() {
        String result = dataPoint.toString();
        // Resets the joiner so the next data point starts empty.
        init();
        return result;
    }
}
