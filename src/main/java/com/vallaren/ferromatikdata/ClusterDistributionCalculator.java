/*
 * Computes, for each cluster of a clustering over a data frame, the mean and standard deviation of
 * every dimension, and returns them in a ClusterDistributionModel. compute() runs its steps in a
 * fixed order, and each step fills a shared field that later steps read: per-row hashes, then each
 * cluster's row indexes, then per-position frequency weights, then means, then standard
 * deviations, which reuse the stored means. Means and second moments are frequency-weighted sums
 * divided by the cluster size that the clustering model reports. An inner Runnable counts repeated
 * identical rows within an index range of one cluster, and uses the hashes to skip most full row
 * comparisons.
 */
package com.vallaren.ferromatikdata;

import com.vallaren.ferromatikdata.clustering.ClusterizationModel;
import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ClusterDistributionCalculator {

  private final ClusterizationModel clusterizationModel;
  private final DoubleDataFrame dataFrame;
  /**
   * Holds one value per data frame row, indexed like the frame. It must be filled before any call
   * to isEqualDataInstances.
   */
  private double[] dataInstancesHash;
  //this one tracks normalized dataset instances frequencies in the cluster
  // freqs[clusterIndex] =  {1, 2, 2, 1}, clusterSize = 6, but frequencies sum=6
  private int[][] clustersToFrequences;
  /**
   * Row indexes for each cluster, in ascending row order. clustersToFrequences[c][p] is the weight
   * of the row at clustersToInstancesIndexes[c][p].
   */
  private int[][] clustersToInstancesIndexes;
  /**
   * Both arrays are indexed [cluster][dimension column].
   */
  private double[][] clustersToMeans;
  private double[][] clustersToStandardDeviation;

  public ClusterDistributionCalculator(ClusterizationModel clusterizationModel, DoubleDataFrame dataFrame) {
    this.clusterizationModel = clusterizationModel;
    this.dataFrame = dataFrame;
  }

  /**
   * Each step depends on the ones before it, so the call order below must be kept.
   */
  public ClusterDistributionModel compute() {
    // compute instances hash
    dataInstancesHash = computeDataInstancesHash();
    // separate clusters
    clustersToInstancesIndexes = spreadDataInstancesByClusters();
    // init frequencies
    clustersToFrequences = computeFrequences();
    // compute cluster data instances mean, taking count the frequencies
    clustersToMeans = computeClustersMeansWithPower(1);
    // compoute cluster dataInstances std.dev, taking count the frequencies
    clustersToStandardDeviation = computeClustersStandardDeviation();
    ClusterDistributionModel result = new ClusterDistributionModel(clusterizationModel.getClustersAmount(),
        dataFrame.getDimensionsAmount());
    result.setClustersToStandardDeviation(clustersToStandardDeviation);
    // The dimension ids travel with the arrays so that the model can map a dimension id to its
    // column.
    result.setDimensionsToId(dataFrame.getDimensionIds());
    result.setClustersToMeans(clustersToMeans);
  return result;
  }

  /** Computes standard deviation
   * V(x) = E(x^2) - E(x)^2
   * std.dev = sqrt(V(x)), negative variance is treated as 0
   * */
  private double[][] computeClustersStandardDeviation() {
    int clustersAmount = clusterizationModel.getClustersAmount();
    int dimensionsAmount = dataFrame.getDimensionsAmount();
    double[][] clustersToStandardDeviation;
    //first compute E(X^2)
    clustersToStandardDeviation = computeClustersMeansWithPower(2);
    for (int clusterIndex = 0; clusterIndex < clustersAmount; clusterIndex++) {
      for (int dimensionIndex = 0; dimensionIndex < dimensionsAmount; dimensionIndex++) {
        // variance = E(x^2) - E(x)^2
        double meanFromSquaredVariable = clustersToStandardDeviation[clusterIndex][dimensionIndex];
        // Reads clustersToMeans, so the first moments must already be stored before this method
        // runs.
        double squaredMean = Math.pow(clustersToMeans[clusterIndex][dimensionIndex], 2);
        double variance = meanFromSquaredVariable - squaredMean;
        // Floating-point rounding can leave E(x^2)-E(x)^2 slightly below zero for a cluster of
        // equal values. Clamping it stops sqrt from returning NaN. Example: values 1 and 3 give
        // E(x^2)=5 and E(x)^2=4, so the variance is 1 and the std.dev is 1.
        double standardDeviation = Double.compare(variance, 0.0) < 0 ? 0.0 : Math.sqrt(variance);
        clustersToStandardDeviation[clusterIndex][dimensionIndex] = standardDeviation;
      }
    }
    return clustersToStandardDeviation;
  }

  /** Computes E(X^power) */
  private double[][] computeClustersMeansWithPower(int power) {
    int clustersAmount = clusterizationModel.getClustersAmount();
    int dimensionsAmount = dataFrame.getDimensionsAmount();
    double[][] clustersToMeans = new double[clustersAmount][dimensionsAmount];
    for (int clusterIndex = 0; clusterIndex < clustersAmount; clusterIndex++) {
      // sum
      int[] cluster = clustersToInstancesIndexes[clusterIndex];
      for (int dimensionIndex = 0; dimensionIndex < dimensionsAmount; dimensionIndex++) {
        for (int positionInCluster = 0; positionInCluster < cluster.length; positionInCluster++) {
          double[] dataInstance = dataFrame.getDataPointAt(cluster[positionInCluster]);
          // Each row adds value^power times its frequency weight. With the all-ones weights from
          // computeFrequences this is a plain sum; for example, power 2 over values 1 and 3 sums
          // to 10.
          clustersToMeans[clusterIndex][dimensionIndex] += Math.pow(dataInstance[dimensionIndex], power)
              * clustersToFrequences[clusterIndex][positionInCluster];
        }
      }
    }
    // divide by size
    for (int clusterIndex = 0; clusterIndex < clustersAmount; clusterIndex++) {
      // The divisor is the size reported by the clustering model, not the sum of the weights. A
      // cluster of size zero gives 0.0/0, which is NaN, in every dimension.
      int clusterSize = clusterizationModel.getSizeOfCluster(clusterIndex);
      for (int dimensionIndex = 0; dimensionIndex < dimensionsAmount; dimensionIndex++) {
        clustersToMeans[clusterIndex][dimensionIndex] /= clusterSize;
      }
    }
    return clustersToMeans;
  }


  /** To speed up comparison of data instances stored at two arrays* */
  private double[] computeDataInstancesHash() {
    int dimensionsAmount = dataFrame.getDimensionsAmount();
    int dataSize = dataFrame.getSize();
    double[] dataInstancesHash = new double[dataSize];
    for (int i = 0; i < dataSize; i++) {
      double hash = 0;
      double dataInstance[] = dataFrame.getDataPointAt(i);
      for (int dimensionIndex = 0; dimensionIndex < dimensionsAmount; dimensionIndex++) {
        // Dimension d gets weight (dimensionsAmount - d - 1), so the last dimension has weight 0
        // and never changes the hash. Equal rows always hash equally, but equal hashes do not
        // prove equality, which is why a full comparison still follows. Example with 3 dimensions:
        // {2,5,7} gives 2*2+5*1+7*0 = 9.
        hash += dataInstance[dimensionIndex] * (dimensionsAmount - dimensionIndex - 1);
      }
      dataInstancesHash[i] = hash;
    }
    return dataInstancesHash;
  }


  /** Returns an array of arrays
   * clusters[0] = Set<Integer> dataInstancesIndexesInDataSetFrameForClusterZero
   * */
  private int[][] spreadDataInstancesByClusters() {
    int clustersAmount = clusterizationModel.getClustersAmount();
    int[][] clusters = new int[clustersAmount][];
    for (int i = 0; i < clustersAmount; i++) {
      clusters[i] = new int[clusterizationModel.getSizeOfCluster(i)];
    }
    // Tracks the next free slot for each cluster. Rows are visited in ascending order, so each
    // cluster's index array comes out sorted.
    int[] insertPositions = new int[clustersAmount];
    for (int i = 0; i < dataFrame.getSize(); i++) {
      int cluster = clusterizationModel.getClusterForDataInstanceAt(i);
      // The model's per-cluster sizes must match how many rows are assigned to each cluster. One
      // extra row throws ArrayIndexOutOfBoundsException, and one missing row leaves a trailing 0
      // entry.
      clusters[cluster][insertPositions[cluster]++] = i;
    }
    return clusters;
  }

  /**
   * Every position of every cluster starts at weight 1, so each row counts once.
   * FrequencyCountTask adds to these counts in place.
   */
  private int[][] computeFrequences() {
    int clustersAmount = clusterizationModel.getClustersAmount();
    int[][] frequences = new int[clustersAmount][];
    for (int i = 0; i < clustersAmount; i++) {
      frequences[i] = new int[clusterizationModel.getSizeOfCluster(i)];
      Arrays.fill(frequences[i], 1);
    }
    return frequences;
  }

  /** To make a quadratic task list to compute frequencies **/
  private Collection<FrequencyCountTask> generateFrequenceCountTasksFor(int threadsAmount) {
    Collection<FrequencyCountTask> result = new ArrayList<>();
    for (int clusterIndex = 0; clusterIndex < clusterizationModel.getClustersAmount(); clusterIndex++) {
      int clusterSize = clustersToInstancesIndexes[clusterIndex].length;
      // Splits each cluster into threadsAmount contiguous inclusive ranges, and the last range
      // takes the remainder. Example: size 10 with 3 threads gives 3 per range: [0,2], [3,5],
      // [6,9]. If the size is below threadsAmount, the per-range count is 0, so every range except
      // the last is the empty [0,-1]. A threadsAmount of 0 throws ArithmeticException.
      int dataInstancesPerThread = clusterSize / threadsAmount;
      for (int i = 0; i < threadsAmount; i++) {
        int startIndex = i * dataInstancesPerThread;
        int endIndex = i == threadsAmount - 1 ? clusterSize - 1 : startIndex + dataInstancesPerThread - 1;
        FrequencyCountTask task = new FrequencyCountTask(clusterIndex, startIndex, endIndex);
        result.add(task);
      }
    }
    return result;
  }


  /**
   * Returns whether two rows hold identical values in every dimension. It compares with
   * Double.compare, so NaN matches NaN and 0.0 differs from -0.0. Different hashes decide the
   * result without reading the rows.
   */
  private boolean isEqualDataInstances(int dataInstanceIndex1, int dataInstanceIndex2) {
    // first optimization: compare according hashes
    if (Double.compare(dataInstancesHash[dataInstanceIndex1], dataInstancesHash[dataInstanceIndex2]) != 0) {
      return false;
    }
    // then compare value by value in every dimension
    double[] instance1 = dataFrame.getDataPointAt(dataInstanceIndex1);
    double[] instance2 = dataFrame.getDataPointAt(dataInstanceIndex2);
    for (int i = 0; i < dataFrame.getDimensionsAmount(); i++) {
      if (Double.compare(instance1[i], instance2[i]) != 0) {
        return false;
      }
    }
    return true;
  }


  /**
   * For each position in an inclusive range of one cluster, adds to clustersToFrequences the
   * number of later positions in the same range that hold an identical row. Needs
   * dataInstancesHash and clustersToInstancesIndexes to be filled first.
   */
  private class FrequencyCountTask implements Runnable {

    private final int clusterIndex;
    private final int startInstanceIndex;
    private final int endInstanceIndex;

    private FrequencyCountTask(int clusterIndex, int startInstanceIndex, int endInstanceIndex) {
      this.clusterIndex = clusterIndex;
      this.startInstanceIndex = startInstanceIndex;
      this.endInstanceIndex = endInstanceIndex;
    }

    @Override
    public void run() {
      int[] cluster = clustersToInstancesIndexes[clusterIndex];
      // Example: rows {a,b,a,a} in range [0,3] start with weights {1,1,1,1} and end with
      // {3,1,2,1}, because position 0 matches positions 2 and 3 and position 2 matches position 3.
      // Tasks over disjoint ranges write disjoint cells.
      for (int i = startInstanceIndex; i <= endInstanceIndex - 1; i++) {
        for (int j = i + 1; j <= endInstanceIndex; j++) {
          if (isEqualDataInstances(cluster[i], cluster[j])) {
            clustersToFrequences[clusterIndex][i]++;
          }
        }
      }
    }

    @Override
    public String toString() {
      return String.format("Frequency count task for cluster %d, data instance range[%d, %d]",
          clusterIndex, startInstanceIndex, endInstanceIndex);
    }
  }
}
