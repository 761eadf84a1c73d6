/*
 * Serializable holder that bundles a MarkovModel, a ClusterDistributionModel and a
 * DimensionsCollection. Each field starts null and is filled through its setter.
 */
package com.vallaren.ferromatikdata;

import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;

import java.io.Serializable;

public class ClusteredDimensionsModel implements Serializable {

  /**
   * Changing this value makes instances serialized under the old value fail to deserialize with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 8989L;

  private MarkovModel markovModel;
  private ClusterDistributionModel clusterDistributionModel;
  private DimensionsCollection dimensionsCollection;

  public ClusteredDimensionsModel() {
  }

  public MarkovModel getMarkovModel() {
    return markovModel;
  }

  public void setMarkovModel(MarkovModel markovModel) {
    this.markovModel = markovModel;
  }

  public ClusterDistributionModel getClusterDistributionModel() {
    return clusterDistributionModel;
  }

  public void setClusterDistributionModel(ClusterDistributionModel clusterDistributionModel) {
    this.clusterDistributionModel = clusterDistributionModel;
  }

  public void setDimensionsCollection(DimensionsCollection dimensionsCollection) {
    this.dimensionsCollection = dimensionsCollection;
  }

  public DimensionsCollection getDimensionsCollection() {
    return dimensionsCollection;
  }
}
