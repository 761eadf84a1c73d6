/*
 * Builds a DataFrame by pulling lines from a parser and sorting each line's fields into double and
 * non-double columns, using the parser's set of non-double column indexes. The first line fixes
 * the column counts and creates both frames with their id mappings. Every line, the first
 * included, is then added as a row. Each column keeps its position in the input line as its id.
 */
package com.vallaren.ferromatikdata.dataframe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DataFrameLoaderImpl implements DataFrameLoader {
    private static final Logger logger = LoggerFactory.getLogger(DataFrameLoaderImpl.class);

    private final DataFrameParser parser;
    /**
     * Holds the line being processed. The init and add helpers read this field instead of taking a
     * parameter, so it must be set before they run.
     */
    private String[] dataPoint;

    private int originalDimensionsAmount;
    /**
     * Stays 0 when every column is non-double, and then no double frame is created.
     */
    private int doubleDimensionsAmount = 0;
    private int nonDoubleDimensionsAmount;

    private DataFrame dataFrame;
    private DoubleDataFrame doubleDataFrame;

    DataFrameLoaderImpl(DataFrameParser parser) {
        this.parser = parser;
    }

    @Override
    public SlidingWindowIterator getSlidingWindowIterator() throws Exception {
        return null;
    }

    /**
     * @return Data Frame
     * @throws Exception generic exception
     */
    @Override
    public DataFrame getDataFrame() throws Exception {
        // When the parser yields no lines, nothing is initialised and null is returned.
        boolean isZeroLine = true;
        while ((dataPoint = parser.getNextLine()) != null) {
            if (isZeroLine) {
                // Column counts come only from the first line; later line lengths are not checked
                // against them.
                originalDimensionsAmount = dataPoint.length;
                nonDoubleDimensionsAmount = parser.getNonDoubleDimensionIds().size();
                // For example, 6 fields with non-double ids {0, 5} give 4 double columns.
                doubleDimensionsAmount = originalDimensionsAmount - nonDoubleDimensionsAmount;
                initDataFrame();
                initDoubleDataFrameIfNeeded();
                isZeroLine = false;
            }
            addDoubleDimensions();
            addNonDoubleDimensions();
        }
        return dataFrame;
    }

    private void addDoubleDimensions() throws Exception {
        if (doubleDimensionsAmount > 0) {
            double[] newDataPoint = new double[doubleDimensionsAmount];
            int i = 0;
            // Fields are walked in input order, so double columns keep their relative order. For
            // example, with non-double {0}, fields 1, 2 and 3 become double columns 0, 1 and 2.
            for (int originalId = 0; originalId < dataPoint.length; originalId++) {
                if (!parser.getNonDoubleDimensionIds().contains(originalId)) {
                    final String measurementStr = dataPoint[originalId];
                    try {
                        newDataPoint[i++] = Double.parseDouble(measurementStr);
                    } catch (NumberFormatException nfe) {
                        logger.error("Can't parse: {} at originalDimensionIndex {}", measurementStr, originalId);
                        // The error is logged with its column index and then rethrown, so loading
                        // stops at the first value that cannot be parsed.
                        throw nfe;
                    }

                }
            }
            doubleDataFrame.addDataPoint(newDataPoint);
        }
    }

    private void addNonDoubleDimensions() throws Exception {
        if (nonDoubleDimensionsAmount > 0) {
            String[] newDataPoint = new String[nonDoubleDimensionsAmount];
            int i = 0;
            for (int originalId = 0; originalId < dataPoint.length; originalId++) {
                if (parser.getNonDoubleDimensionIds().contains(originalId)) {
                    // String values are trimmed here. On the double path, Double.parseDouble
                    // already ignores surrounding whitespace.
                    newDataPoint[i++] = dataPoint[originalId].trim();
                }
            }
            dataFrame.addNonDoubleDataPoint(newDataPoint);
        }
    }

    /**
     * Creates the double frame only when at least one column is numeric and attaches it to the
     * main frame; otherwise the main frame's double frame stays null. Each double column's id is
     * its position in the input line.
     */
    private void initDoubleDataFrameIfNeeded() {
        if (doubleDimensionsAmount > 0) {
            doubleDataFrame = new DoubleDataFrameImpl(doubleDimensionsAmount);

            int i = 0;
            for (int originalId = 0; originalId < dataPoint.length; originalId++) {
                if (!parser.getNonDoubleDimensionIds().contains(originalId)) {
                    doubleDataFrame.setIdForDimension(i++, originalId);
                }
            }

            dataFrame.setDoubleDataFrame(doubleDataFrame);
        }
    }

    /**
     * Must run before initDoubleDataFrameIfNeeded, which attaches the double frame to the frame
     * created here.
     */
    private void initDataFrame() {
        dataFrame = new DataFrameImpl(originalDimensionsAmount, nonDoubleDimensionsAmount);
        int index = 0;
        for (int originalId = 0; originalId < dataPoint.length; originalId++) {
            if (parser.getNonDoubleDimensionIds().contains(originalId)) {
                dataFrame.setIdForDimension(index++, originalId);
            }
        }
    }
}
