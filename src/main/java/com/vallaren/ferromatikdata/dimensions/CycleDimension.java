/*
 * Trending-phase dimension with the same stored parameters. Because it overrides accept, visitors
 * receive the CycleDimension overload, not the TrendingPhaseDimension one.
 */
package com.vallaren.ferromatikdata.dimensions;

public class CycleDimension extends TrendingPhaseDimension {

    public CycleDimension(int dimensionId, double startValue, int firstDropAfter, double originalIncrement) {
        super(dimensionId, startValue, firstDropAfter, originalIncrement);
    }

    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }
}
