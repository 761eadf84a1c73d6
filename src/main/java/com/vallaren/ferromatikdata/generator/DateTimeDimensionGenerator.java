/*
 * Produces the dates or times of consecutive measurements as text. The formatter chooses which one
 * is produced. Each call returns the current moment and moves it forward by one gap.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.dimensions.DatasetDimension;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

/**
 * Generates the date or the time of consecutive measurements, one gap apart.
 */
public class DateTimeDimensionGenerator extends DimensionGenerator {

    private final DateTimeFormatter formatter;
    private final Duration gapBetweenMeasurements;
    /**
     * Each generator keeps its own clock, so a date generator and a time generator stay in step
     * only if both start at the same moment and are called equally often.
     */
    private LocalDateTime nextDateTime;

    public DateTimeDimensionGenerator(DatasetDimension dimension,
                                      DateTimeFormatter formatter,
                                      LocalDateTime startDateTime,
                                      Duration gapBetweenMeasurements,
                                      Random random) {
        super(dimension, random);
        this.formatter = formatter;
        this.nextDateTime = startDateTime;
        this.gapBetweenMeasurements = gapBetweenMeasurements;
    }

    @Override
    public String generateNextValue() {
        String result = formatter.format(nextDateTime);
        // Advances after formatting, so the first call returns the start itself. For example, a
        // start of 23:59:55 with a 10-second gap gives a time of 23:59:55, then 00:00:05, and the
        // date rolls over on the second call.
        nextDateTime = nextDateTime.plus(gapBetweenMeasurements);
        return result;
    }
}
