/*
 * Walks a source frame with a fixed-size window that advances one row per call. Each window is
 * returned as a sub-frame, and null is returned once the window would run past the last row.
 */
package com.vallaren.ferromatikdata.dataframe;

public class DataFrameIterator extends SlidingWindowIterator {

    private final DataFrame sourceDataFrame;
    private int readFromInclusive;

    public DataFrameIterator(DataFrame sourceDataFrame, int windowSize) {
        super(windowSize);
        this.sourceDataFrame = sourceDataFrame;
    }

    @Override
    public DataFrame getNextDataFrame() throws Exception {
        final int lastSourceIndex = sourceDataFrame.getSize() - 1;
        // For example, with 5 rows and a window of 3, calls return rows 0-2, 1-3 and 2-4, then
        // null.
        final int readToInclusive = readFromInclusive + getWindowSize() - 1;
        if (readToInclusive > lastSourceIndex) {
            return null;
        }
        final DataFrame result = sourceDataFrame.subDataFrame(readFromInclusive, readToInclusive);
        readFromInclusive++;
        return result;
    }

    /**
     * Holds no resources of its own, so there is nothing to release.
     */
    @Override
    public void close() throws Exception {

    }
}
