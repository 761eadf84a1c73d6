package com.vallaren.ferromatikdata.ferromatik;

import com.vallaren.ferromatikdata.ClusterDistributionCalculator;
import com.vallaren.ferromatikdata.ClusterDistributionModel;
import com.vallaren.ferromatikdata.ClusteredDimensionsModel;
import com.vallaren.ferromatikdata.DatasetAnalyzer;
import com.vallaren.ferromatikdata.MarkovModelCalculator;
import com.vallaren.ferromatikdata.clustering.Clustering;
import com.vallaren.ferromatikdata.clustering.ClusteringFactory;
import com.vallaren.ferromatikdata.clustering.ClusterizationModel;
import com.vallaren.ferromatikdata.dataframe.DataFrame;
import com.vallaren.ferromatikdata.dataframe.DataFrames;
import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;
import com.vallaren.ferromatikdata.dimensions.ConstDimension;
import com.vallaren.ferromatikdata.dimensions.CycleDimension;
import com.vallaren.ferromatikdata.dimensions.DateDimension;
import com.vallaren.ferromatikdata.dimensions.DimensionParametersVisitor;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.dimensions.TextDimension;
import com.vallaren.ferromatikdata.dimensions.TimeDimension;
import com.vallaren.ferromatikdata.dimensions.TrendingPhaseDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the dataset model in three steps: load the CSV, classify each column, then cluster each
 * stateful column on its own while collecting the rest unclustered. Instance state carries over
 * between compute calls.
 */
public class FerromatikDataSetModelCalculator {

    private static final Logger logger = LoggerFactory.getLogger(FerromatikDataSetModelCalculator.class);

    private final Config config;
    private final List<ClusterizationModel> clusterizationModels = new ArrayList<>();
    private DimensionsCollection dimensionsCollection;

    public FerromatikDataSetModelCalculator(Config config) {
        this.config = config;
    }

    public FerromatikDataSetModel compute() throws Exception {
        // Only dataset dimensions contribute ids here. The configured dimension objects themselves
        // are appended to the result at the end.
        Set<Integer> nonDecimalDimensionIds = config.nonDecimalDimensions.getAllIds();
        DataFrame dataFrame = DataFrames.loadFromCsvFile(config.sourceFilePath, nonDecimalDimensionIds);
        DoubleDataFrame analyzableDataFrame = dataFrame.getDoubleDataFrame();

        DatasetAnalyzer dimensionsAnalyzer = new DatasetAnalyzer(analyzableDataFrame);
        dimensionsAnalyzer.analyze();
        // Kept in a field so printStatefulDimensionsParams can read it after compute has run.
        dimensionsCollection = dimensionsAnalyzer.getDimensionsCollection();


        DimensionsCollection nonStatefulDimensions = new DimensionsCollection();

        FerromatikDataSetModel dataSetModel = new FerromatikDataSetModel();

        // AdditionalDimension and UnclassifiedDimension have no override here. They fall to the
        // base no-op and end up in neither part of the model.
        dimensionsCollection.runVisitor(new DimensionParametersVisitor() {

            @Override
            public void visit(ConstDimension constDimension) {
                nonStatefulDimensions.add(constDimension);
            }

            @Override
            public void visit(DateDimension dateDimension) {
                nonStatefulDimensions.add(dateDimension);
            }

            @Override
            public void visit(TimeDimension timeDimension) {
                nonStatefulDimensions.add(timeDimension);
            }

            @Override
            public void visit(TextDimension textDimension) {
                nonStatefulDimensions.add(textDimension);
            }

            @Override
            public void visit(StatefulDimension statefulDimension) {
                // Each stateful dimension is clustered alone, on a frame holding only its own
                // column.
                DoubleDataFrame singleDimensionDataFrame = analyzableDataFrame.subDataFrame(statefulDimension.getDimensionId());
                DimensionsCollection singleDimensionCollection = new DimensionsCollection();
                singleDimensionCollection.add(statefulDimension);
                // A failure is logged and that dimension is skipped, but the others still get
                // modeled. The result can therefore lack some stateful dimensions.
                try {
                    ClusteredDimensionsModel clusteredDimensionsModel = calcModelFor(singleDimensionDataFrame, singleDimensionCollection);
                    dataSetModel.addModeledDimensionDataModel(clusteredDimensionsModel);
                } catch (Exception e) {
                    logger.error("Cann't cluster stateful dimension " + statefulDimension);
                    logger.error("Exception", e);
                }
            }

            @Override
            public void visit(TrendingPhaseDimension trendingPhaseDimension) {
                nonStatefulDimensions.add(trendingPhaseDimension);
            }

            @Override
            public void visit(CycleDimension cycleDimension) {
                // Cycles are treated as trending phases. Without this explicit forward, the base
                // no-op for cycles would drop them.
                visit((TrendingPhaseDimension) cycleDimension);
            }
        });

        // Appended after the visited dimensions, so this list always ends with the configured
        // non-decimal ones.
        nonStatefulDimensions.add(config.nonDecimalDimensions.getDimensions());
        dataSetModel.setNonClusteredDimensionParams(nonStatefulDimensions);

        return dataSetModel;
    }

