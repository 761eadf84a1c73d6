/*
 * Returns the same value, the dimension's constant formatted with
 * `FerromatikMetaData.DECIMAL_FORMAT`, on every call.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.dimensions.ConstDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikMetaData;

import java.util.Random;

public class ConstDimensionGenerator extends DimensionGenerator {

    private final String value;

    public ConstDimensionGenerator(ConstDimension constDimension, Random random) {
        super(constDimension, random);
        // Formatted once here, so every call returns the same string.
        this.value = FerromatikMetaData.DECIMAL_FORMAT.format(constDimension.getValue());
    }

    @Override
    public String generateNextValue() {
        return value;
    }
}
