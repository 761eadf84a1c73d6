/*
 * Builds metadata for a single machine from a given collection of stateful dimensions. run wraps
 * every dimension the visitor reaches, registers the collection itself as the machine's full
 * dimension set, and stores the result in a new Metadata that getMetadata returns.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.dimensions.DimensionParametersVisitor;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;

/**
 * Metadata producer that produces metadata with the same probability threshold for all stateful dimensions.
 */
class SameProbabilityMetadataProducer extends AbstractMetadataProducer {
    private final double probabilityThreshold;
    private final int machineId;
    private final DimensionsCollection statefulDimensions;

    /**
     * Stays null until run is called; each run replaces it with a fresh Metadata.
     */
    private Metadata metadata;

    SameProbabilityMetadataProducer(DimensionsCollection statefulDimensions, double probabilityThreshold, int machineId) {
        this.statefulDimensions = statefulDimensions;
        this.probabilityThreshold = probabilityThreshold;
        this.machineId = machineId;
    }

    @Override
    void run() {
        MachineMetadata machineMetadata = new MachineMetadata();
        statefulDimensions.runVisitor(new DimensionParametersVisitor() {
            @Override
            public void visit(StatefulDimension statefulDimension) {
                StatefulDimensionMetadata result = new StatefulDimensionMetadata();
                // The dimension object is reused as it is, so its id is kept; MetadataProducer, by
                // contrast, wraps renumbered copies.
                result.setDimension(statefulDimension);
                result.setProbabilityThreshold(probabilityThreshold);
                machineMetadata.addStatefulDimensionMetadata(result);
            }
        });
        machineMetadata.setAllDimensions(statefulDimensions);
        machineMetadata.setMachineId(machineId);

        metadata = new Metadata();
        metadata.addMachineMetadata(machineMetadata);
    }

    @Override
    Metadata getMetadata() {
        return metadata;
    }
}
