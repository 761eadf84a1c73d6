/*
 * Source of a fully loaded frame, or of a sliding window iterator over one.
 */
package com.vallaren.ferromatikdata.dataframe;

public interface DataFrameLoader {
    DataFrame getDataFrame() throws Exception;
    SlidingWindowIterator getSlidingWindowIterator() throws Exception;
}
