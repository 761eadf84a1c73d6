/*
 * Produces a sawtooth series: each value rises by a fixed increment, and after a random number of
 * steps it drops by a random factor before rising again.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.dimensions.TrendingPhaseDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikMetaData;

import java.util.Random;

public class TrendingPhaseDimensionGenerator extends DimensionGenerator {

    private final TrendingPhaseDimension trendingPhaseDimension;
    private int cycleLength;
    private int dropAfter;
    private double nextValue;
    private int increment;

    /**
     * The start value, increment and first drop point are the dimension's settings scaled by a
     * factor in (0, 10); increment and drop point are truncated, so 0.5 × 3.0 gives 1.
     */
    public TrendingPhaseDimensionGenerator(TrendingPhaseDimension trendingPhaseDimension, Random random) {
        super(trendingPhaseDimension, random);
        this.trendingPhaseDimension = trendingPhaseDimension;

        this.cycleLength = 0;
        this.dropAfter = (int) (trendingPhaseDimension.getFirstDropAfter() * getPositiveRandom() * 10);
        this.nextValue = trendingPhaseDimension.getStartValue() * getPositiveRandom() * 10;
        this.increment = (int) (trendingPhaseDimension.getOriginalIncrement() * getPositiveRandom() * 10);
    }

    @Override
    public String generateNextValue() {
        return FerromatikMetaData.DECIMAL_FORMAT.format(getNextValue());
    }

    /**
     * Returns the raised value from before any drop. Example: value 10, increment 2, drop after 3
     * gives 12, 14, 16; then 16 is scaled, say to 8, so the fourth call returns 10. A drop point
     * of 0 drops on every call.
     */
    protected double getNextValue() {
        nextValue += increment;
        double result = nextValue;
        cycleLength++;

        // Generate new values for the current cycle
        if (cycleLength >= dropAfter) {
            this.dropAfter = (int) (trendingPhaseDimension.getFirstDropAfter() * getPositiveRandom() * 10);
            cycleLength = 0;
            nextValue *= getPositiveRandom();
        }

        return result;
    }

    /**
     * nextDouble lies in [0, 1); an exact 0.0 becomes 0.1, so no factor is zero.
     */
    private double getPositiveRandom() {
        double random = getRandom().nextDouble();
        return Double.compare(random, 0.0) == 0 ? 0.1 : random;
    }
}
