/*
 * Runs k-means over the rows of a DoubleDataFrame with Euclidean distance. compute records each
 * dimension's minimum and maximum, places centroids at random points inside that box, then repeats
 * assignment and mean updates until no centroid moves past the threshold. A cluster that ends up
 * empty is reseeded with a new random point, which forces another pass. The centroids and
 * dataInstanceToCluster fields are shared mutable state written by compute and read by the
 * protected helpers, which a subclass reuses with its own seeding. Instance order decides nothing
 * except through the tie rule in computeNearestCentroidFor.
 */
package com.vallaren.ferromatikdata.clustering;

import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KMeansClustering implements Clustering {

    private static final Logger logger = LoggerFactory.getLogger(KMeansClustering.class);

    protected final DoubleDataFrame dataFrame;
    protected final int clustersAmount;
    protected final int iterationsAmount;
    protected final double equalityThreshold;

    /**
     * Set at the start of compute; computeRandomDataInstance depends on them, so it is only usable
     * after that point.
     */
    private double[] dimensionsMin;
    private double[] dimensionsMax;

    /**
     * indicates for each dimension a centroid for cluster
     */
    protected double[][] centroids;

    /**
     * indicates for each data instance the cluster it belongs to
     */
    protected int[] dataInstanceToCluster;

    public KMeansClustering(DoubleDataFrame dataFrame, int clustersAmount,
                            int iterationsAmount, double equalityThreshold) {
        this.dataFrame = dataFrame;
        this.clustersAmount = clustersAmount;
        this.iterationsAmount = iterationsAmount;
        this.equalityThreshold = equalityThreshold;
        // Sized once from the frame, so the frame's size must not change between construction and
        // compute.
        this.dataInstanceToCluster = new int[dataFrame.getSize()];
    }


    /**
     * Draws each coordinate uniformly in [min, max); for example, min 2, max 6 and a random draw
     * of 0.25 give 3.
     */
    private double[] computeRandomDataInstance() {
        double[] result = new double[dataFrame.getDimensionsAmount()];
        for (int i = 0; i < dataFrame.getDimensionsAmount(); i++) {
            result[i] = dimensionsMin[i] + (dimensionsMax[i] - dimensionsMin[i]) * Math.random();
        }
        return result;
    }

    @Override
    public ClusterizationModel compute() throws Exception {
        long startTime = System.currentTimeMillis();

        dimensionsMin = dataFrame.computeDimensionsMin();
        dimensionsMax = dataFrame.computeDimensionsMax();

        setUpRandomCentroids();

        boolean randomCentroid;
        int iterationsCount = 0;
        boolean centroidChanged;
        // Loops while the budget allows and something moved or was reseeded, so at most
        // iterationsAmount + 1 passes run.
        do {
            assignNearestCentroidToDataInstances();

            DimensionalSumsAndSizesForClusters sums = computeDimensionalSumsAndSizesForClusters();

            randomCentroid = false;
            centroidChanged = false;
            for (int clusterIndex = 0; clusterIndex < clustersAmount; clusterIndex++) {
                if (sums.clusterSizes[clusterIndex] > 0) {
                    double[] newCentroid = sums.computeCentroidForCluster(clusterIndex);

                    double distanceBetweenCentroids = computeDistanceBetween(newCentroid, centroids[clusterIndex]);
                    // A plain > comparison here, so a NaN shift counts as no change, unlike the
                    // Double.compare check in DebsClustering.
                    if (distanceBetweenCentroids > equalityThreshold) {
                        centroids[clusterIndex] = newCentroid;
                        centroidChanged = true;
                    }
                } else {
                    // Reseeding makes the result random from run to run and keeps every cluster in
                    // play; it also forces another pass.
                    centroids[clusterIndex] = computeRandomDataInstance();
                    randomCentroid = true;
                }
            }

            iterationsCount++;
        } while (iterationsCount <= iterationsAmount && (randomCentroid || centroidChanged));

        // A null result means the iteration budget ran out while centroids were still moving or
        // being reseeded.
        if (iterationsCount > iterationsAmount && (randomCentroid || centroidChanged)) {
            logger.debug("Can't cluster dimension with ids: {} for {} clusters within {} iterations\n",
                    getDimensionIdsAsString(),
                    clustersAmount,
                    iterationsAmount);
            return null;
        }

        // Reassigns once more so the assignment matches the centroids left by the final pass.
        assignNearestCentroidToDataInstances();

        ClusterizationModel clusterizationModel = new ClusterizationModel(clustersAmount);
        clusterizationModel.setCentroids(centroids);
        clusterizationModel.setDataInstanceToCluster(Arrays.copyOf(dataInstanceToCluster, dataInstanceToCluster.length));
        clusterizationModel.setIterationsUsedToBuild(iterationsCount);
        clusterizationModel.setBuildTimeInMillis(System.currentTimeMillis() - startTime);
        clusterizationModel.computeClustersSizes();
        return clusterizationModel;
    }

    /**
     * Ids are concatenated with no separator, so ids 3 and 12 print as "312"; this is used only in
     * log messages.
     */
    protected String getDimensionIdsAsString() {
        StringBuilder stringBuilder = new StringBuilder();
        Arrays.stream(dataFrame.getDimensionIds()).forEach(stringBuilder::append);
        return stringBuilder.toString();
    }

    private void setUpRandomCentroids() {
        centroids = new double[clustersAmount][dataFrame.getDimensionsAmount()];
        for (int i = 0; i < clustersAmount; i++) {
            centroids[i] = computeRandomDataInstance();
        }
    }

    /**
     * Overwrites every entry of dataInstanceToCluster from the current centroids; summing must
     * come after this call.
     */
    protected void assignNearestCentroidToDataInstances() {
        for (int i = 0; i < dataFrame.getSize(); i++) {
            dataInstanceToCluster[i] = computeNearestCentroidFor(i);
        }
    }

    /**
     * Returns the index of the nearest centroid by Euclidean distance. It requires at least one
     * centroid. On a tie the centroid with the higher first coordinate wins, and on a full tie the
     * earlier index is kept. For example, point 2 with centroids [1] and [3]: index 0 gives
     * distance 1, and index 1 also gives 1, so the tie goes to index 1 because 3 > 1.
     */
    protected int computeNearestCentroidFor(int dataInstanceIndex) {
        double[] dataInstance = dataFrame.getDataPointAt(dataInstanceIndex);

        int startingCentroidIndex = 0;
        int closestCentroidIndex = startingCentroidIndex;
        double min = computeDistanceBetween(dataInstance, centroids[startingCentroidIndex]);

        for (int j = startingCentroidIndex + 1; j < centroids.length; j++) {
            double distance = computeDistanceBetween(dataInstance, centroids[j]);
            int comparison = Double.compare(distance, min);
            if (comparison <= 0) {
                int newClosestCentroidIndex = j;

                if (comparison == 0) {
                    int highestCentroidIndex = getCentroidIndexForHighestValue(closestCentroidIndex, j);
                    if (closestCentroidIndex == highestCentroidIndex) {
                        continue;
                    }

                    newClosestCentroidIndex = highestCentroidIndex;
                }

                min = distance;
                closestCentroidIndex = newClosestCentroidIndex;
            }
        }

        return closestCentroidIndex;
    }

    /**
     * Compares only the first coordinate; when the values are equal, the first argument is
     * returned, keeping the earlier centroid.
     */
    private int getCentroidIndexForHighestValue(int centroidIndex1, int centroidIndex2) {
        double value1 = centroids[centroidIndex1][0];
        double value2 = centroids[centroidIndex2][0];
        return Double.compare(value1, value2) >= 0 ? centroidIndex1 : centroidIndex2;
    }

    /**
     * Loops over the first array's length, so the second array must be at least that long.
     */
    protected static double computeDistanceBetween(double[] first, double[] second) {
        double distance = 0;
        for (int i = 0; i < first.length; i++) {
            distance += (first[i] - second[i]) * (first[i] - second[i]);
        }
        return Math.sqrt(distance);
    }

    /**
     * Counts members and sums coordinates per cluster from the current assignment, which must be
     * up to date.
     */
    protected DimensionalSumsAndSizesForClusters computeDimensionalSumsAndSizesForClusters() {
        DimensionalSumsAndSizesForClusters sums = new DimensionalSumsAndSizesForClusters(clustersAmount, dataFrame.getDimensionsAmount());
        for (int i = 0; i < dataFrame.getSize(); i++) {
            int cluster = dataInstanceToCluster[i];
            sums.clusterSizes[cluster]++;
            for (int j = 0; j < dataFrame.getDimensionsAmount(); j++) {
                sums.dimensionalSums[cluster][j] += dataFrame.getDataPointAt(i)[j];
            }
        }
        return sums;
    }

    /**
     * Accumulates per-cluster sizes and coordinate sums in one pass over the data, from which new
     * centroids are derived.
     */
    protected static class DimensionalSumsAndSizesForClusters {

        protected final int dimensionsAmount;
        protected final double[][] dimensionalSums;
        protected final int[] clusterSizes;

        private DimensionalSumsAndSizesForClusters(int clustersAmount, int dimensionsAmount) {
            this.dimensionsAmount = dimensionsAmount;
            this.dimensionalSums = new double[clustersAmount][dimensionsAmount];
            this.clusterSizes = new int[clustersAmount];
        }

        /**
         * Divides sums by the cluster size; callers check that the size is above zero, since zero
         * would yield NaN or infinity.
         */
        protected double[] computeCentroidForCluster(int clusterIndex) {
            double[] result = new double[dimensionsAmount];
            for (int i = 0; i < dimensionsAmount; i++) {
                result[i] = dimensionalSums[clusterIndex][i] / clusterSizes[clusterIndex];
            }
            return result;
        }

    }

}
