/*
 * Dataset dimension with no extra fields; only its dispatch to the visitor's TextDimension
 * overload sets it apart.
 */
package com.vallaren.ferromatikdata.dimensions;

public class TextDimension extends DatasetDimension {

    public TextDimension(int dimensionId) {
        super(dimensionId);
    }


    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }
}
