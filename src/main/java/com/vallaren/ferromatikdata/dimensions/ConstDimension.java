/*
 * Dataset dimension that carries a fixed double value. The value is 0 when the dimension is built
 * from an id alone. It dispatches to the visitor's ConstDimension overload.
 */
package com.vallaren.ferromatikdata.dimensions;

public class ConstDimension extends DatasetDimension {

    private final double value;

    public ConstDimension(double value, int dimensionId) {
        super(dimensionId);
        this.value = value;
    }

    public ConstDimension(int dimensionId) {
        super(dimensionId);
        this.value = 0;
    }

    public double getValue() {
        return value;
    }

    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }
}
