/*
 * Holds per-cluster, per-dimension means and standard deviations in [cluster][column] arrays, and
 * maps a dimension id to its column with a binary search over the id array. The arrays and the ids
 * are set after construction, so the getters and toString need the relevant setters to have run
 * first.
 */
package com.vallaren.ferromatikdata;

import java.io.Serializable;
import java.util.Arrays;

/** Stores mean/std dev for each cluster and dimension **/
public class ClusterDistributionModel implements Serializable {

  private static final long serialVersionUID = 8989L;

  private final int clustersAmount;
  private final int dimensionsAmount;
  /**
   * Must be sorted ascending for binarySearch. Position k holds the id of column k.
   */
  private int[] dimensionsToId;
  private double[][] clustersToMeans;
  private double[][] clustersToStandardDeviation;

  public ClusterDistributionModel(int clustersAmount, int dimensionsAmount) {
    this.clustersAmount = clustersAmount;
    this.dimensionsAmount = dimensionsAmount;
  }

  public double getMeanFor(int clusterIndex, int dimensionId) {
    // An id that is not present gives a negative index, which then throws
    // ArrayIndexOutOfBoundsException.
    int index = Arrays.binarySearch(dimensionsToId, dimensionId);
    return clustersToMeans[clusterIndex][index];
  }

  public double getStandardDeviationFor(int clusterIndex, int dimensionId) {
    int index = Arrays.binarySearch(dimensionsToId, dimensionId);
    return clustersToStandardDeviation[clusterIndex][index];
  }

  public void setDimensionsToId(int[] dimensionsToId) {
    this.dimensionsToId = dimensionsToId;
  }

  public void setClustersToStandardDeviation(double[][] clustersToStandardDeviation) {
    // Checked only when assertions are enabled, and only the length of row 0 is compared with
    // dimensionsAmount.
    assert clustersAmount == clustersToStandardDeviation.length
        && dimensionsAmount == clustersToStandardDeviation[0].length : "Wrong dimensions or clusters amount";
    this.clustersToStandardDeviation = clustersToStandardDeviation;
  }

  public void setClustersToMeans(double[][] clustersToMeans) {
    assert clustersAmount == clustersToMeans.length
        && dimensionsAmount == clustersToMeans[0].length : "Wrong dimensions or clusters amount";
    this.clustersToMeans = clustersToMeans;
  }

  @Override
  public String toString() {
    return toStringForOneDimensionalClustering();
  }

  /**
   * Prints only column 0 of each cluster, in the form clustering=[ [cluster=0 mean=...
   * std.dev=...] ...].
   */
  private String toStringForOneDimensionalClustering() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("clustering=[");
    int dimensionIndex = 0;
    for (int clusterIndex = 0; clusterIndex < clustersAmount; clusterIndex++) {
      stringBuilder.append(" [");
      stringBuilder.append(String.format("cluster=%d mean=%f std.dev=%f", clusterIndex,
          clustersToMeans[clusterIndex][dimensionIndex],
          clustersToStandardDeviation[clusterIndex][dimensionIndex]));
      stringBuilder.append(']');
    }
    stringBuilder.append(']');
    return stringBuilder.toString();
  }

}
