/*
 * Pairs one stateful dimension with its probability threshold; PlainAnomalyDetector reports a
 * chain on that dimension only when the chain's probability is strictly below this value.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.dimensions.StatefulDimension;

public class StatefulDimensionMetadata {
    private StatefulDimension dimension;
    private double probabilityThreshold;

    public StatefulDimension getDimension() {
        return dimension;
    }

    public void setDimension(StatefulDimension dimension) {
        this.dimension = dimension;
    }

    public double getProbabilityThreshold() {
        return probabilityThreshold;
    }

    public void setProbabilityThreshold(double probabilityThreshold) {
        this.probabilityThreshold = probabilityThreshold;
    }
}
