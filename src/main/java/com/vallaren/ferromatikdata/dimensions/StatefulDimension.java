/*
 * Dataset dimension that also records a cluster count. The count is set after construction and
 * stays 0 until setClustersAmount runs.
 */
package com.vallaren.ferromatikdata.dimensions;

public class StatefulDimension extends DatasetDimension {

    private int clustersAmount;

    public StatefulDimension(int dimensionId) {
        super(dimensionId);
    }

    public void setClustersAmount(int clustersAmount) {
        this.clustersAmount = clustersAmount;
    }

    public int getClustersAmount() {
        return clustersAmount;
    }

    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Appends the base class text, so the output shows the cluster count followed by the id,
        // column label and statistics.
        return "StatefulDimension{" +
                "maxClustersAmount=" + clustersAmount +
                "} " + super.toString();
    }
}
