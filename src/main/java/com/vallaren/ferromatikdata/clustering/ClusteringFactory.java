/*
 * Contract for building a clustering over a data frame, given cluster count, iteration limit and
 * convergence threshold.
 */
package com.vallaren.ferromatikdata.clustering;

import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;

public interface ClusteringFactory {

    Clustering createClustering(DoubleDataFrame dataFrame, int clustersAmount, int iterationsAmount, double equalityThreshold);

}
