/*
 * Fluent base builder that keeps anomaly-detector settings in package-private fields for
 * subclasses to read in build. Every setter stores its argument and returns this, so the calls
 * chain in any order. Fields that are never set keep Java defaults (null or zero). The exception
 * is plainDetectorBuilder, which starts as a fresh PlainAnomalyDetector.Builder. Subclasses may
 * override setters, as the debugging builder does to wrap the listener.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.clustering.ClusteringFactory;

import java.util.Set;

public abstract class AbstractAnomalyDetectorBuilder {
    AnomalyDetector.AnomalyListener anomalyListener;
    int transitionsAmount;
    MachineMetadata machineMetadata;
    int maxClusteringIterations;
    double clusteringPrecision;
    ClusteringFactory clusteringFactory;
    int windowSize;
    Set<Integer> nonDoubleDimensionIds;
    /**
     * This default is used unless plainDetectorBuilder is called. A subclass's build may also
     * replace it.
     */
    PlainAnomalyDetector.Builder plainDetectorBuilder = new PlainAnomalyDetector.Builder();

    public AbstractAnomalyDetectorBuilder nonDoubleDimensionIds(Set<Integer> nonDoubleDimensionIds) {
        this.nonDoubleDimensionIds = nonDoubleDimensionIds;
        return this;
    }

    public AbstractAnomalyDetectorBuilder plainDetectorBuilder(PlainAnomalyDetector.Builder plainDetectorBuilder) {
        this.plainDetectorBuilder = plainDetectorBuilder;
        return this;
    }

    public AbstractAnomalyDetectorBuilder windowSize(int windowSize) {
        this.windowSize = windowSize;
        return this;
    }


    public AbstractAnomalyDetectorBuilder clusteringFactory(ClusteringFactory clusteringFactory) {
        this.clusteringFactory = clusteringFactory;
        return this;
    }

    public AbstractAnomalyDetectorBuilder clusteringPrecision(double clusteringPrecision) {
        this.clusteringPrecision = clusteringPrecision;
        return this;
    }

    public AbstractAnomalyDetectorBuilder maxClusteringIterations(int maxClusteringIterations) {
        this.maxClusteringIterations = maxClusteringIterations;
        return this;
    }

    public AbstractAnomalyDetectorBuilder transitionsAmount(int transitionsAmount) {
        this.transitionsAmount = transitionsAmount;
        return this;
    }

    public AbstractAnomalyDetectorBuilder anomalyListener(AnomalyDetector.AnomalyListener anomalyListener) {
        this.anomalyListener = anomalyListener;
        return this;
    }

    /**
     * Each subclass builds its detector from the fields collected above.
     */
    public abstract AnomalyDetector build();
}
