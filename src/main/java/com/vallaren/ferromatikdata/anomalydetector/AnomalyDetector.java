/*
 * Contract for detectors fed one data instance string at a time, with a listener type for
 * anomalies.
 */
package com.vallaren.ferromatikdata.anomalydetector;

public interface AnomalyDetector {

    interface AnomalyListener {
        void onAnomaly(WithinMachineAnomaly anomaly);
    }

    void addNewDataPoint(String dataInstance);
}
