/*
 * Routes CSV data points to one detector per machine, keyed by the integer in the first field. A
 * detector is created lazily on a machine's first point. It is built from the shared builder after
 * that builder's `machineMetadata` is pointed at the matching entry in the metadata. From then on,
 * all of a machine's points go to the same detector in arrival order.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each data point to the {@link OneMachineAnomalyDetector} of its machine, made on the machine's first data point.
 * The machine id is the first value of a data point.
 */
public class AnomalyDetectorImpl implements AnomalyDetector {
    private static final String CSV_SEPARATOR = ",";

    private final Builder builder;
    /**
     * Detectors are created on demand in `addNewDataPoint`, one per distinct machine id seen.
     */
    private final Map<Integer, AnomalyDetector> machineIdToDetector = new HashMap<>();

    private AnomalyDetectorImpl(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void addNewDataPoint(String dataInstance) {
        // The split limit of 2 separates only the first field and leaves the rest of the line
        // unsplit. For example, " 7 ,a,b" gives machine id 7. A non-integer first field throws
        // `NumberFormatException`.
        int machineId = Integer.parseInt(dataInstance.split(CSV_SEPARATOR, 2)[0].trim());
        machineIdToDetector.computeIfAbsent(machineId, this::newOneMachineAnomalyDetector).addNewDataPoint(dataInstance);
    }

    private AnomalyDetector newOneMachineAnomalyDetector(int machineId) {
        // Scans the machine metadata in insertion order and takes the first entry with this id,
        // throwing if there is none. The result is stored on the single shared builder just before
        // that builder is handed to the new detector.
        builder.machineMetadata = builder.metadata.getMachineMetadatas().stream()
                .filter(m -> m.getMachineId() == machineId)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No metadata for machine " + machineId));
        return new OneMachineAnomalyDetector(builder);
    }

    public static class Builder extends AbstractAnomalyDetectorBuilder {
        private Metadata metadata;

        public Builder metadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        @Override
        public AnomalyDetectorImpl build() {
            return new AnomalyDetectorImpl(this);
        }
    }
}
