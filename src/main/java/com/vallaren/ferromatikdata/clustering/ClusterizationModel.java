/*
 * Holds the result of a clustering run: the number of clusters, the cluster of each data instance,
 * the centroids, the iterations used and the build time. Builders fill it through setters, then
 * call computeClustersSizes, which derives per-cluster counts from the assignment array. That call
 * must come after setDataInstanceToCluster and before getSizeOfCluster or toString, which read the
 * counts. getNearestClusterIndexFor reads the centroids, so setCentroids must be called first.
 */
package com.vallaren.ferromatikdata.clustering;

import java.util.Arrays;

public class ClusterizationModel {

    private final int clustersAmount;
    /**
     * Stored by reference; every entry must lie in 0..clustersAmount-1, otherwise
     * computeClustersSizes throws an index error.
     */
    private int[] dataInstanceToCluster;
    private int[] clustersSizes;
    private int iterationsUsedToBuild;
    private long buildTimeInMillis;
    private double[][] centroids;

    public ClusterizationModel(int clustersAmount) {
        this.clustersAmount = clustersAmount;
    }

    public void setCentroids(double[][] centroids) {
        this.centroids = centroids;
    }

    /**
     * Rebuilds the counts from scratch, so calling it again after a new assignment is harmless;
     * for example, assignment [0, 2, 0] with 3 clusters gives sizes [2, 0, 1].
     */
    public void computeClustersSizes() {
        clustersSizes = new int[clustersAmount];
        Arrays.stream(dataInstanceToCluster).forEach(cluster -> clustersSizes[cluster]++);
    }

    public int getDataInstancesAmount() {
        return dataInstanceToCluster.length;
    }

    public int getClusterForDataInstanceAt(int dataInstanceIndex) {
        return dataInstanceToCluster[dataInstanceIndex];
    }

    public void setDataInstanceToCluster(int[] clusterForDataInstance) {
        this.dataInstanceToCluster = clusterForDataInstance;
    }

    public void setIterationsUsedToBuild(int iterationsUsedToBuild) {
        this.iterationsUsedToBuild = iterationsUsedToBuild;
    }

    public int getClustersAmount() {
        return clustersAmount;
    }

    public int getSizeOfCluster(int clusterIndex) {
        return clustersSizes[clusterIndex];
    }

    public void setBuildTimeInMillis(long buildTimeInMillis) {
        this.buildTimeInMillis = buildTimeInMillis;
    }

    /**
     * Finds the cluster whose centroid coordinate in one dimension lies closest to the value. On
     * equal distance the centroid with the larger coordinate wins; for example, value 2.0 with
     * centroids 1.0 and 3.0 gives distance 1 for both, so index 0 is taken first and then replaced
     * by index 1. Returns -1 when there are no clusters.
     */
    public int getNearestClusterIndexFor(double value, int dimensionIndex) {
        double minDist = Double.MAX_VALUE;
        double meanValue = Double.MAX_VALUE;
        int minClusterIndex = -1;

        for (int clusterIdx = 0; clusterIdx < clustersAmount; clusterIdx++) {
            double clusterMean = centroids[clusterIdx][dimensionIndex];
            double distance = Math.abs(clusterMean - value);
            int comparison = Double.compare(distance, minDist);
            if (comparison < 0) {
                minDist = distance;
                minClusterIndex = clusterIdx;
                meanValue = clusterMean;
            } else if (comparison == 0 && Double.compare(clusterMean, meanValue) > 0) {
                minClusterIndex = clusterIdx;
            }
        }
        return minClusterIndex;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("--Cluster Model------\n");
        builder.append(String.format("Iterations: %d\n", iterationsUsedToBuild));
        builder.append(String.format("Build time(millis): %d\n", buildTimeInMillis));
        builder.append(String.format("Data instances amount: %d\n", dataInstanceToCluster.length));
        builder.append(String.format("ClusterizationModel amount: %d\n", clustersAmount));
        int total = 0;
        for (int i = 0; i < clustersAmount; i++) {
            builder.append(String.format("cluster %d: %d, ", i, clustersSizes[i]));
            total += clustersSizes[i];
        }
        builder.append(String.format("total: %d\n", total));
        builder.append("--------\n");

        return builder.toString();
    }
}
