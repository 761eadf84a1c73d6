/*
 * Pairs a machine model with the number of data points to generate for it; both values can be
 * replaced through the setters.
 */
package com.vallaren.ferromatikdata.core;

import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;

public class GeneratorTaskEntry {
    private MachineModel machineModel;
    private int dataPointCount;

    public GeneratorTaskEntry(MachineModel machineModel, int dataPointCount) {
        this.machineModel = machineModel;
        this.dataPointCount = dataPointCount;
    }

    /**
     * Builds its own MachineModel from the id and data set model instead of taking a ready one.
     * The argument order differs from the MachineModel constructor, which takes the id first.
     */
    public GeneratorTaskEntry(FerromatikDataSetModel model, int dataPointCount, int machineId) {
        this.dataPointCount = dataPointCount;
        this.machineModel = new MachineModel(machineId, model);
    }

    public MachineModel getMachineModel() {
        return machineModel;
    }

    public void setMachineModel(MachineModel machineModel) {
        this.machineModel = machineModel;
    }

    public int getDataPointCount() {
        return dataPointCount;
    }

    public void setDataPointCount(int dataPointCount) {
        this.dataPointCount = dataPointCount;
    }
}
