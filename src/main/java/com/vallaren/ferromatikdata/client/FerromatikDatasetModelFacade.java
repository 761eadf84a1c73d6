/*
 * Computes a dataset model from a source CSV with k-means clustering, stores it with Java
 * serialization, and loads stored models back. main writes the model under src/main/resources at
 * MODEL_RESOURCE_PATH, the same path deserializeDefault reads as a classpath resource, so a build
 * that copies resources makes the written model loadable. deserializeFrom reads any file path and
 * passes failures on, while deserializeDefault logs failures and returns null.
 */
package com.vallaren.ferromatikdata.client;

import com.vallaren.ferromatikdata.clustering.KMeansClusteringFactory;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModelCalculator;
import com.vallaren.ferromatikdata.ferromatik.FerromatikMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FerromatikDatasetModelFacade {

    private static final Logger logger = LoggerFactory.getLogger(FerromatikDatasetModelFacade.class);

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than from
     * this class's package.
     */
    public static final String MODEL_RESOURCE_PATH = "/serializedmodels/ferromatikDatasetModel10.object";
    private final int maxClustersAmount;
    private final String filePath;

    public FerromatikDatasetModelFacade(int maxClustersAmount, String filePath) {
        this.maxClustersAmount = maxClustersAmount;
        this.filePath = filePath;
    }

    public static void main(String... args) throws Exception {
        int nrClusters = 10;
        String modelFilePath = "src/main/resources" + MODEL_RESOURCE_PATH;
        new FerromatikDatasetModelFacade(nrClusters, modelFilePath).run();
    }

    public static FerromatikDataSetModel deserializeFrom(String filePath) throws IOException, ClassNotFoundException {
        // Both streams are closed on return, the inner ObjectInputStream first; the cast throws
        // ClassCastException if the stored object is not a FerromatikDataSetModel.
        try (InputStream file = Files.newInputStream(Paths.get(filePath))) {
            try (ObjectInputStream input = new ObjectInputStream(file)) {
                return (FerromatikDataSetModel) input.readObject();
            }
        }
    }

    public static FerromatikDataSetModel deserializeDefault() {
        try {
            // getResourceAsStream yields null for a missing resource, and that failure, like a
            // read or cast error, is caught below and turned into a null result, so callers must
            // check for null.
            try (InputStream file = FerromatikDatasetModelFacade.class.getResourceAsStream(MODEL_RESOURCE_PATH)) {
                try (ObjectInputStream input = new ObjectInputStream(file)) {
                    return (FerromatikDataSetModel) input.readObject();
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
            return null;
        }
    }

    private void run() throws Exception {
        FerromatikDataSetModelCalculator calculator = newNonDeterministicDataSetCalculator(maxClustersAmount);
        FerromatikDataSetModel model = calculator.compute();
        serialize(model);
    }

    private void serialize(FerromatikDataSetModel model) throws IOException {
        // CREATE together with TRUNCATE_EXISTING overwrites an earlier model file instead of
        // appending to it.
        try (OutputStream file = Files.newOutputStream(Paths.get(filePath), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            try (ObjectOutputStream output = new ObjectOutputStream(file)) {
                output.writeObject(model);
            }
        }
    }

    /**
     * Same settings as ChartingClient.run except for the clustering factory, here k-means, and the
     * cluster limit, which comes from the constructor.
     */
    private FerromatikDataSetModelCalculator newNonDeterministicDataSetCalculator(int maxClustersAmount) {
        FerromatikDataSetModelCalculator.Config config = new FerromatikDataSetModelCalculator.Config();
        config.sourceFilePath = "weidmuller_preview.csv";
        config.maxClustersAmount = maxClustersAmount;
        config.clusteringIterationsAmount = 170;
        config.clusteringPrecision = 0.0001;
        config.originalDimensionsAmount = FerromatikMetaData.DIMENSIONS_AMOUNT;
        config.nonDecimalDimensions = FerromatikMetaData.DATE_TIME_TEXT_DIMENSIONS;
        config.clusteringFactory = new KMeansClusteringFactory();
        return new FerromatikDataSetModelCalculator(config);
    }
}
