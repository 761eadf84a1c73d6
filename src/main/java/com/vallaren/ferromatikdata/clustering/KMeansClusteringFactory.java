/*
 * Creates the standard randomly seeded k-means clustering, passing all parameters through
 * unchanged.
 */
package com.vallaren.ferromatikdata.clustering;

import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;

public class KMeansClusteringFactory implements ClusteringFactory {

    @Override
    public Clustering createClustering(DoubleDataFrame dataFrame, int clustersAmount, int iterationsAmount, double equalityThreshold) {
        return new KMeansClustering(dataFrame, clustersAmount, iterationsAmount, equalityThreshold);
    }

}
