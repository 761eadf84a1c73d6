package com.vallaren.ferromatikdata.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents how many data points for each of the machine {@link Machines#getMachineModels()} (in the same order)
 */
public class GeneratorTask {
    private final List<GeneratorTaskEntry> entries = new ArrayList<>();

    /**
     * One entry per machine, in the order of machines.getMachineModels(), each with the same
     * dataPointCount.
     */
    public static GeneratorTask newGeneratorTask(Machines machines, int dataPointCount) {
        final GeneratorTask generatorTask = new GeneratorTask();
        for (MachineModel machineModel : machines.getMachineModels()) {
            generatorTask.addInitialEntry(new GeneratorTaskEntry(machineModel, dataPointCount));
        }
        return generatorTask;
    }

    /**
     * @return all {@link GeneratorTaskEntry}s that should be loaded on start
     */
    public List<GeneratorTaskEntry> getInitialEntries(){
        // Returns the backing list itself, so changes made by callers show up in this task.
        return entries;
    }

    /**
     * Always null here; GrowingGenerationTask overrides this to hand out entries beyond the
     * initial ones.
     */
    public GeneratorTaskEntry getNextAdditionalEntry() {
        return null;
    }

    public void addInitialEntry(GeneratorTaskEntry entry) {
        entries.add(entry);
    }

    protected List<GeneratorTaskEntry> getAllEntries() {
        return entries;
    }

}
