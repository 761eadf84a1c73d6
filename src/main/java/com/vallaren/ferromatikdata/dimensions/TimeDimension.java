/*
 * Dataset dimension with no extra fields; only its dispatch to the visitor's TimeDimension
 * overload sets it apart.
 */
package com.vallaren.ferromatikdata.dimensions;

public class TimeDimension extends DatasetDimension {

    public TimeDimension(int dimensionId) {
        super(dimensionId);
    }

    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }

}
