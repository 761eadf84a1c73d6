/*
 * Pairs a machine id with a Ferromatik data set model. Both fields are mutable.
 */
package com.vallaren.ferromatikdata.core;

import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;

public class MachineModel {
    private int machineId;
    private FerromatikDataSetModel model;

    /**
     * Every default machine gets the fixed id 59.
     */
    public static MachineModel newDefaultMachineModel(FerromatikDataSetModel model) {
        return new MachineModel(59, model);
    }

    /**
     * Leaves the id at 0 and the model null until the setters are called.
     */
    public MachineModel() {
    }

    public MachineModel(int machineId, FerromatikDataSetModel model) {
        this.machineId = machineId;
        this.model = model;
    }

    public int getMachineId() {
        return machineId;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public FerromatikDataSetModel getModel() {
        return model;
    }

    public void setModel(FerromatikDataSetModel model) {
        this.model = model;
    }
}
