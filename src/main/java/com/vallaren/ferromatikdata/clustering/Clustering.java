/*
 * Contract for an algorithm that builds a clustering model in one call.
 */
package com.vallaren.ferromatikdata.clustering;

public interface Clustering {

    ClusterizationModel compute() throws Exception;

}
