/*
 * Dataset dimension without extra fields, dispatched to the visitor's UnclassifiedDimension
 * overload.
 */
package com.vallaren.ferromatikdata.dimensions;

public class UnclassifiedDimension extends DatasetDimension {

    public UnclassifiedDimension(int dimensionId) {
        super(dimensionId);
    }

    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }
}
