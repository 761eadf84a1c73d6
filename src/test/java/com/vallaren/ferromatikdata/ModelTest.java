/*
 * Unit tests for the steps that turn a numeric data frame into a generator model. They cover the
 * analyzer that classes each column by how its values behave, both clustering factories run on the
 * same inputs, the mean and deviation of each cluster, the Markov transition model built from a
 * cluster sequence, and the random walk over that model. Most tests build small frames from CSV
 * lines through frameOf, so each expected number can be worked out by hand from the lines in the
 * test. One test instead runs the full calculator on a preview source file.
 */
package com.vallaren.ferromatikdata;

import com.vallaren.ferromatikdata.clustering.ClusteringFactory;
import com.vallaren.ferromatikdata.clustering.ClusterizationModel;
import com.vallaren.ferromatikdata.clustering.DebsClusteringFactory;
import com.vallaren.ferromatikdata.clustering.KMeansClusteringFactory;
import com.vallaren.ferromatikdata.dataframe.DataFrames;
import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;
import com.vallaren.ferromatikdata.dimensions.ConstDimension;
import com.vallaren.ferromatikdata.dimensions.CycleDimension;
import com.vallaren.ferromatikdata.dimensions.DatasetDimension;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.dimensions.TrendingPhaseDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModelCalculator;
import com.vallaren.ferromatikdata.ferromatik.FerromatikMetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ModelTest {

    /**
     * Loads the given strings as CSV rows with an empty set of non-decimal columns, so every
     * column is read as doubles; each string becomes one row.
     */
    private static DoubleDataFrame frameOf(String... lines) throws Exception {
        return DataFrames.loadFromListOfStrings(Arrays.asList(lines), Collections.emptySet()).getDoubleDataFrame();
    }

    @Test
    public void analyzerTellsTheDimensionKindsApart() throws Exception {
        // columns: constant, stateful, cycle (column 2), rising trending phase, falling trending phase
        DatasetAnalyzer analyzer = new DatasetAnalyzer(frameOf(
                "7,1,100,10,50", "7,3,101,12,40", "7,2,102,14,30", "7,1,103,10,50", "7,3,104,12,40", "7,2,105,14,30"));
        analyzer.analyze();
        List<DatasetDimension> dimensions = analyzer.getDimensionsCollection().getDatasetDimensions();

        // Column 0 holds only 7, column 1 repeats 1, 3, 2, column 2 rises by exactly 1 each row,
        // column 3 cycles 10, 12, 14 and column 4 cycles 50, 40, 30; the expected classes follow
        // from those shapes.
        assertSame(ConstDimension.class, dimensions.get(0).getClass());
        assertSame(StatefulDimension.class, dimensions.get(1).getClass());
        assertSame(CycleDimension.class, dimensions.get(2).getClass());
        assertSame(TrendingPhaseDimension.class, dimensions.get(3).getClass());
        assertSame(TrendingPhaseDimension.class, dimensions.get(4).getClass());
        assertEquals(1, dimensions.get(0).getDisctinctValuesAmount());
        assertEquals(3, dimensions.get(1).getDisctinctValuesAmount());
        // Six equal values are expected to give a flatness of exactly 5/6.
        assertEquals(5.0 / 6, dimensions.get(0).getFlatness(), 1e-9);
        CycleDimension cycle = (CycleDimension) dimensions.get(2);
        // The cycle column's expected increment of 1 and start of 100 match its first step from
        // 100 to 101.
        assertEquals(1.0, cycle.getOriginalIncrement(), 0);
        assertEquals(100.0, cycle.getStartValue(), 0);
        // The falling column's expected increment of -10 matches its first step from 50 to 40.
        assertEquals(-10.0, ((TrendingPhaseDimension) dimensions.get(4)).getOriginalIncrement(), 0);
    }

    @Test
    public void clusteringPutsEachLevelOfAColumnInItsCluster() throws Exception {
        // Seven rows at three levels: 1 at rows 0, 1 and 6, 5 at rows 2 and 4, and 9 at rows 3 and
        // 5, so with 3 clusters each level should get its own cluster, with sizes 3, 2 and 2.
        DoubleDataFrame column = frameOf("1", "1", "5", "9", "5", "9", "1");
        // Both factories get the same frame and parameters, so every assertion below must hold for
        // either of them.
        for (ClusteringFactory factory : Arrays.asList(new KMeansClusteringFactory(), new DebsClusteringFactory())) {
            ClusterizationModel model = factory.createClustering(column, 3, 100, 0.0001).compute();

            int ones = model.getClusterForDataInstanceAt(0);
            int fives = model.getClusterForDataInstanceAt(2);
            int nines = model.getClusterForDataInstanceAt(3);
            assertEquals(ones, model.getClusterForDataInstanceAt(6));
            assertEquals(fives, model.getClusterForDataInstanceAt(4));
            assertNotEquals(ones, fives);
            assertNotEquals(fives, nines);
            assertEquals(3, model.getSizeOfCluster(ones));
            assertEquals(2, model.getSizeOfCluster(nines));
            // 8.2 lies 0.8 from 9 and 3.2 from 5, so the nearest cluster must be the nines
            // cluster.
            assertEquals(nines, model.getNearestClusterIndexFor(8.2, 0));
        }
    }

    @Test
    public void clusteringKeepsAResultThatConvergesOnTheLastPass() throws Exception {
        for (ClusteringFactory factory : Arrays.asList(new KMeansClusteringFactory(), new DebsClusteringFactory())) {
            // With only one iteration allowed, convergence can only happen on that last pass; the
            // test only checks that compute still returns a model.
            assertNotNull(factory.createClustering(frameOf("1", "3", "10", "12"), 1, 1, 0.0001).compute());
        }
    }

    @Test
    public void debsClusteringStoppedByAnEmptyClusterAssignsToTheMovedCentroids() throws Exception {
        // Seven values are split into 4 clusters; whatever clusters result, the assignments must
        // agree with the final centroids.
        ClusterizationModel model = new DebsClusteringFactory().createClustering(frameOf("0", "17", "16", "18", "7", "15", "8"), 4, 100, 0.0001).compute();

        // The value 17 at row 1 must sit in the cluster whose centroid is nearest to 17.
        assertEquals(model.getNearestClusterIndexFor(17, 0), model.getClusterForDataInstanceAt(1));
    }

    @Test
    public void calculatorKeepsTheConfiguredMaximumOfClusters() throws Exception {
        // Runs the whole calculator on the preview source file with Debs clustering and a cap of 2
        // clusters, then checks that every stateful dimension of every clustered model keeps to
        // the cap.
        FerromatikDataSetModelCalculator.Config config = new FerromatikDataSetModelCalculator.Config();
        config.sourceFilePath = "weidmuller_preview.csv";
        config.maxClustersAmount = 2;
        config.clusteringIterationsAmount = 170;
        config.clusteringPrecision = 0.0001;
        // The date, time and text columns are kept out of decimal parsing.
        config.nonDecimalDimensions = FerromatikMetaData.DATE_TIME_TEXT_DIMENSIONS;
        config.clusteringFactory = new DebsClusteringFactory();

        FerromatikDataSetModel model = new FerromatikDataSetModelCalculator(config).compute();

        // Ensures the forEach below doesn't pass just because the list is empty.
        assertFalse(model.getClusteredDimensionsDataModels().isEmpty());
        // Each clustered dimension is cast to StatefulDimension, so any other kind found there
        // fails the test with a ClassCastException.
        model.getClusteredDimensionsDataModels().forEach(m -> m.getDimensionsCollection().getDatasetDimensions()
                .forEach(d -> assertTrue(((StatefulDimension) d).getClustersAmount() <= 2)));
    }

    @Test
    public void clusterDistributionHasMeanAndStandardDeviationOfEachCluster() throws Exception {
        // 1 and 3 form the low cluster and 10 and 12 the high one, giving means 2 and 11; each
        // value lies 1 from its mean, so the expected deviation of 1 is the population form, since
        // the sample form would give the square root of 2.
        DoubleDataFrame column = frameOf("1", "3", "10", "12");
        ClusterizationModel clusterization = new DebsClusteringFactory().createClustering(column, 2, 50, 0.0001).compute();

        ClusterDistributionModel distribution = new ClusterDistributionCalculator(clusterization, column).compute();

        int low = clusterization.getClusterForDataInstanceAt(0);
        int high = clusterization.getClusterForDataInstanceAt(3);
        assertEquals(2.0, distribution.getMeanFor(low, 0), 1e-9);
        assertEquals(1.0, distribution.getStandardDeviationFor(low, 0), 1e-9);
        assertEquals(11.0, distribution.getMeanFor(high, 0), 1e-9);
        assertEquals(1.0, distribution.getStandardDeviationFor(high, 0), 1e-9);
    }

    @Test
    public void markovModelHasTransitionProbabilitiesAndSelfLoopsForDeadEnds() {
        ClusterizationModel clusterization = new ClusterizationModel(3);
        // The sequence 0,1,0,0,1 gives the transitions 0->1, 1->0, 0->0 and 0->1. From cluster 0,
        // two of three go to 1 and one stays. The one transition from cluster 1 goes to 0. Cluster
        // 2 never occurs, and its self-loop of probability 1 is what the test name calls a dead
        // end.
        clusterization.setDataInstanceToCluster(new int[]{0, 1, 0, 0, 1});
        clusterization.computeClustersSizes();

        MarkovModel model = new MarkovModelCalculator(clusterization).compute();

        assertEquals(2.0 / 3, model.getEdgeProbability(0, 1), 1e-9);
        assertEquals(1.0 / 3, model.getEdgeProbability(0, 0), 1e-9);
        assertEquals(1.0, model.getEdgeProbability(1, 0), 1e-9);
        assertEquals(1.0, model.getEdgeProbability(2, 2), 1e-9);
        // The non-normalised model keeps raw counts, so 0->1 holds 2 rather than 2/3.
        assertEquals(2.0, new MarkovModelCalculator(clusterization).computeNonNormalised().getEdgeProbability(0, 1), 0);
    }

    @Test
    public void randomWalkFollowsTheTransitions() {
        MarkovModel cycle = new MarkovModel(3);
        // Each vertex has a single outgoing edge with probability 1, so the walk is fixed whatever
        // the seed: 0 to 1, 1 to 2 and 2 to 0.
        cycle.setEdgeProbability(0, 1, 1.0);
        cycle.setEdgeProbability(1, 2, 1.0);
        cycle.setEdgeProbability(2, 0, 1.0);
        MarkovModelRandomWalker walker = new MarkovModelRandomWalker(cycle, new Random(1));

        assertEquals(1, walker.getNextRandomVertexIndex(0));
        assertEquals(2, walker.getNextRandomVertexIndex(1));
        assertEquals(0, walker.getNextRandomVertexIndex(2));
    }
}
