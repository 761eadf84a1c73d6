/*
 * Base of the per-dimension value generators. It keeps the dimension and a shared `Random`, and
 * each subclass returns its next value as text through `generateNextValue`.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.dimensions.Dimension;

import java.util.Random;

public abstract class DimensionGenerator {

    private final Dimension dimension;
    private final Random random;

    protected DimensionGenerator(Dimension dimension, Random random) {
        this.dimension = dimension;
        this.random = random;
    }

    public Dimension getDimension() {
        return dimension;
    }

    protected Random getRandom() {
        return random;
    }

    public abstract String generateNextValue();
}
