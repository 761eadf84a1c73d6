/*
 * Builds and holds an ordered list of machine models. Factory methods create either one default
 * machine or n machines with consecutive ids starting at startIndex. The randomizing variant
 * deserializes a separate model for each machine and rewrites the cluster count of every stateful
 * dimension through a visitor. The plain variant shares one model among all its machines. subset
 * filters by id range and keeps list order.
 */
package com.vallaren.ferromatikdata.core;

import com.vallaren.ferromatikdata.ClusteredDimensionsModel;
import com.vallaren.ferromatikdata.client.FerromatikDatasetModelFacade;
import com.vallaren.ferromatikdata.dimensions.DimensionParametersVisitor;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;
import com.github.andrewoma.dexx.collection.Function;

import java.util.ArrayList;
import java.util.List;

public class Machines {
    private final List<MachineModel> machineModels = new ArrayList<>();

    public static Machines newOneMachineDefault() {
        return newOneMachineDefault(FerromatikDatasetModelFacade.deserializeDefault());
    }

    public static Machines newOneMachineDefault(FerromatikDataSetModel model) {
        final  MachineModel defaultMachineModel = MachineModel.newDefaultMachineModel(model);
        Machines machines = new Machines();
        machines.addMachineModel(defaultMachineModel);
        return machines;
    }

    public static Machines newNMachinesDefault(final int n, int startIndex) {
        // The model is deserialized once, so all n machines share the same model object, and a
        // change made through one machine is seen by all.
        FerromatikDataSetModel model = FerromatikDatasetModelFacade.deserializeDefault();
        Machines machines = new Machines();
        for (int i = 0; i < n; i++) {
            machines.addMachineModel(new MachineModel(startIndex++, model));
        }
        return machines;
    }

    public static Machines newNMachinesDefault(
            final Function<Integer, Integer> clusterRandomizer,
            final int n,
            int startIndex
    ) {
        final Machines machines = new Machines();
        for (int i = 0; i < n; i++) {
            // The model is deserialized inside the loop, so each machine gets its own copy and one
            // machine's randomized cluster counts do not reach another.
            final FerromatikDataSetModel model = FerromatikDatasetModelFacade.deserializeDefault();
            randomizeClusterCountIn(clusterRandomizer, model);
            final MachineModel machineModel = new MachineModel(startIndex++, model);
            machines.addMachineModel(machineModel);
        }
        return machines;
    }

    private static void randomizeClusterCountIn(
            final Function<Integer, Integer> clusterRandomizer,
            final FerromatikDataSetModel model
    ) {
        for (ClusteredDimensionsModel cdm : model.getClusteredDimensionsDataModels()) {
            cdm.getDimensionsCollection().runVisitor(new DimensionParametersVisitor() {
                @Override public void visit(StatefulDimension originalDimension) {
                    // The randomizer receives the current cluster count, and its result replaces
                    // it. For example, a function that adds 1 turns a dimension with 3 clusters
                    // into one with 4.
                    final Integer randomClusterCount = clusterRandomizer.invoke(originalDimension.getClustersAmount());
                    originalDimension.setClustersAmount(randomClusterCount);
                }
            });
        }
    }

    public void addMachineModel(MachineModel machineModel) {
        machineModels.add(machineModel);
    }

    /**
     * Returns the live backing list. GeneratorTask factories build their entries by iterating it
     * in this order.
     */
    public List<MachineModel> getMachineModels(){
        return machineModels;
    }

    /**
     * Keeps the machines whose id lies in the half-open range [from, to). For example, ids 3, 4
     * and 5 with subset(4, 6) give 4 and 5. The result holds the same MachineModel instances.
     */
    public Machines subset(int idFromInclusive, int idToExclusive) {
        Machines result = new Machines();
        for (int i = 0; i < machineModels.size(); i++) {
            MachineModel machine = machineModels.get(i);
            int id = machine.getMachineId();
            if (id >= idFromInclusive && id < idToExclusive) {
                result.addMachineModel(machine);
            }
        }
        return result;
    }

}
