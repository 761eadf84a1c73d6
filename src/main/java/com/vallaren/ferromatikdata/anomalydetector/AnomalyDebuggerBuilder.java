/*
 * Debugging variant of the detector builder. It wraps the given listener so that each anomaly is
 * passed on and then logged at debug level. build installs a PlainAnomalyDebuggerBuilder before
 * delegating, which overwrites any plainDetectorBuilder set earlier.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnomalyDebuggerBuilder extends AnomalyDetectorImpl.Builder {
    private static final Logger logger = LoggerFactory.getLogger(AnomalyDebuggerBuilder.class);

    public AnomalyDebuggerBuilder() {
        super();
    }

    @Override
    public AbstractAnomalyDetectorBuilder anomalyListener(AnomalyDetector.AnomalyListener anomalyListener) {
        // The caller's listener runs before logging, so an exception it throws skips the log line.
        super.anomalyListener((anomaly)->{
            anomalyListener.onAnomaly(anomaly);
            logger.debug(anomaly.toString());
        });
        return this;
    }

    @Override
    public AnomalyDetectorImpl build() {
        plainDetectorBuilder(new PlainAnomalyDebuggerBuilder());
        return super.build();
    }


}
