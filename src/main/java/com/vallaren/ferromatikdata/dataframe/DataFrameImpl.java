/*
 * Stores the non-double columns as string lists keyed by original dimension id and delegates
 * numeric columns to an attached DoubleDataFrame. The id array must be filled through
 * setIdForDimension before any rows are added, because addNonDoubleDataPoint uses it to route each
 * value to its column. subDataFrame and getNonDoubleDataFrame build new instances by copying the
 * ids first and then re-adding the rows. The row count is the larger of the string row count and
 * the double frame's size.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DataFrameImpl implements DataFrame {
    private final int totalDimensionsAmount;
    private final int nonDoubleDimensionsAmount;
    /**
     * Each list is one column indexed by data point. All lists grow together in
     * addNonDoubleDataPoint.
     */
    private Map<Integer, List<String>> idToNonDoubleDimension;
    private DoubleDataFrame doubleDataFrame;
    /**
     * Position i holds the original dimension id of the i-th non-double column. getIdForDimension
     * and getDimensionIds read this same array, so they index only the non-double columns.
     */
    private int[] nonDoubleDimensionIds;
    /**
     * Counts the rows added as strings, separately from the row count of the double frame.
     */
    private int nonDoubleDataPointsAmount;

    DataFrameImpl(int totalDimensionsAmount, int nonDoubleDimensionsAmount) {
        this.totalDimensionsAmount = totalDimensionsAmount;
        this.nonDoubleDimensionsAmount = nonDoubleDimensionsAmount;
        idToNonDoubleDimension = new HashMap<>(nonDoubleDimensionsAmount);
        nonDoubleDimensionIds = new int[nonDoubleDimensionsAmount];
    }

    @Override
    public DoubleDataFrame getDoubleDataFrame() {
        return doubleDataFrame;
    }

    @Override
    public DataFrame getNonDoubleDataFrame() {
        // Builds a copy without numeric columns: the total and non-double counts are equal, and no
        // double frame is attached. When there are no string columns, each of the getSize() rows
        // is added as an empty array.
        DataFrame result = new DataFrameImpl(nonDoubleDimensionsAmount, nonDoubleDimensionsAmount);
        for (int dimensionIndex = 0; dimensionIndex < nonDoubleDimensionsAmount; dimensionIndex++) {
            result.setIdForDimension(dimensionIndex, nonDoubleDimensionIds[dimensionIndex]);
        }
        for (int dataPointIndex = 0; dataPointIndex < getSize(); dataPointIndex++) {
            String[] dataPoint = new String[nonDoubleDimensionsAmount];
            for (int i = 0; i < nonDoubleDimensionsAmount; i++) {
                int id = nonDoubleDimensionIds[i];
                dataPoint[i] = idToNonDoubleDimension.get(id).get(dataPointIndex);
            }
            result.addNonDoubleDataPoint(dataPoint);
        }
        return result;
    }

    @Override
    public DataFrame subDataFrame(int fromInclusiveIndex, int toInclusiveIndex) {
        DataFrame result = new DataFrameImpl(getDimensionsAmount(), nonDoubleDimensionsAmount);
        // Needs an attached double frame. The numeric part is cut by the double frame's own
        // subDataFrame using the same inclusive bounds.
        DoubleDataFrame newDoubleDataFrame = getDoubleDataFrame().subDataFrame(fromInclusiveIndex, toInclusiveIndex);
        result.setDoubleDataFrame(newDoubleDataFrame);
        for (int dimensionIndex = 0; dimensionIndex < getNonDoubleDimensionsAmount(); dimensionIndex++) {
            int dimensionId = getNonDoubleDimensionIdBy(dimensionIndex);
            result.setIdForDimension(dimensionIndex, dimensionId);
        }

        // Both bounds are inclusive, so subDataFrame(2, 4) copies rows 2, 3 and 4.
        for (int dataPointIndex = fromInclusiveIndex; dataPointIndex <= toInclusiveIndex; dataPointIndex++) {
            String[] newDataPoint= new String[getNonDoubleDimensionsAmount()];
            for (int dimensionIndex = 0; dimensionIndex < getNonDoubleDimensionsAmount(); dimensionIndex++) {
                int dimensionId = getNonDoubleDimensionIdBy(dimensionIndex);
                String value = getNonDoubleValueBy(dataPointIndex, dimensionId);
                // Values are trimmed again as they are copied.
                newDataPoint[dimensionIndex] = value.trim();
            }
            result.addNonDoubleDataPoint(newDataPoint);
        }
        return result;
    }

    @Override
    public int getNonDoubleDimensionsAmount() {
        return nonDoubleDimensionsAmount;
    }

    @Override
    public int getNonDoubleDimensionIdBy(int index) {
        return nonDoubleDimensionIds[index];
    }

    @Override
    public void setIdForDimension(int dimensionIndex, int id) {
        // Writes only into the non-double id array, even though the interface name suggests any
        // dimension.
        nonDoubleDimensionIds[dimensionIndex] = id;
    }

    @Override
    public void setDoubleDataFrame(DoubleDataFrame doubleDataFrame) {
        this.doubleDataFrame = doubleDataFrame;
    }

    @Override
    public int getIdForDimension(int dimensionIndex) {
        return nonDoubleDimensionIds[dimensionIndex];
    }

    @Override
    public String getNonDoubleValueBy(int dataPointIndex, int dimensionId) {
        // Looks the column up by original id, not by column position. An id with no column makes
        // the map return null, and the chained get then throws NullPointerException.
        return idToNonDoubleDimension.get(dimensionId).get(dataPointIndex);
    }

    @Override
    public int[] getDimensionIds() {
        // Returns the internal array itself, so writing to it changes this frame's ids.
        return nonDoubleDimensionIds;
    }

    @Override
    public Set<Integer> getDimensionIdsExcept(Set<Integer> skippedIds) {
        Set<Integer> result = new HashSet<>();
        Arrays.stream(nonDoubleDimensionIds)
                .filter(id -> !skippedIds.contains(id))
                .forEach(result::add);
        return result;
    }

    @Override
    public void addNonDoubleDataPoint(String[] dataPoint) {
        // Value i goes to the column whose id is at position i of nonDoubleDimensionIds, so the
        // input must follow the id order. An array longer than the id array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < dataPoint.length; i++) {
            int id = nonDoubleDimensionIds[i];
            List<String> list = idToNonDoubleDimension.get(id);
            // Columns are created on the first row, so a frame with no rows has an empty map.
            if (list == null) {
                list = new ArrayList<>();
                idToNonDoubleDimension.put(id, list);
            }
            list.add(dataPoint[i]);
        }
        nonDoubleDataPointsAmount++;
    }

    @Override
    public int getDimensionsAmount() {
        return totalDimensionsAmount;
    }

    @Override
    public int getSize() {
        // The double frame is absent when there are no numeric columns. For example, 10 numeric
        // rows and 0 string rows give a size of 10.
        int doubleDataFrameSize = getDoubleDataFrame() != null ? getDoubleDataFrame().getSize() : 0;
        return Math.max(nonDoubleDataPointsAmount, doubleDataFrameSize);
    }

    @Override
    public void printCsv() {
       throw new IllegalStateException("Not implemented");
    }
}
