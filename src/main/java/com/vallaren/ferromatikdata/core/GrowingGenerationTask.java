/*
 * Holds one entry per machine, each with the same data point count, and hands them out in two
 * stages. The first initialMachinesCount entries are returned together at start. The rest come one
 * per call from getNextAdditionalEntry, which moves a cursor through the shared list and returns
 * null once it passes the end.
 */
package com.vallaren.ferromatikdata.core;

import java.util.List;

public class GrowingGenerationTask extends GeneratorTask{

    private final int initialMachinesCount;
    private final int dataPointsPerTask;
    private int nextAdditionalEntryIndex;

    public GrowingGenerationTask(Machines allMachines, int dataPointCount, int initialMachinesCount, int dataPointsPerTask) {
        for (MachineModel machineModel : allMachines.getMachineModels()) {
            getAllEntries().add(new GeneratorTaskEntry(machineModel, dataPointCount));
        }
        this.initialMachinesCount = initialMachinesCount;
        // The cursor starts right after the initial block, so no entry is handed out twice. For
        // example, with 5 machines and 2 initial, calls return entries 2, 3 and 4, then null.
        this.nextAdditionalEntryIndex = initialMachinesCount;
        this.dataPointsPerTask = dataPointsPerTask;
    }

    @Override
    public List<GeneratorTaskEntry> getInitialEntries() {
        // Returns a view over the shared list, not a copy. It throws IndexOutOfBoundsException if
        // initialMachinesCount exceeds the number of machines.
        return getAllEntries().subList(0, initialMachinesCount);
    }

    @Override
    public GeneratorTaskEntry getNextAdditionalEntry() {
        List<GeneratorTaskEntry> allEntries = getAllEntries();
        if (nextAdditionalEntryIndex >= allEntries.size()) {
            return null;
        } else {
            return allEntries.get(nextAdditionalEntryIndex++);
        }
    }

    public int getDataPointsPerTask() {
        return dataPointsPerTask;
    }
}
