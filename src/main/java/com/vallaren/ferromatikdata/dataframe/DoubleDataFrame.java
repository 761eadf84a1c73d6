/*
 * Describes a frame of equal-length double rows whose columns carry integer ids, with lookup by
 * id, per-column min and max, min-max normalization, and slicing by rows or by one column.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.util.List;
import java.util.Set;

public interface DoubleDataFrame extends BaseDataFrame {

    int findIndexForId(int targetId);

    Set<Double> findDistinctValuesForDimensionIndex(int dimensionIndex);

    void addDataPoint(double[] dataPoint);

    double[] getDataPointAt(int index);

    List<double[]> getData();

    double[] computeDimensionsMin();

    double[] computeDimensionsMax();

    DoubleDataFrame newNormalizedByDimensions();

    @Override
    DoubleDataFrame subDataFrame(int fromInclusiveIndex, int toInclusiveIndex);

    DoubleDataFrame subDataFrame(int dimensionId);
}
