/*
 * Serializable model that holds dimensions in two parts: a growing list of
 * ClusteredDimensionsModel entries, and one separate DimensionsCollection for dimensions kept
 * outside those models.
 */
package com.vallaren.ferromatikdata.ferromatik;

import com.vallaren.ferromatikdata.ClusteredDimensionsModel;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FerromatikDataSetModel implements Serializable {

    private static final long serialVersionUID = 8989L;

    private final List<ClusteredDimensionsModel> clusteredDimensionsDataModels = new ArrayList<>();

    /**
     * This field is null until setNonClusteredDimensionParams is called, so callers that read it
     * first must handle null.
     */
    private DimensionsCollection nonClusteredDimensionParams;

    public void addModeledDimensionDataModel(ClusteredDimensionsModel clusteredDimensionsModel) {
        clusteredDimensionsDataModels.add(clusteredDimensionsModel);
    }

    public List<ClusteredDimensionsModel> getClusteredDimensionsDataModels() {
        // Returns the live list, so any change the caller makes alters this model.
        return clusteredDimensionsDataModels;
    }

    public DimensionsCollection getNonClusteredDimensionParams() {
        return nonClusteredDimensionParams;
    }

    public void setNonClusteredDimensionParams(DimensionsCollection nonClusteredDimensionParams) {
        this.nonClusteredDimensionParams = nonClusteredDimensionParams;
    }
}
