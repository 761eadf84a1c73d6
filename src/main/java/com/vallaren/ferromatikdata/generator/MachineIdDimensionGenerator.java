/*
 * Produces the machine id as a decimal string on every call, ignoring the shared Random, so each
 * record carries the id of the machine it came from.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.dimensions.Dimension;

import java.util.Random;

public class MachineIdDimensionGenerator extends DimensionGenerator {

    private final int machineId;

    public MachineIdDimensionGenerator(Dimension dimension, Random random, int machineId) {
        super(dimension, random);
        this.machineId = machineId;
    }

    @Override
    public String generateNextValue() {
        return Integer.toString(machineId);
    }
}
