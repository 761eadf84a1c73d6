/*
 * Scores the most recent transitions of each stateful dimension in one numeric data frame and
 * reports a chain whose probability falls below that dimension's threshold. For each stateful
 * dimension in the machine metadata, run cuts a one-column frame, clusters it and derives a Markov
 * model from the cluster sequence. It then multiplies the edge probabilities along the last
 * transitionsAmount steps. The per-dimension values live in fields that run overwrites on each
 * pass, so the private helpers only work when called from inside that loop. A listener must be set
 * before run for reports to be delivered, and the static detectAnomalies repeats all of this for
 * each window of a SlidingWindowIterator.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.MarkovModel;
import com.vallaren.ferromatikdata.MarkovModelCalculator;
import com.vallaren.ferromatikdata.clustering.Clustering;
import com.vallaren.ferromatikdata.clustering.ClusteringFactory;
import com.vallaren.ferromatikdata.clustering.ClusterizationModel;
import com.vallaren.ferromatikdata.dataframe.DataFrame;
import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;
import com.vallaren.ferromatikdata.dataframe.SlidingWindowIterator;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlainAnomalyDetector {
    private static final Logger logger = LoggerFactory.getLogger(PlainAnomalyDetector.class);

    private final MachineMetadata machineMetadata;
    private final int transitionsAmount;
    private final int maxClusteringIterations;
    private final double clusteringPrecision;
    private final DoubleDataFrame doubleDataFrame;
    private final ClusteringFactory clusteringFactory;

    /**
     * These fields hold the state of the dimension run is currently processing and are replaced on
     * each pass of its loop.
     */
    private DoubleDataFrame singleDimensionDataFrame;
    private StatefulDimension statefulDimension;
    private ClusterizationModel clusterizationModel;
    private MarkovModel markovModel;
    private AnomalyListener anomalyListener;
    private int dimensionId;
    private StatefulDimensionMetadata dimensionMetadata;

    /**
     * Sequentially processes the sliding window data frames: creates an anomaly detector for each of them and runs it.
     * Found anomalies are passed to the given listener.
     * Uses the first machine metadata of the given metadata.
     *
     * @return the amount of processed sliding windows
     */
    public static int detectAnomalies(SlidingWindowIterator slidingWindowIterator,
                                      int transitionsAmount,
                                      Metadata metadata,
                                      int maxClusteringIterations,
                                      double clusteringPrecision,
                                      ClusteringFactory clusteringFactory,
                                      AnomalyListener anomalyListener) throws Exception {
        int processedWindowsAmount = 0;
        DataFrame slidingWindowDataFrame;
        // Windows are pulled until the iterator returns null, and each one gets a new detector
        // built from the same parameters.
        while ((slidingWindowDataFrame = slidingWindowIterator.getNextDataFrame()) != null) {
            processedWindowsAmount++;

            // run anomaly detector
            DoubleDataFrame doubleDataFrame = slidingWindowDataFrame.getDoubleDataFrame();
            // Only the first machine metadata is used; an empty collection makes iterator().next()
            // throw NoSuchElementException.
            PlainAnomalyDetector plainAnomalyDetector = new PlainAnomalyDetector.Builder()
                    .doubleDataFrame(doubleDataFrame)
                    .transitionsAmount(transitionsAmount)
                    .machineMetadata(metadata.getMachineMetadatas().iterator().next())
                    .maxClusteringIterations(maxClusteringIterations)
                    .clusteringPrecision(clusteringPrecision)
                    .clusteringFactory(clusteringFactory)
                    .build();

            plainAnomalyDetector.setAnomalyListener(anomalyListener);
            plainAnomalyDetector.run();
        }
        // The count includes every window pulled, whether or not it produced an anomaly; an
        // exception from run ends the loop and propagates.
        return processedWindowsAmount;
    }

    protected PlainAnomalyDetector(Builder builder) {
        this.doubleDataFrame = builder.doubleDataFrame;
        this.transitionsAmount = builder.transitionsAmount;
        this.maxClusteringIterations = builder.maxClusteringIterations;
        this.clusteringPrecision = builder.clusteringPrecision;
        this.machineMetadata = builder.machineMetadata;
        this.clusteringFactory = builder.clusteringFactory;
    }

    /**
     * See {@link AnomalyListener}
     */
    public void setAnomalyListener(AnomalyListener anomalyListener) {
        this.anomalyListener = anomalyListener;
    }

    public void run() throws Exception {
        // An exception from clustering only skips that dimension, while one from the probability
        // computation leaves run and stops the remaining dimensions.
        for (StatefulDimensionMetadata m : machineMetadata.getStatefulMetadata()) {
            dimensionMetadata = m;
            statefulDimension = m.getDimension();

            // cluster
            dimensionId = statefulDimension.getDimensionId();
            // The dimension id is passed to subDataFrame to pick this dimension's data, and the
            // result is what clustering and reportAnomalies work on.
            singleDimensionDataFrame = doubleDataFrame.subDataFrame(statefulDimension.getDimensionId());
            try {
                clusterizationModel = computeClusterModel();
            } catch (Exception e) {
                logger.error("Can't cluster dimension {}", statefulDimension);
                logger.error("Exception was thrown", e);
                continue;
            }

            // compute markov model based on clusterization
            markovModel = new MarkovModelCalculator(clusterizationModel).compute();

            // report anomalies
            reportAnomalies();
        }
    }

    private ClusterizationModel computeClusterModel() throws Exception {
        Set<Double> distincts = singleDimensionDataFrame.findDistinctValuesForDimensionIndex(0);

        // The cluster count is capped by the number of distinct values: 2 distinct readings with 5
        // configured clusters gives 2 clusters.
        int clustersAmount = Math.min(distincts.size(), statefulDimension.getClustersAmount());
        Clustering clustering = clusteringFactory.createClustering(singleDimensionDataFrame, clustersAmount, maxClusteringIterations, clusteringPrecision);
        return clustering.compute();
    }

    /**
     * Check probability for the last chain of transitions and report an anomaly if probability is too low.
     */
    private void reportAnomalies() {
        // The chain covers the last transitionsAmount + 1 rows: with 10 rows and transitionsAmount
        // 3 it starts at row 6 and spans the edges 6-7, 7-8 and 8-9. With only 3 rows the start
        // would be -1, so nothing is checked.
        int firstItemIndex = singleDimensionDataFrame.getSize() - transitionsAmount - 1;
        if (firstItemIndex < 0) {
            return;
        }
        double probability = computeTransitionsProbabilityStartingFrom(firstItemIndex);
        // Only a probability strictly below the threshold is reported: edge probabilities 0.5, 0.4
        // and 0.1 multiply to about 0.02, which is an anomaly for threshold 0.05. A product equal
        // to the threshold is not reported.
        if (Double.compare(probability, dimensionMetadata.getProbabilityThreshold()) < 0) {
            PlainAnomaly anomaly = new PlainAnomaly();
            anomaly.setDataPointIndex(firstItemIndex);
            anomaly.setProbability(probability);
            anomaly.setDimensionId(dimensionId);
            // The listener receives the full numeric frame rather than the one-column cut.
            reportAnomaly(anomaly, doubleDataFrame, clusterizationModel);
        }
    }

    /**
     * Overridable hook that subclasses extend around the listener call; with no listener set, the
     * call throws NullPointerException.
     */
    protected void reportAnomaly(PlainAnomaly anomaly, DoubleDataFrame df, ClusterizationModel clusterizationModel) {
        anomalyListener.onNewAnomaly(anomaly, df);
    }

    private double computeTransitionsProbabilityStartingFrom(int startingIndex) {
        // The result starts at 1.0 and is multiplied by one edge probability per step, from row
        // i-1's cluster to row i's. With transitionsAmount 0 no step runs and 1.0 is returned.
        int prevClusterIndex = clusterizationModel.getClusterForDataInstanceAt(startingIndex);
        double result = 1.0;
        for (int i = startingIndex + 1; i < singleDimensionDataFrame.getSize(); i++) {
            int clusterIndex = clusterizationModel.getClusterForDataInstanceAt(i);
            double probability = markovModel.getEdgeProbability(prevClusterIndex, clusterIndex);
            // An edge of exactly zero probability stops the computation with IllegalStateException
            // instead of producing a zero product, and run does not catch it.
            if (Double.compare(probability, 0D) == 0) {
                throw new IllegalStateException(String.format("Edge from %d to %d has 0 probability which shouldn't be the case.", prevClusterIndex, clusterIndex));
            }
            result *= probability;
            prevClusterIndex = clusterIndex;
        }
        return result;
    }

    /**
     * Notifies listener about new anomaly found.
     * The listener is provided with the anomaly object and the data frame where it was found.
     */
    public interface AnomalyListener {
        void onNewAnomaly(PlainAnomaly anomaly, DoubleDataFrame df);
    }

    /**
     * Each setter returns the builder for chaining; build is package-private and reads the fields
     * directly, so any value left unset keeps its Java default of 0 or null.
     */
    public static class Builder {
        private int transitionsAmount;
        private int maxClusteringIterations;
        private double clusteringPrecision;
        private DoubleDataFrame doubleDataFrame;
        private ClusteringFactory clusteringFactory;
        private MachineMetadata machineMetadata;

        public Builder machineMetadata(MachineMetadata metadata) {
            this.machineMetadata = metadata;
            return this;
        }

        public Builder transitionsAmount(int transitionsAmount) {
            this.transitionsAmount = transitionsAmount;
            return this;
        }

        public Builder maxClusteringIterations(int maxClusteringIterations) {
            this.maxClusteringIterations = maxClusteringIterations;
            return this;
        }

        public Builder clusteringPrecision(double clusteringPrecision) {
            this.clusteringPrecision = clusteringPrecision;
            return this;
        }

        public Builder doubleDataFrame(DoubleDataFrame doubleDataFrame) {
            this.doubleDataFrame = doubleDataFrame;
            return this;
        }

        public Builder clusteringFactory(ClusteringFactory clusteringFactory) {
            this.clusteringFactory = clusteringFactory;
            return this;
        }

        PlainAnomalyDetector build() {
            return new PlainAnomalyDetector(this);
        }
    }
}
