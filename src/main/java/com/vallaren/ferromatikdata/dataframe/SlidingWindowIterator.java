/*
 * Abstract base for closable sources that yield successive DataFrames; it only stores the window
 * size given at construction.
 */
package com.vallaren.ferromatikdata.dataframe;

public abstract class SlidingWindowIterator implements AutoCloseable {

    private int windowSize;

    public SlidingWindowIterator(int windowSize) {
        this.windowSize = windowSize;
    }

    public abstract DataFrame getNextDataFrame() throws Exception;

    @Override
    public abstract void close() throws Exception;

    public int getWindowSize() {
        return windowSize;
    }
}
