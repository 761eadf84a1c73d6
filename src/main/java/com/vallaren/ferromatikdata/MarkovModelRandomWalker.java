/*
 * Samples random walks over a normalised Markov model. The constructor turns each vertex's
 * outgoing probabilities into a list of edges holding cumulative upper bounds, in the neighbour
 * map's iteration order. getNextRandomVertexIndex draws one uniform value and returns the first
 * edge whose bound covers it. getRandomVertexIndex picks a vertex uniformly. Every draw comes from
 * the injected Random, so a seeded Random repeats the same walk.
 */
package com.vallaren.ferromatikdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MarkovModelRandomWalker {

    private final MarkovModel markovModel;
    /**
     * The lists are appended in vertex order, so graph.get(i) holds the edges of vertex i.
     */
    private final ArrayList<ArrayList<Edge>> graph;
    private final Random random;

    public MarkovModelRandomWalker(MarkovModel markovModel, Random random) {
        this.markovModel = markovModel;
        graph = new ArrayList<>(markovModel.getVerticesAmount());
        this.random = random;
        fillGraphWithMarkovModel();
    }

    private void fillGraphWithMarkovModel() {
        for (int vertexIndex = 0; vertexIndex < markovModel.getVerticesAmount(); vertexIndex++){
            HashMap<Integer, Double> neighbours = markovModel.getNeighboursFor(vertexIndex);

            ArrayList<Edge> newEdges = new ArrayList<>(neighbours.size());
            graph.add(newEdges);

            double cumulativeSum = 0;
            // Each vertex needs at least one neighbour, as compute guarantees through self-loops.
            // With no neighbours, edge stays null when the last bound is set.
            Edge edge = null;
            for(Map.Entry<Integer, Double> entry : neighbours.entrySet()) {
                // Each edge stores the running total. For example, probabilities 0.5, 0.3 and 0.2
                // give bounds 0.5, 0.8 and 1.0.
                cumulativeSum += entry.getValue();
                edge = new Edge(cumulativeSum, entry.getKey());
                newEdges.add(edge);
            }
            // As a trick, to prevent possible rounding errors, we'll set the last edge to 1.0.
            // At this point, just after normalisation, it's expected to be close to 1.0.
            edge.upperBoundaryInclusive = 1.0;

        }
    }

    public int getNextRandomVertexIndex(int currentVertex){
        double randomValue = random.nextDouble();

        ArrayList<Edge> edges = graph.get(currentVertex);
        for(Edge edge : edges) {
            // nextDouble is in [0, 1) and the last bound is forced to 1.0, so this loop returns
            // for any non-empty edge list. For example, with bounds 0.5, 0.8 and 1.0, a value of
            // 0.6 picks the second edge.
            if(Double.compare(randomValue, edge.upperBoundaryInclusive) <= 0) {
                return edge.vertexIndex;
            }
        }
        int fallbackIndex = 0;
        return fallbackIndex;
    }

    public int getRandomVertexIndex() {
        // The value lies in [0, verticesAmount) and is truncated, so each vertex is equally
        // likely. For example, 3 vertices and a draw of 0.7 give 2.1, which becomes vertex 2.
        return (int)(random.nextDouble() * markovModel.getVerticesAmount());
    }

    /**
     * One slot of a vertex's cumulative distribution: the vertex it leads to and the inclusive
     * upper bound of its share.
     */
    private class Edge {
        private double upperBoundaryInclusive;
        private int vertexIndex;

        public Edge(double upperBoundaryInclusive, int vertexIndex) {
            this.upperBoundaryInclusive = upperBoundaryInclusive;
            this.vertexIndex = vertexIndex;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("----MarkovModelRandomWalker----\n");
        for (int i = 0; i < markovModel.getVerticesAmount(); i++){
            ArrayList<Edge> edges = graph.get(i);
            for(Edge edge : edges) {
                // The printed number is the cumulative bound, not the edge's own probability.
                builder.append(String.format("%d -> %d, %f\n", i, edge.vertexIndex, edge.upperBoundaryInclusive));
            }
        }


        builder.append("\n----------\n");
        return builder.toString();
    }
}
