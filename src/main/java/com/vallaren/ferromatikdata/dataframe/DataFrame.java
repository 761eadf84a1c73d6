/*
 * Extends the base frame with a split layout. Numeric columns live in an attached DoubleDataFrame,
 * while non-double columns are kept as strings addressed by data point index and original
 * dimension id.
 */
package com.vallaren.ferromatikdata.dataframe;

public interface DataFrame extends BaseDataFrame {

    DoubleDataFrame getDoubleDataFrame();

    DataFrame getNonDoubleDataFrame();

    @Override
    DataFrame subDataFrame(int fromInclusiveIndex, int toInclusiveIndex);

    void setDoubleDataFrame(DoubleDataFrame doubleDataFrame);

    String getNonDoubleValueBy(int dataPointIndex, int dimensionId);

    void addNonDoubleDataPoint(String[] dataPoint);

    int getNonDoubleDimensionsAmount();

    int getNonDoubleDimensionIdBy(int index);
}
