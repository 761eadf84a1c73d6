/*
 * Emits the same fixed text value for every record, without drawing from the Random.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.dimensions.TextDimension;

import java.util.Random;

public class TextDimensionGenerator  extends DimensionGenerator{

    public TextDimensionGenerator(TextDimension dimension, Random random) {
        super(dimension, random);
    }

    @Override
    public String generateNextValue() {
        return "0A000";
    }
}
