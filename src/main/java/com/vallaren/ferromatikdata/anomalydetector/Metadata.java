package com.vallaren.ferromatikdata.anomalydetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The metadata of all machines, in the order they were added.
 */
public class Metadata {
    private final List<MachineMetadata> machineMetadatas = new ArrayList<>();

    public void addMachineMetadata(MachineMetadata machineMetadata) {
        machineMetadatas.add(machineMetadata);
    }

    public Collection<MachineMetadata> getMachineMetadatas() {
        return machineMetadatas;
    }
}
