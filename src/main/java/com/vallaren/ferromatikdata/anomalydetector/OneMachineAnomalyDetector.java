/*
 * Detects anomalies in one machine's stream of raw text data points by keeping a sliding window of
 * the last windowSize strings. Each full window is parsed into a DataFrame, and its numeric part
 * goes to a freshly built PlainAnomalyDetector. Every PlainAnomaly it reports is turned by the
 * listener lambda into a WithinMachineAnomaly carrying the machine id, the date-time and the
 * stream position, all read from the parsed frame. The window index, the anomaly counter and the
 * parsed frames are instance state shared between addNewDataPoint and those callbacks, so one
 * instance serves one stream fed in order.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.clustering.ClusteringFactory;
import com.vallaren.ferromatikdata.dataframe.DataFrame;
import com.vallaren.ferromatikdata.dataframe.DataFrames;
import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;
import com.vallaren.ferromatikdata.formatting.Formatters;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneMachineAnomalyDetector implements AnomalyDetector {
    private static final Logger logger = LoggerFactory.getLogger(OneMachineAnomalyDetector.class);

    private final AnomalyListener anomalyListener;
    private final int transitionsAmount;
    private final MachineMetadata machineMetadata;
    private final int maxClusteringIterations;
    private final double clusteringPrecision;
    private final ClusteringFactory clusteringFactory;

    /**
     * Raw data points, oldest first; after addNewDataPoint returns it never holds more than
     * windowSize entries.
     */
    private final LinkedList<String> buffer = new LinkedList<>();
    private final int windowSize;
    private final Set<Integer> nonDoubleDimensionIds;
    private final PlainAnomalyDetector.Builder plainDetectorBuilder;

    private DataFrame dataFrame;
    private int anomaliesCounter;
    /**
     * Stream position of the buffer's first entry; it is added to an anomaly's in-window index to
     * give its timestampId.
     */
    private int firstSlidingWindowItemIndex;
    private DoubleDataFrame doubleDataFrame;

    /**
     * Once set, addNewDataPoint returns at once for every later point, so the detector stays
     * stopped for the rest of the stream.
     */
    private boolean malformedDataPointWasFound = false;

    protected OneMachineAnomalyDetector(AbstractAnomalyDetectorBuilder builder) {
        this.anomalyListener = builder.anomalyListener;
        this.transitionsAmount = builder.transitionsAmount;
        this.machineMetadata = builder.machineMetadata;
        this.maxClusteringIterations = builder.maxClusteringIterations;
        this.clusteringPrecision = builder.clusteringPrecision;
        this.clusteringFactory = builder.clusteringFactory;
        this.windowSize = builder.windowSize;
        this.nonDoubleDimensionIds = builder.nonDoubleDimensionIds;
        this.plainDetectorBuilder = builder.plainDetectorBuilder;
    }

    @Override
    public void addNewDataPoint(String dp) {
        if (malformedDataPointWasFound) {
            return;
        }

        buffer.addLast(dp);
        // Trimming before the size check keeps exactly windowSize points once the stream is long
        // enough: with windowSize 3, the fourth point drops the first, and the window then covers
        // points 1 to 3.
        if (buffer.size() > windowSize) {
            buffer.removeFirst();
        }
        // No detection runs until the buffer first fills; after that, every new point triggers a
        // full re-parse and detection of the whole window.
        if (buffer.size() == windowSize) {
            try {
                dataFrame = DataFrames.loadFromListOfStrings(buffer, nonDoubleDimensionIds);
                doubleDataFrame = dataFrame.getDoubleDataFrame();

                if (doubleDataFrame == null) {
                    // the buffered data can't be parsed; all further data points are ignored
                    malformedDataPointWasFound = true;
                    logger.debug("Malformed data point was found, stop processing next data points");
                } else {
                    findAnomaliesInCurrentDataFrame();
                    // The index advances only after detection, so anomalies in this window are
                    // stamped with the window's own start position.
                    firstSlidingWindowItemIndex++;
                }
            } catch (Exception e) {
                logger.error("Exception", e);
                // Advancing here as well keeps the index in step with the buffer when parsing or
                // detection throws, so later timestampIds still match stream positions.
                firstSlidingWindowItemIndex++;
            }
        }
    }

    private void findAnomaliesInCurrentDataFrame() throws Exception {
        // The builder instance is shared across windows, and every one of its settings is set
        // again here so no value carries over from the previous window.
        PlainAnomalyDetector plainAnomalyDetector = plainDetectorBuilder
                .doubleDataFrame(doubleDataFrame)
                .transitionsAmount(transitionsAmount)
                .machineMetadata(machineMetadata)
                .maxClusteringIterations(maxClusteringIterations)
                .clusteringPrecision(clusteringPrecision)
                .clusteringFactory(clusteringFactory)
                .build();

        // The df argument holds only numeric columns, so the lambda reads machine id, date and
        // time from the dataFrame field, which is the parse of the same window that still has the
        // non-double columns.
        plainAnomalyDetector.setAnomalyListener((anomaly, df) -> {
            WithinMachineAnomaly withinMachineAnomaly = createFerromatikAnomalyBy(anomaly, dataFrame);
            anomalyListener.onAnomaly(withinMachineAnomaly);
        });

        plainAnomalyDetector.run();
    }

    private WithinMachineAnomaly createFerromatikAnomalyBy(PlainAnomaly anomaly, DataFrame dataFrame) {
        WithinMachineAnomaly withinMachineAnomaly = new WithinMachineAnomaly(anomaly);

        withinMachineAnomaly.setLocalDateTime(createDateTimeBy(anomaly, dataFrame));
        withinMachineAnomaly.setMachineId(createMachineIdBy(anomaly, dataFrame));
        // Ids form a per-detector sequence "0", "1", ... that keeps counting across windows.
        withinMachineAnomaly.setIdWithinMachine(String.valueOf(anomaliesCounter++));
        withinMachineAnomaly.setObservedPropertyId(createObservedPropertyIdBy(anomaly));
        // Example: window start 1 and in-window index 2 give timestampId 3, the fourth point of
        // the stream counting from 0.
        withinMachineAnomaly.setTimestampId(firstSlidingWindowItemIndex + anomaly.getDataPointIndex());

        return withinMachineAnomaly;
    }

    private String createMachineIdBy(PlainAnomaly anomaly, DataFrame dataFrame) {
        return dataFrame.getNonDoubleValueBy(anomaly.getDataPointIndex(), 0);
    }

    private String createObservedPropertyIdBy(PlainAnomaly anomaly) {
        return String.valueOf(anomaly.getDimensionId());
    }

    /**
     * Date and time are the non-double values at indices 1 and 2 of the anomaly's row, combined by
     * Formatters.createDateTime, just as the machine id above comes from index 0.
     */
    private LocalDateTime createDateTimeBy(PlainAnomaly anomaly, DataFrame dataFrame) {
        int dataPointIndex = anomaly.getDataPointIndex();

        String dateStr = dataFrame.getNonDoubleValueBy(dataPointIndex, 1);
        String timeStr = dataFrame.getNonDoubleValueBy(dataPointIndex, 2);

        return Formatters.createDateTime(dateStr, timeStr);
    }

    /**
     * Its only own setter is machineMetadata; the other values the constructor reads come from
     * AbstractAnomalyDetectorBuilder.
     */
    public static class Builder extends AbstractAnomalyDetectorBuilder {
        @Override
        public OneMachineAnomalyDetector build() {
            return new OneMachineAnomalyDetector(this);
        }

        public Builder machineMetadata(MachineMetadata machineMetadata) {
            this.machineMetadata = machineMetadata;
            return this;
        }

    }
}
