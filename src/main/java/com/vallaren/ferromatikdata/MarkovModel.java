/*
 * Directed weighted graph over vertices 0..verticesAmount-1, stored as one HashMap per vertex from
 * target vertex to edge weight. Weights are kept as given; getNormalisedNeighboursFor divides a
 * vertex's outgoing weights by their sum to get transition probabilities.
 */
package com.vallaren.ferromatikdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class MarkovModel implements Serializable {

  private final int verticesAmount;

  // graph[0] = [ 1 -> 0.5, 2 -> 0.5]
  private ArrayList<HashMap<Integer, Double>> graph;

  public MarkovModel(int verticesAmount) {
    this.verticesAmount = verticesAmount;
    this.graph = new ArrayList<>();
    for (int i = 0; i < verticesAmount; i++) {
      graph.add(new HashMap<>(verticesAmount));
    }
  }

  /** edge from-to with probability **/
  public void setEdgeProbability(int from, int to, double probability) {
    // Overwrites any existing weight for the pair. A from value outside 0..verticesAmount-1 throws
    // IndexOutOfBoundsException.
    graph.get(from).put(to, probability);
  }

  public double getEdgeProbability(int from, int to) {
    HashMap<Integer, Double> neighbours = graph.get(from);
    Double probability = neighbours.get(to);
    // A missing edge reads as 0.0.
    return probability == null ? 0.0 : probability;
  }

  public void setNeighbours(int vertexIndex, HashMap<Integer, Double> neighbours) {
    // Stores the caller's map itself, so changes the caller makes to it later show up in the
    // model.
    graph.set(vertexIndex, neighbours);
  }

  public HashMap<Integer, Double> getNeighboursFor(int vertex) {
    // Returns the live map, so edits to it change the model.
    return graph.get(vertex);
  }

  public int getVerticesAmount() {
    return verticesAmount;
  }

  /** Computes edge probabilities by dividing on sum total.
   * The sum of all neighbours has to be = 1  **/
  public HashMap<Integer, Double> getNormalisedNeighboursFor(int vertex) {
    HashMap<Integer, Double> neighbours = getNeighboursFor(vertex);
    // An empty neighbour map leaves the Optional empty, and get() then throws
    // NoSuchElementException. Example: {1->2.0, 2->6.0} sums to 8 and normalises to {1->0.25,
    // 2->0.75}.
    Optional<Double> valuesSum = neighbours.values().stream().reduce((value, accu) -> accu + value);
    double sum = valuesSum.get();
    // Checked only when assertions are enabled. Without that check, a zero sum makes each division
    // return Infinity or NaN.
    assert Double.compare(0.0, sum) != 0 : "Must not be 0, because we put something in the map with value > 0";
    HashMap<Integer, Double> newNeighbours = new HashMap<>(neighbours.size());
    for (Map.Entry<Integer, Double> entry : neighbours.entrySet()) {
      newNeighbours.put(entry.getKey(), entry.getValue() / sum);
    }
    return newNeighbours;
  }


  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("----TransitionProbabilitiesModel----\n");
    for (int i = 0; i < verticesAmount; i++) {
      HashMap<Integer, Double> neighbours = getNeighboursFor(i);
      for (Map.Entry<Integer, Double> entry : neighbours.entrySet()) {
        builder.append(String.format("%d -> %d, %f\n", i, entry.getKey(), entry.getValue()));
      }
    }
    builder.append("\n----------\n");
    return builder.toString();
  }
}
