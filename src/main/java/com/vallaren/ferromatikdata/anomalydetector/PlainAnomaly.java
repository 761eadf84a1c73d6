/*
 * Result record for one low-probability transition chain: the row index within its window where
 * the chain starts, the chain's product of transition probabilities, and the stateful dimension id
 * it was found in.
 */
package com.vallaren.ferromatikdata.anomalydetector;

public class PlainAnomaly {
    /**
     * Relative to the window's data frame, not to the whole stream.
     */
    private int dataPointIndex;
    private double probability;
    private int dimensionId;

    public int getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(int dimensionId) {
        this.dimensionId = dimensionId;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public int getDataPointIndex() {
        return dataPointIndex;
    }

    public void setDataPointIndex(int dataPointIndex) {
        this.dataPointIndex = dataPointIndex;
    }

    @Override
    public String toString() {
        return "PlainAnomaly{" +
                "dataPointIndex=" + dataPointIndex +
                ", probability=" + probability +
                ", dimensionId=" + dimensionId +
                '}';
    }
}
