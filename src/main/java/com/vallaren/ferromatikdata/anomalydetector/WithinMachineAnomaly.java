/*
 * Wraps a PlainAnomaly with the machine context that OneMachineAnomalyDetector fills in through
 * the setters. That context is the machine id and date-time read from the row's text columns, a
 * per-detector sequence id, the dimension id as text, and the position in the stream.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import java.time.LocalDateTime;

public class WithinMachineAnomaly {
    /**
     * Fixed at construction; the other fields stay null or 0 until their setters are called.
     */
    private final PlainAnomaly anomaly;
    private String machineId;
    private String idWithinMachine;
    private String observedPropertyId;
    private LocalDateTime localDateTime;
    /**
     * Position of the chain's first data point in the whole stream rather than within its window,
     * so 0 is the stream's first point.
     */
    private int timestampId;

    public WithinMachineAnomaly(PlainAnomaly anomaly) {
        this.anomaly = anomaly;
    }

    public int getTimestampId() {
        return timestampId;
    }

    public void setTimestampId(int timestampId) {
        this.timestampId = timestampId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getIdWithinMachine() {
        return idWithinMachine;
    }

    public void setIdWithinMachine(String idWithinMachine) {
        this.idWithinMachine = idWithinMachine;
    }

    public String getObservedPropertyId() {
        return observedPropertyId;
    }

    public void setObservedPropertyId(String observedPropertyId) {
        this.observedPropertyId = observedPropertyId;
    }

    public PlainAnomaly getAnomaly() {
        return anomaly;
    }

    public LocalDateTime getLocalDateTime() {
        return localDateTime;
    }

    public void setLocalDateTime(LocalDateTime localDateTime) {
        this.localDateTime = localDateTime;
    }

    @Override
    public String toString() {
        return "WithinMachineAnomaly{" +
                "anomaly=" + anomaly +
                ", machineId=" + machineId +
                ", idWithinMachine=" + idWithinMachine +
                ", observedPropertyId=" + observedPropertyId +
                ", localDateTime=" + localDateTime +
                '}';
    }

}
