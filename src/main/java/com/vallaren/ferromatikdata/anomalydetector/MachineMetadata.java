/*
 * Holds one machine's metadata: its id, its stateful dimensions' metadata in the order added, and
 * its full dimensions collection. `AnomalyDetectorImpl` selects it by id and
 * `RdfMetadataFormatter` writes its stateful entries.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MachineMetadata {
    /**
     * Keeps insertion order. The getter returns this live list itself.
     */
    private final List<StatefulDimensionMetadata> statefulMetadata = new ArrayList<>();
    private int machineId;
    private DimensionsCollection allDimensions;

    public int getMachineId() {
        return machineId;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public void addStatefulDimensionMetadata(StatefulDimensionMetadata statefulDimensionMetadata) {
        statefulMetadata.add(statefulDimensionMetadata);
    }

    public Collection<StatefulDimensionMetadata> getStatefulMetadata() {
        return statefulMetadata;
    }

    public void setAllDimensions(DimensionsCollection allDimensions) {
        this.allDimensions = allDimensions;
    }
}
