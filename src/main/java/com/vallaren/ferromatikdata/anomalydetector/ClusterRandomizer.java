package com.vallaren.ferromatikdata.anomalydetector;

import com.github.andrewoma.dexx.collection.Function;

import java.util.Random;

/**
 * Gives a random clusters amount near the given one, never below 1; seeded, so that a run repeats.
 */
public class ClusterRandomizer implements Function<Integer, Integer> {
    private static final long SEED = 42L;
    private static final int MAX_DEVIATION = 1;

    private final Random random;

    private ClusterRandomizer(Random random) {
        this.random = random;
    }

    public static ClusterRandomizer newDefault() {
        return new ClusterRandomizer(new Random(SEED));
    }

    @Override
    public Integer invoke(Integer clustersAmount) {
        int deviation = random.nextInt(2 * MAX_DEVIATION + 1) - MAX_DEVIATION;
        return Math.max(1, clustersAmount + deviation);
    }
}
