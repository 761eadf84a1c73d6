/*
 * Stores rows as double arrays in a list, each with the frame's fixed column count, plus one id
 * per column. Derived frames (normalized, row slice, single column) copy the row data, while the
 * private constructor shares the given list and copies only the ids. Min and max use
 * Double.compare, so -0.0 sorts below 0.0 and NaN above every number. getData and getDimensionIds
 * return the internal list and array, so callers can change the frame through them.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DoubleDataFrameImpl implements DoubleDataFrame {

    /**
     * findIndexForId returns this when no column has the id, and subDataFrame(int) turns it into
     * an exception.
     */
    private static final int NO_INDEX = -1;

    private final int dimensionsAmount;
    private final int[] dimensionIds;
    private List<double[]> dataInstances;

    /**
     * Ids start as all zeros, so until setIdForDimension is called, every column shares id 0 and
     * findIndexForId(0) answers index 0.
     */
    DoubleDataFrameImpl(int dimensionsAmount) {
        this.dimensionsAmount = dimensionsAmount;
        dataInstances = new ArrayList<>();
        dimensionIds = new int[dimensionsAmount];
    }

    /**
     * The list is kept as given, not copied; both callers in this class pass a freshly built list.
     */
    private DoubleDataFrameImpl(int[] dimensionIds, List<double[]> dataInstances) {
        this.dimensionsAmount = dimensionIds.length;
        this.dataInstances = dataInstances;
        this.dimensionIds = Arrays.copyOf(dimensionIds, dimensionIds.length);
    }

    @Override
    public Set<Double> findDistinctValuesForDimensionIndex(int dimensionIndex) {
        Set<Double> distincts = new HashSet<>();
        for (double[] list : getData()) {
            double value = list[dimensionIndex];
            // Double.equals tells -0.0 from 0.0, so without this step both zeros would land in the
            // set. Since -0.0 == 0.0 is true, they fold into one entry.
            if (value == -0.0)
                value = 0.0;
            if (!distincts.contains(value)) {
                distincts.add(value);
            }
        }
        return distincts;
    }

    @Override
    public int findIndexForId(int targetId) {
        // With duplicate ids, the lowest index wins.
        for (int i = 0; i < dimensionIds.length; i++) {
            if (dimensionIds[i] == targetId) {
                return i;
            }
        }
        return NO_INDEX;
    }

    @Override
    public void setIdForDimension(int dimensionIndex, int id) {
        dimensionIds[dimensionIndex] = id;
    }

    @Override
    public int getIdForDimension(int dimensionIndex) {
        return dimensionIds[dimensionIndex];
    }

    @Override
    public void addDataPoint(double[] dataPoint) {
        int actualDimensionsAmount = dataPoint.length;
        int neededDimensionsAmount = getDimensionsAmount();
        if(actualDimensionsAmount!=neededDimensionsAmount) {
            throw new IllegalArgumentException("got "+actualDimensionsAmount + " but must be "+neededDimensionsAmount);
        }
        // The caller's array is stored, not copied, so later changes to it show up in the frame.
        dataInstances.add(dataPoint);
    }

    @Override
    public int[] getDimensionIds() {
        return dimensionIds;
    }

    @Override
    public Set<Integer> getDimensionIdsExcept(Set<Integer> skippedIds) {
        Set<Integer> result = new HashSet<>();

        for (int dimensionId : dimensionIds) {
            if (!skippedIds.contains(dimensionId)) {
                result.add(dimensionId);
            }
        }
        return result;
    }

    @Override
    public double[] getDataPointAt(int index) {
        return dataInstances.get(index);
    }

    @Override
    public int getSize() {
        return dataInstances.size();
    }

    @Override
    public int getDimensionsAmount() {
        return dimensionsAmount;
    }

    @Override
    public List<double[]> getData() {
        return dataInstances;
    }

    @Override
    public double[] computeDimensionsMin() {
        double[] dimensionsMin = new double[getDimensionsAmount()];
        // An empty frame returns Double.MAX_VALUE in every column. A column holding only +Infinity
        // or NaN also stays at MAX_VALUE, because neither compares below it.
        Arrays.setAll(dimensionsMin, index -> Double.MAX_VALUE);
        for (double[] dataInstance : getData()) {
            for (int i = 0; i < dataInstance.length; i++) {
                if (Double.compare(dataInstance[i], dimensionsMin[i]) < 0) {
                    dimensionsMin[i] = dataInstance[i];
                }
            }
        }
        return dimensionsMin;
    }

    @Override
    public double[] computeDimensionsMax() {
        double[] dimensionsMax = new double[getDimensionsAmount()];
        // Starts at the most negative finite value, so an empty frame returns that in every
        // column. NaN compares above everything, so any NaN in a column becomes that column's max.
        Arrays.setAll(dimensionsMax, index -> -Double.MAX_VALUE);
        for (double[] dataInstance : getData()) {
            for (int i = 0; i < dataInstance.length; i++) {
                if (Double.compare(dataInstance[i], dimensionsMax[i]) > 0) {
                    dimensionsMax[i] = dataInstance[i];
                }
            }
        }
        return dimensionsMax;
    }

    @Override
    public DoubleDataFrame newNormalizedByDimensions() {
        // Scales each column to [0, 1] with (v - min) / (max - min) on copied rows, leaving this
        // frame unchanged. For min 2 and max 6, the value 5 becomes (5 - 2) / 4 = 0.75.
        double[] dimensionalMax = computeDimensionsMax();
        double[] dimensionalMin = computeDimensionsMin();

        List<double[]> newDataInstances = copyDataInstances();

        for (int dimensionIndex = 0; dimensionIndex < getDimensionsAmount(); dimensionIndex++) {
            double min = dimensionalMin[dimensionIndex];
            double max = dimensionalMax[dimensionIndex];
            double delta = max - min;
            // A constant column would divide by zero, so all its values become 0 instead: the
            // column 3, 3, 3 yields 0, 0, 0.
            if (Double.compare(delta, 0) == 0) {
                for (int dataInstanceIndex = 0; dataInstanceIndex < newDataInstances.size(); dataInstanceIndex++) {
                    newDataInstances.get(dataInstanceIndex)[dimensionIndex] = 0;
                }
            } else {
                for (int dataInstanceIndex = 0; dataInstanceIndex < newDataInstances.size(); dataInstanceIndex++) {
                    double oldValue = newDataInstances.get(dataInstanceIndex)[dimensionIndex];
                    newDataInstances.get(dataInstanceIndex)[dimensionIndex] = (oldValue - min) / delta;
                }
            }
        }

        return new DoubleDataFrameImpl(dimensionIds, newDataInstances);
    }

    private List<double[]> copyDataInstances() {
        List<double[]> result = new ArrayList<>(getSize());
        for (double[] dataInstance : getData()) {
            double[] copy = Arrays.copyOf(dataInstance, dataInstance.length);
            result.add(copy);
        }
        return result;
    }

    /**
     * @param dimensionId id of the dimension to copy
     * @return a single-dimension frame whose only dimension keeps the given id
     */
    @Override
    public DoubleDataFrame subDataFrame(int dimensionId) {
        // The single column keeps the requested id, so the result can be looked up by that same
        // id.
        DoubleDataFrame result = new DoubleDataFrameImpl(1);
        result.setIdForDimension(0, dimensionId);
        int dimensionIndex = findIndexForId(dimensionId);
        // An unknown id throws IllegalStateException instead of producing an empty frame.
        if (dimensionIndex == NO_INDEX) {
            throw new IllegalStateException("Can't find index for id="+dimensionId);
        }
        for (int i = 0; i < getSize(); i++) {
            double[] newDataInstance = new double[1];
            newDataInstance[0] = getDataPointAt(i)[dimensionIndex];
            result.addDataPoint(newDataInstance);
        }
        return result;
    }

    @Override
    public DoubleDataFrame subDataFrame(int fromInclusiveIndex, int toInclusiveIndex) {
        // Both bounds are inclusive, so from 2 to 4 copies rows 2, 3 and 4. A to of from - 1 gives
        // an empty frame. A smaller to makes the ArrayList capacity negative and throws
        // IllegalArgumentException, and an index past getSize throws from the list.
        List<double[]> list = new ArrayList<>(toInclusiveIndex - fromInclusiveIndex + 1);
        for (int i = fromInclusiveIndex; i <= toInclusiveIndex; i++) {
            double[] originalDataInstance = getDataPointAt(i);
            double[] newDataInstance = Arrays.copyOf(originalDataInstance, originalDataInstance.length);
            list.add(newDataInstance);
        }
        return new DoubleDataFrameImpl(dimensionIds, list);
    }

    @Override
    public void printCsv() {
        for (double[] dataInstance : dataInstances) {
            for (int dimensionIdx = 0; dimensionIdx < dataInstance.length; dimensionIdx++) {
                // %f prints six decimal places in the default locale's number format, and each row
                // ends with \n whatever the platform.
                System.out.format("%f", dataInstance[dimensionIdx]);
                if (dimensionIdx < dataInstance.length - 1) {
                    System.out.print(',');
                }
            }
            System.out.print('\n');
        }
    }

}
