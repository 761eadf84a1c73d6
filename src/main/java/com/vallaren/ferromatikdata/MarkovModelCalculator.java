/*
 * Builds a Markov model over clusters from a clusterization model, where each pair of consecutive
 * data instances counts as one transition from the earlier instance's cluster to the later one's.
 * compute runs three steps on the same model: it counts transitions, gives every vertex without
 * outgoing edges a self-loop, then divides each vertex's weights by their sum.
 * computeNonNormalised stops after counting. Both methods mutate and return the one model created
 * in the constructor, so a second call on the same calculator adds new counts on top of earlier
 * results.
 */
package com.vallaren.ferromatikdata;

import com.vallaren.ferromatikdata.clustering.ClusterizationModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class MarkovModelCalculator {

    private final ClusterizationModel clusterizationModel;
    private final MarkovModel markovModel;

    public MarkovModelCalculator(ClusterizationModel clusterizationModel) {
        this.clusterizationModel = clusterizationModel;
        // The model has one vertex per cluster, so every cluster index returned by the
        // clusterization must be below this amount.
        markovModel = new MarkovModel(clusterizationModel.getClustersAmount());
    }

    public MarkovModel compute() {
        countTransitionFrequencies();
        // This step has to run before normalisation. A vertex with an empty neighbour map would
        // make the reduce below return an empty Optional, and get would then throw.
        addNeighbourToNodesWithoutNeighbours();
        normalizeProbabilities();
        return markovModel;
    }

    /**
     * Mutates the model: every vertex without outgoing edges gets a self-loop.
     * */
    private void addNeighbourToNodesWithoutNeighbours() {
        for (int vertexIndex = 0; vertexIndex < markovModel.getVerticesAmount(); vertexIndex++){
            HashMap<Integer, Double> neighbours = markovModel.getNeighboursFor(vertexIndex);
            if(neighbours.isEmpty()) {
                neighbours.put(vertexIndex, 1.0);
            }
        }
    }

    public MarkovModel computeNonNormalised() {
        countTransitionFrequencies();
        return markovModel;
    }

    private void countTransitionFrequencies() {
        int dataInstancesAmount = clusterizationModel.getDataInstancesAmount();
        // Starting at 1 pairs each instance with its predecessor, so n instances give n-1
        // transitions and 0 or 1 instances count nothing. For example, clusters 0,0,1 add 1 to
        // edge 0->0 and 1 to edge 0->1.
        for(int i = 1; i < dataInstancesAmount; i++) {
            int fromCluster = clusterizationModel.getClusterForDataInstanceAt(i - 1);
            int toCluster = clusterizationModel.getClusterForDataInstanceAt(i);
            double oldProbability = markovModel.getEdgeProbability(fromCluster, toCluster);
            markovModel.setEdgeProbability(fromCluster, toCluster, oldProbability + 1);
        }
    }

    private void normalizeProbabilities() {
        for (int vertexIndex = 0; vertexIndex < markovModel.getVerticesAmount(); vertexIndex++){
            HashMap<Integer, Double> neighbours = markovModel.getNeighboursFor(vertexIndex);

            // The reduce gives the total outgoing weight of the vertex. get is only safe because
            // of the self-loop step in compute.
            Optional<Double> valuesSum = neighbours.values().stream().reduce((value, accu) -> accu + value);
            double sum = valuesSum.get();

            assert Double.compare(0, sum) != 0: "Must not be 0, because we put something in the map with value > 0";

            // The new map replaces the old one, so each weight becomes weight/sum. For example,
            // weights 2 and 1 become 2/3 and 1/3.
            HashMap<Integer, Double> newNeighbours = new HashMap<>(neighbours.size());
            for(Map.Entry<Integer, Double> entry : neighbours.entrySet()) {
                newNeighbours.put(entry.getKey(), entry.getValue() / sum);
            }

            markovModel.setNeighbours(vertexIndex, newNeighbours);
        }
    }
}
