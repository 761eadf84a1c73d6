/*
 * Runs one-dimensional k-means that seeds centroids with the first distinct values in data order
 * instead of random points, so results are repeatable for the same data. Unlike the parent, it
 * never reseeds an empty cluster; an empty cluster simply ends the iterations. It reuses the
 * inherited centroids and dataInstanceToCluster arrays and the parent's assignment, summing and
 * distance helpers. It returns null when centroids are still moving after the iteration limit.
 */
package com.vallaren.ferromatikdata.clustering;

import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebsClustering extends KMeansClustering {

    private static final Logger logger = LoggerFactory.getLogger(DebsClustering.class);

    public DebsClustering(DoubleDataFrame dataFrame, int clustersAmount, int iterationsAmount, double equalityThreshold) {
        super(dataFrame, clustersAmount, iterationsAmount, equalityThreshold);
    }

    @Override
    public ClusterizationModel compute() throws Exception {
        int dimensionsAmount = dataFrame.getDimensionsAmount();
        // Seeding and the parent's tie-breaking read only coordinate 0, so any other
        // dimensionality is rejected up front.
        if (dimensionsAmount != 1) {
            throw new IllegalStateException("This clustering method works for 1 dimensional data frames rather than " + dimensionsAmount);
        }

        long startTime = System.currentTimeMillis();

        setUpCentroidsToFirstDistinctValues();

        boolean clusterBecameEmpty;
        int iterationsCount = 0;
        boolean centroidChanged;
        // Each pass assigns instances, recomputes means and moves centroids; because the check is
        // iterationsCount <= iterationsAmount, up to iterationsAmount + 1 passes run, for example
        // 3 passes for a limit of 2.
        do {
            assignNearestCentroidToDataInstances();

            DimensionalSumsAndSizesForClusters sums = computeDimensionalSumsAndSizesForClusters();

            centroidChanged = false;
            clusterBecameEmpty = false;
            for (int clusterIndex = 0; clusterIndex < clustersAmount; clusterIndex++) {
                if (sums.clusterSizes[clusterIndex] > 0) {
                    double[] newCentroid = sums.computeCentroidForCluster(clusterIndex);

                    double distanceBetweenCentroids = computeDistanceBetween(newCentroid, centroids[clusterIndex]);
                    // Double.compare means a shift exactly equal to the threshold counts as no
                    // change, while a NaN shift compares greater and counts as a change.
                    if (Double.compare(distanceBetweenCentroids, equalityThreshold) > 0) {
                        centroids[clusterIndex] = newCentroid;
                        centroidChanged = true;
                    }
                } else {
                    // An empty cluster stops the loop after this pass, and its centroid stays
                    // where it was; a model is still built rather than null.
                    clusterBecameEmpty = true;
                    logger.info("Cluster became empty");
                }
            }

            iterationsCount++;
        } while (!clusterBecameEmpty && iterationsCount <= iterationsAmount && centroidChanged);

        // A null result is returned only when the limit ran out while centroids were still moving
        // and no cluster had emptied.
        if (iterationsCount > iterationsAmount && centroidChanged && !clusterBecameEmpty) {
            logger.debug("Can't cluster dimension with ids: {} for {} clusters within {} iterations\n",
                    getDimensionIdsAsString(),
                    clustersAmount,
                    iterationsAmount);
            return null;
        }

        // The last pass may have moved centroids after its assignment, so instances are reassigned
        // to match the final centroids.
        assignNearestCentroidToDataInstances();

        ClusterizationModel clusterizationModel = new ClusterizationModel(clustersAmount);
        clusterizationModel.setCentroids(centroids);
        // The assignment is copied so that later use of the inherited array does not change the
        // model; the centroids array is passed as is.
        clusterizationModel.setDataInstanceToCluster(Arrays.copyOf(dataInstanceToCluster, dataInstanceToCluster.length));
        clusterizationModel.setIterationsUsedToBuild(iterationsCount);
        clusterizationModel.setBuildTimeInMillis(System.currentTimeMillis() - startTime);
        clusterizationModel.computeClustersSizes();
        return clusterizationModel;
    }


    /**
     * Setup so many distinct values as clusters number
     */
    private void setUpCentroidsToFirstDistinctValues() throws Exception {
        int dimensionsAmount = dataFrame.getDimensionsAmount();
        centroids = new double[clustersAmount][dimensionsAmount];

        // HashSet<Double> uses Double.equals, which treats -0.0 and 0.0 as different, so both are
        // folded to 0.0 below; for example, data 3, 3, -0.0, 0.0, 5 with 3 clusters seeds
        // centroids 3, 0 and 5.
        Set<Double> distincts = new HashSet<>();
        int centroidsAmount = 0;
        for (double[] dataPoint : dataFrame.getData()) {
            if (centroidsAmount >= clustersAmount) {
                break;
            }

            double value = dataPoint[0];
            if (value == -0.0) {
                value = 0.0;
            }

            if (!distincts.contains(value)) {
                distincts.add(value);

                double[] newCentroid = new double[dimensionsAmount];
                newCentroid[0] = value;
                centroids[centroidsAmount++] = newCentroid;
            }
        }

        // Data with fewer distinct values than clusters cannot seed every centroid, so this fails
        // instead of leaving zero-filled centroids.
        if (centroidsAmount < clustersAmount) {
            throw new IllegalStateException(String.format("Couldn't find distinct values for centroids. Found:%d, needed: %d", centroidsAmount, clustersAmount));
        }
    }

}
