/*
 * Ordered, serializable container of dimensions. Callers fill it through three add overloads and
 * then query or traverse it. Only DatasetDimension entries carry ids, so id lookups and id sets
 * filter to those and skip kinds such as AdditionalDimension. runVisitor calls accept on every
 * entry in insertion order.
 */
package com.vallaren.ferromatikdata.dimensions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DimensionsCollection implements Serializable {

    private static final long serialVersionUID = 8989L;

    private List<Dimension> list = new ArrayList<>();

    public void add(Dimension dimension) {
        list.add(dimension);
    }

    public void add(Collection<Dimension> dimensionParameters) {
        list.addAll(dimensionParameters);
    }

    public void add(DimensionsCollection dimensionsCollection) {
        add(dimensionsCollection.getDimensions());
    }

    public List<Dimension> getDimensions() {
        // The result is a read-only view of the live list. Later adds show through it, but callers
        // cannot modify it.
        return Collections.unmodifiableList(list);
    }

    public List<DatasetDimension> getDatasetDimensions() {
        List<DatasetDimension> datasetDimensions = new ArrayList<>();
        list.stream().filter(d -> d instanceof DatasetDimension).forEach(d -> datasetDimensions.add((DatasetDimension) d));
        return datasetDimensions;
    }

    public void runVisitor(DimensionParametersVisitor visitor) {
        list.forEach(d -> d.accept(visitor));
    }

    /**
     * Linear scan over a freshly filtered copy. With duplicate ids the first match in insertion
     * order wins, and null means no dataset dimension has that id.
     */
    public Dimension getByDimensionId(int dimensionId) {
        for (DatasetDimension dimensionParameter : getDatasetDimensions()) {
            if (dimensionParameter.getDimensionId() == dimensionId) return dimensionParameter;
        }
        return null;
    }

    public boolean containsDimensionId(int dimensionId) {
        return getByDimensionId(dimensionId) != null;
    }

    /**
     * Duplicate ids collapse in the set, so its size can be smaller than the number of dataset
     * dimensions.
     */
    public Set<Integer> getAllIds() {
        Set<Integer> result = new HashSet<>();

        for (DatasetDimension dimensionParameter : getDatasetDimensions()) {
            result.add(dimensionParameter.getDimensionId());
        }

        return result;
    }

    /**
     * Counts every entry, including those without ids, so the result can exceed
     * getAllIds().size().
     */
    public int getSize() {
        return list.size();
    }
}
