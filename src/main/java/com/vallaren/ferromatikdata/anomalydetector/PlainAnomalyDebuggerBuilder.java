/*
 * Builder variant whose detector first reports as usual and then logs every row of the reported
 * frame at debug level, showing the row's first-column value and the cluster assigned to it.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.clustering.ClusterizationModel;
import com.vallaren.ferromatikdata.dataframe.DoubleDataFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PlainAnomalyDebuggerBuilder extends PlainAnomalyDetector.Builder {
    private static final Logger logger = LoggerFactory.getLogger(PlainAnomalyDebuggerBuilder.class);

    @Override
    PlainAnomalyDetector build() {
        super.build();
        return new AnomalyDebugger(this);
    }

    private static class AnomalyDebugger extends PlainAnomalyDetector {
        AnomalyDebugger(PlainAnomalyDetector.Builder builder) {
            super(builder);
        }

        @Override
        protected void reportAnomaly(PlainAnomaly anomaly, DoubleDataFrame df, ClusterizationModel clusterizationModel) {
            super.reportAnomaly(anomaly, df, clusterizationModel);

            // The same index i selects df's row and the clustering model's data instance, giving
            // lines such as "4) 2.500000  1".
            for (int i = 0; i < df.getSize(); i++) {
                double value = df.getDataPointAt(i)[0];
                int cluster = clusterizationModel.getClusterForDataInstanceAt(i);
                logger.debug(String.format("%d) %f  %d", i, value, cluster));
            }
        }
    }
}
