/*
 * Builds anomaly-detection metadata for every machine model in a Machines collection, giving all
 * stateful dimensions one shared probability threshold. run walks the machine models in order. For
 * each model it copies the stateful dimensions into new dimension objects wrapped with the
 * threshold, then records the model's full dimension set. Results build up in the single Metadata
 * created by the constructor, which getMetadata hands out.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.core.MachineModel;
import com.vallaren.ferromatikdata.core.Machines;
import com.vallaren.ferromatikdata.dimensions.DimensionParametersVisitor;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;

/**
 * Creates metadata for the given machines
 */
public class MetadataProducer extends AbstractMetadataProducer {
    private final double probabilityThreshold;
    private final Metadata metadata;
    private final Machines machines;

    /**
     * The Metadata is created once here, so getMetadata returns the same object before and after
     * run. A second call to run passes every machine to addMachineMetadata again.
     */
    public MetadataProducer(Machines machines, double probabilityThreshold) {
        this.machines = machines;
        this.probabilityThreshold = probabilityThreshold;
        this.metadata = new Metadata();
    }

    @Override
    public void run() {
        for (MachineModel machineModel : machines.getMachineModels()) {
            MachineMetadata machineMetadata = newMachineMetadataFor(machineModel);
            metadata.addMachineMetadata(machineMetadata);
        }
    }

    private MachineMetadata newMachineMetadataFor(MachineModel machineModel) {
        MachineMetadata machineMetadata = new MachineMetadata();
        machineMetadata.setMachineId(machineModel.getMachineId());
        // Stateful dimensions come from the inherited helper. The visitor below reads each one,
        // but it is this same collection, not the renumbered copies, that goes into allDimensions
        // further down.
        DimensionsCollection statefulDimensions = extractOriginalStatefulDimensions(machineModel);
        statefulDimensions.runVisitor(new DimensionParametersVisitor() {
            @Override
            public void visit(StatefulDimension originalDimension) {
                // The copy is numbered one above the original and keeps its clusters amount: a
                // dimension with id 3 and 4 clusters yields a copy with id 4 and 4 clusters,
                // wrapped together with the producer's threshold.
                StatefulDimension newDimension = new StatefulDimension(originalDimension.getDimensionId() + 1);
                newDimension.setClustersAmount(originalDimension.getClustersAmount());
                StatefulDimensionMetadata newDimensionMetadata = new StatefulDimensionMetadata();
                newDimensionMetadata.setProbabilityThreshold(probabilityThreshold);
                newDimensionMetadata.setDimension(newDimension);
                machineMetadata.addStatefulDimensionMetadata(newDimensionMetadata);
            }
        });
        // The machine's full set joins the model's non-clustered parameters with the stateful
        // collection extracted above.
        DimensionsCollection allDimensions = new DimensionsCollection();
        allDimensions.add(machineModel.getModel().getNonClusteredDimensionParams());
        allDimensions.add(statefulDimensions);
        machineMetadata.setAllDimensions(allDimensions);
        return machineMetadata;
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }
}
