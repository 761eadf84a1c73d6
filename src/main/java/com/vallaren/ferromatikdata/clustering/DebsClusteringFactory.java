/*
 * Creates the one-dimensional, distinct-value-seeded clustering variant, passing all parameters
 * through unchanged.
 */
package com.vallaren.ferromatikdata.clustering;

import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;

public class DebsClusteringFactory implements ClusteringFactory {

    @Override
    public Clustering createClustering(DoubleDataFrame dataFrame, int clustersAmount, int iterationsAmount, double equalityThreshold) {
        return new DebsClustering(dataFrame, clustersAmount, iterationsAmount, equalityThreshold);
    }

}
