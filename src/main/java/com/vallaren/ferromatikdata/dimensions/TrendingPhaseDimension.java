/*
 * Dataset dimension holding three immutable parameters fixed at construction: a start value, a
 * firstDropAfter count and an increment. Its accept routes to the TrendingPhaseDimension overload.
 * CycleDimension extends this class and overrides accept, so cycle dimensions never reach that
 * overload.
 */
package com.vallaren.ferromatikdata.dimensions;

public class TrendingPhaseDimension extends DatasetDimension {

    private final double startValue;
    private final int firstDropAfter;
    private final double originalIncrement;

    public TrendingPhaseDimension(int dimensionId, double startValue, int firstDropAfter, double originalIncrement) {
        super(dimensionId);
        this.startValue = startValue;
        this.firstDropAfter = firstDropAfter;
        this.originalIncrement = originalIncrement;
    }

    public double getStartValue() {
        return startValue;
    }

    public int getFirstDropAfter() {
        return firstDropAfter;
    }

    public double getOriginalIncrement() {
        return originalIncrement;
    }

    @Override
    public void accept(DimensionParametersVisitor visitor) {
        visitor.visit(this);
    }
}