    /**
     * Holds every clustering result since construction, across all compute calls.
     */
    List<ClusterizationModel> getClusterizationModels() {
        return clusterizationModels;
    }

    private void printStatefulDimensionsParams() {
        dimensionsCollection.runVisitor(new DimensionParametersVisitor() {
            @Override
            public void visit(StatefulDimension statefulDimension) {
                System.out.println(statefulDimension);
            }
        });
    }

    private ClusteredDimensionsModel calcModelFor(
            DoubleDataFrame dataFrame,
            DimensionsCollection dimensionsCollection) throws Exception {
        // Must run before clustersAmount is read below. The first dataset dimension must be a
        // StatefulDimension, or the cast throws; an empty collection makes get(0) throw.
        computeAndSetClustersAmountTo(dimensionsCollection);

        // Only the first dataset dimension is used; the collection built in compute holds exactly
        // one.
        StatefulDimension firstDimension = (StatefulDimension) dimensionsCollection.getDatasetDimensions().get(0);
        int clustersAmount = firstDimension.getClustersAmount();
        Clustering clustering = config.clusteringFactory.createClustering(dataFrame, clustersAmount,
                config.clusteringIterationsAmount, config.clusteringPrecision);
        ClusterizationModel clusterizationModel = clustering.compute();
        // Recorded even if the distribution or Markov step below throws.
        clusterizationModels.add(clusterizationModel);

        ClusteredDimensionsModel clusteredDimensionsModel = new ClusteredDimensionsModel();
        ClusterDistributionModel clusterDistributionModel = new ClusterDistributionCalculator(clusterizationModel, dataFrame).compute();
        clusteredDimensionsModel.setClusterDistributionModel(clusterDistributionModel);
        clusteredDimensionsModel.setMarkovModel(new MarkovModelCalculator(clusterizationModel).compute());
        clusteredDimensionsModel.setDimensionsCollection(dimensionsCollection);
        return clusteredDimensionsModel;
    }


    private void computeAndSetClustersAmountTo(DimensionsCollection dimensionsCollection) {
        StatefulDimension firstDimension = (StatefulDimension) dimensionsCollection.getDatasetDimensions().get(0);
        // The cast truncates toward zero. Flatness 0.72 gives (0.28+0.05)*10 = 3.3, so 3; flatness
        // 0 gives 10; flatness 1 gives 0.5, which truncates to 0 and is raised to 1.
        int clustersAmount = Math.max((int) ((1 - firstDimension.getFlatness() + 0.05) * 10), 1);
        int distincts = firstDimension.getDisctinctValuesAmount();
        // The caps apply after the floor, so zero distinct values or a zero maxClustersAmount
        // still yields 0.
        if (clustersAmount > distincts) clustersAmount = distincts;
        if (clustersAmount > config.maxClustersAmount) clustersAmount = config.maxClustersAmount;
        firstDimension.setClustersAmount(clustersAmount);
    }

    /**
     * Plain mutable fields with nothing checked. nonDecimalDimensions, sourceFilePath and
     * clusteringFactory must be set before compute.
     */
    public static class Config {
        public int originalDimensionsAmount;
        public String sourceFilePath;
        public int maxClustersAmount;
        public int clusteringIterationsAmount;
        public double clusteringPrecision;
        public DimensionsCollection nonDecimalDimensions;
        public ClusteringFactory clusteringFactory;
    }
}
