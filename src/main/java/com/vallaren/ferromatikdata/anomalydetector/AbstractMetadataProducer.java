/*
 * Base for producers of detection Metadata. Callers call run to do the work and then getMetadata
 * to fetch the result. The static helper puts the dimensions of every clustered model of a
 * machine's data set into one collection.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.ClusteredDimensionsModel;
import com.vallaren.ferromatikdata.core.MachineModel;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;

abstract class AbstractMetadataProducer {

    public static DimensionsCollection extractOriginalStatefulDimensions(MachineModel machineModel){
        FerromatikDataSetModel fdsm = machineModel.getModel();

        DimensionsCollection statefulDimensions = new DimensionsCollection();
        // The dimensions are added in the data set's model order, model by model.
        for(ClusteredDimensionsModel model : fdsm.getClusteredDimensionsDataModels()) {
            statefulDimensions.add(model.getDimensionsCollection());
        }
        return statefulDimensions;
    }

    abstract void run();
    abstract Metadata getMetadata();
}
