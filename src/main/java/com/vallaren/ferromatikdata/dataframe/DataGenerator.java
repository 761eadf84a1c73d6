/*
 * Collects generation settings through a fluent Builder. On run, it copies them into a
 * FerromatikDataGenerator.Config and starts generation that hands each produced point to the
 * configured DataPointsListener. It then waits on awaitTermination before returning.
 * DataPointSource lets the listener pick the OutputFormatter that turns a point into text, so
 * formatting is the consumer's choice. A DataGenerator is immutable after build, and nothing here
 * checks the Builder's fields for null, so every needed setting must be supplied before build.
 */
package com.vallaren.ferromatikdata.dataframe;

import com.vallaren.ferromatikdata.core.GeneratorTask;
import com.vallaren.ferromatikdata.formatting.OutputFormatter;
import com.vallaren.ferromatikdata.generator.FerromatikDataGenerator;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDateTime;

public class DataGenerator {

    private final LocalDateTime startingDateTime;
    private final Duration gapBetweenMeasurements;
    private final Charset charset;
    private final long seed;

    private final DataPointsListener dataPointsListener;
    private final int initialDelayMillis;
    private final int generationDelayNanos;
    private final GeneratorTask generatorTask;

    private DataGenerator(Builder builder) {
        this.startingDateTime = builder.startingDateTime;
        this.gapBetweenMeasurements = builder.gapBetweenMeasurements;
        this.charset = builder.charset;
        this.seed = builder.seed;
        this.dataPointsListener = builder.dataPointsListener;
        this.initialDelayMillis = builder.initialDelayMillis;
        this.generationDelayNanos = builder.generationDelayNanos;
        this.generatorTask = builder.generatorTask;
    }

    /**
     * Blocks the caller, because awaitTermination is called right after generation starts, so run
     * returns only when that call does. The bound method reference
     * dataPointsListener::onNewDataPoint throws NullPointerException here if no listener was set
     * on the Builder.
     */
    public void run() throws Exception {
        FerromatikDataGenerator generator = new FerromatikDataGenerator(newConfig());
        generator.generateToListener(
                dataPointsListener::onNewDataPoint, initialDelayMillis, generationDelayNanos);
        generator.awaitTermination();
    }

    /**
     * Builds a fresh Config on every call, so repeated runs of the same DataGenerator start from
     * identical settings, including the same seed.
     */
    private FerromatikDataGenerator.Config newConfig() throws IOException, ClassNotFoundException {
        FerromatikDataGenerator.Config config = new FerromatikDataGenerator.Config();
        config.startDateTime = startingDateTime;
        config.gapBetweenMeasurements = gapBetweenMeasurements;
        config.charset = charset;
        config.seed = seed;
        config.setGeneratorTask(generatorTask);
        return config;
    }

    public interface DataPointsListener {
        void onNewDataPoint(DataPointSource dataPointSource);
    }

    public interface DataPointSource {
        String formatUsing(OutputFormatter outputFormatter);
    }

    public static class Builder {
        private LocalDateTime startingDateTime;
        private Duration gapBetweenMeasurements;
        /**
         * This is the only field with a non-null default. The start time, gap, listener and task
         * stay null, and seed and both delays stay 0, unless they are set.
         */
        private Charset charset = Charset.forName("UTF-8");
        private long seed;
        private DataPointsListener dataPointsListener;
        private int initialDelayMillis;
        private int generationDelayNanos;
        private GeneratorTask generatorTask;

        public Builder() {
        }

        public Builder generatorTask(GeneratorTask generatorTask) {
            this.generatorTask = generatorTask;
            return this;
        }

        public Builder generationDelayNanos(int generationDelayNanos) {
            this.generationDelayNanos = generationDelayNanos;
            return this;
        }

        public Builder initialDelayMillis(int initialDelayMillis) {
            this.initialDelayMillis = initialDelayMillis;
            return this;
        }

        public Builder dataPointsListener(DataPointsListener dataPointsListener) {
            this.dataPointsListener = dataPointsListener;
            return this;
        }

        public Builder seed(long seed) {
            this.seed = seed;
            return this;
        }

        public Builder charset(Charset charset) {
            this.charset = charset;
            return this;
        }

        public Builder gapBetweenMeasurements(Duration duration) {
            this.gapBetweenMeasurements = duration;
            return this;
        }

        public Builder startingDateTime(LocalDateTime localDateTime) {
            this.startingDateTime = localDateTime;
            return this;
        }

        public DataGenerator build() throws IOException, ClassNotFoundException {
            return new DataGenerator(this);
        }

    }

}
