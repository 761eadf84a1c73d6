/*
 * Generates numeric values that follow a hidden state. A random walk over a Markov model picks a
 * cluster, and each value is drawn from a normal distribution with that cluster's mean and
 * standard deviation for this dimension.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.ClusterDistributionModel;
import com.vallaren.ferromatikdata.ClusteredDimensionsModel;
import com.vallaren.ferromatikdata.MarkovModelRandomWalker;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikMetaData;

import java.util.Random;

public class StatefulDimensionGenerator extends DimensionGenerator {

    private final ClusterDistributionModel clusterDistributionModel;
    private final MarkovModelRandomWalker markovModelRandomWalker;
    private final StatefulDimension statefulDimension;

    private int clusterIndex;

    protected StatefulDimensionGenerator(
            StatefulDimension statefulDimension,
            ClusteredDimensionsModel clusteredDimensionsModel,
            Random random) {
        super(statefulDimension, random);
        this.statefulDimension = statefulDimension;
        clusterDistributionModel = clusteredDimensionsModel.getClusterDistributionModel();
        markovModelRandomWalker = new MarkovModelRandomWalker(clusteredDimensionsModel.getMarkovModel(), getRandom());
        // The start state is a random vertex from the walker, which shares this generator's
        // Random.
        clusterIndex = markovModelRandomWalker.getRandomVertexIndex();
    }

    @Override
    public String generateNextValue() {
        double mean = clusterDistributionModel.getMeanFor(clusterIndex, statefulDimension.getDimensionId());
        double standardDeviation = clusterDistributionModel.getStandardDeviationFor(clusterIndex, statefulDimension.getDimensionId());

        double randomValue = getRandom().nextGaussian() * standardDeviation + mean;

        clusterIndex = markovModelRandomWalker.getNextRandomVertexIndex(clusterIndex);

        return FerromatikMetaData.DECIMAL_FORMAT.format(randomValue);
    }
}
