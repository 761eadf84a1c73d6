/*
 * Dimension kind without an id that dispatches itself to the visitor's AdditionalDimension
 * overload.
 */
package com.vallaren.ferromatikdata.dimensions;

public class AdditionalDimension extends Dimension {

    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }

}
