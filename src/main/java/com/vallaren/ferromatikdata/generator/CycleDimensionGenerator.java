package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.dimensions.CycleDimension;

import java.util.Random;

/**
 * Generates the machine's cycle counter: it starts at the start value and rises by the original increment.
 */
public class CycleDimensionGenerator extends TrendingPhaseDimensionGenerator {

    private final double increment;
    private double nextValue;

    public CycleDimensionGenerator(CycleDimension cycleDimension, Random random) {
        super(cycleDimension, random);
        this.increment = cycleDimension.getOriginalIncrement();
        this.nextValue = cycleDimension.getStartValue();
    }

    @Override
    protected double getNextValue() {
        double result = nextValue;
        nextValue += increment;
        return result;
    }
}
