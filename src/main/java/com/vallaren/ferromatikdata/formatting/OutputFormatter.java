package com.vallaren.ferromatikdata.formatting;

import com.vallaren.ferromatikdata.dimensions.Dimension;

/**
 * Formats one data point at a time: the values are added in dimension id order,
 * then the formatted data point is taken, which starts the next one.
 */
public interface OutputFormatter {

    void init();

    void addValue(Dimension dimension, String value);

    /**
     * @return the data point without a trailing line break
     */
    String getFormattedDataPoint();
}
