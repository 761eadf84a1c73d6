/*
 * Common contract for frames: map column positions to dimension ids, count dimensions and rows,
 * and cut a row range whose bounds are both inclusive.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.util.Set;

public interface BaseDataFrame {
    void setIdForDimension(int index, int id);

    int getIdForDimension(int index);

    int[] getDimensionIds();

    Set<Integer> getDimensionIdsExcept(Set<Integer> skippedIds);

    int getDimensionsAmount();

    int getSize();

    void printCsv();

    BaseDataFrame subDataFrame(int fromInclusiveIndex, int toInclusiveIndex);
}
