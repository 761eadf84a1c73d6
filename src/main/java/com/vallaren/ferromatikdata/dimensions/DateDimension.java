/*
 * Dataset dimension with no extra fields; only its dispatch to the visitor's DateDimension
 * overload sets it apart.
 */
package com.vallaren.ferromatikdata.dimensions;

public class DateDimension extends DatasetDimension {

    public DateDimension(int dimensionId) {
        super(dimensionId);
    }

    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }
}
