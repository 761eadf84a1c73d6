/*
 * Finds anomalies in a generated CSV file and writes them as N-Triples. `run` first builds
 * per-machine metadata with `MetadataProducer` for the given probability threshold. It then builds
 * an `AnomalyDetectorImpl` from that metadata, the clustering constants and the set of non-numeric
 * columns. Each CSV line goes to the detector in file order. Every anomaly it reports comes back
 * through `addAnomaly`, which adds it to the shared `model` and bumps `anomaliesCount`. Only after
 * the whole file is read is the model written out.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.clustering.DebsClusteringFactory;
import com.vallaren.ferromatikdata.core.Machines;
import com.vallaren.ferromatikdata.ferromatik.FerromatikMetaData;
import com.vallaren.ferromatikdata.formatting.RdfFormattingUtils;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the anomalies of the given machines in a generated CSV file and writes them as N-Triples.
 */
public class AnomalyDetectorFacade {
    private static final Logger logger = LoggerFactory.getLogger(AnomalyDetectorFacade.class);

    private static final String NS = RdfFormattingUtils.DEBS_NAMESPACE;
    private static final Property IN_ABNORMAL_DIMENSION = ResourceFactory.createProperty(NS, "inAbnormalDimension");
    private static final Property HAS_TIMESTAMP = ResourceFactory.createProperty(NS, "hasTimeStamp");
    private static final Property HAS_PROBABILITY = ResourceFactory.createProperty(NS, "hasProbabilityOfObservedAbnormalSequence");

    /**
     * Detection parameters handed unchanged to the detector builder in `run`.
     */
    private static final int WINDOW_SIZE = 10;
    private static final int TRANSITIONS_AMOUNT = 5;
    private static final int MAX_CLUSTERING_ITERATIONS = 50;
    private static final double CLUSTERING_PRECISION = 0.0001;
    /**
     * The machine id is the first CSV field, the same field that `AnomalyDetectorImpl` parses to
     * route each line.
     */
    private static final int MACHINE_ID_COLUMN = 0;

    private final String csvFilePath;
    private final String anomaliesFilePath;
    private final Machines machines;
    private final double probabilityThreshold;
    /**
     * Collects the triples of every anomaly reported during `run`. It is written to the anomalies
     * file only once the input is exhausted.
     */
    private final Model model = ModelFactory.createDefaultModel();
    /**
     * Numbers the anomaly resources and is the total that gets logged. It is never reset, so a
     * second `run` continues the numbering and writes the earlier anomalies again.
     */
    private int anomaliesCount;

    public AnomalyDetectorFacade(String csvFilePath, String anomaliesFilePath, Machines machines, double probabilityThreshold) {
        this.csvFilePath = csvFilePath;
        this.anomaliesFilePath = anomaliesFilePath;
        this.machines = machines;
        this.probabilityThreshold = probabilityThreshold;
    }

    public void run() throws Exception {
        // The metadata must be produced before the detector is built, because the builder takes it
        // and each per-machine detector looks its machine up in it.
        MetadataProducer metadataProducer = new MetadataProducer(machines, probabilityThreshold);
        metadataProducer.run();

        AnomalyDetector anomalyDetector = new AnomalyDetectorImpl.Builder()
                .metadata(metadataProducer.getMetadata())
                .clusteringFactory(new DebsClusteringFactory())
                .windowSize(WINDOW_SIZE)
                .transitionsAmount(TRANSITIONS_AMOUNT)
                .maxClusteringIterations(MAX_CLUSTERING_ITERATIONS)
                .clusteringPrecision(CLUSTERING_PRECISION)
                .nonDoubleDimensionIds(getNonDoubleColumns())
                .anomalyListener(this::addAnomaly)
                .build();

        // Lines are passed raw. The detector splits them and parses the machine id, so a line
        // whose first field is not an integer makes the loop fail there.
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(csvFilePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                anomalyDetector.addNewDataPoint(line);
            }
        }

        // Writing starts after the reader is closed, so the file holds every anomaly found in the
        // whole input. An input with no anomalies yields an empty file.
        try (OutputStream outputStream = Files.newOutputStream(Paths.get(anomaliesFilePath))) {
            RDFDataMgr.write(outputStream, model, Lang.NTRIPLES);
        }
        logger.info("{} anomalies written to {}", anomaliesCount, anomaliesFilePath);
    }

    /**
     * The columns of the CSV line that are not numbers: the machine id, then the date, time and text dimensions,
     * one column to the right of their dimension id.
     */
    private static Set<Integer> getNonDoubleColumns() {
        // Column 0 is the machine id, so each dimension with id n sits in column n + 1. For
        // example, dimension ids 0 and 1 give columns 1 and 2.
        Set<Integer> result = new HashSet<>();
        result.add(MACHINE_ID_COLUMN);
        FerromatikMetaData.DATE_TIME_TEXT_DIMENSIONS.getAllIds().forEach(id -> result.add(id + 1));
        return result;
    }

    private void addAnomaly(WithinMachineAnomaly anomaly) {
        // The post-increment names the first anomaly `Anomaly_0` and leaves the count at 1. The
        // resource links the machine, the abnormal property of that machine, the timestamp as an
        // xsd:dateTime and the probability.
        model.createResource(NS + "Anomaly_" + anomaliesCount++)
                .addProperty(RdfFormattingUtils.MACHINE, model.createResource(RdfFormattingUtils.toMachineUri(anomaly.getMachineId())))
                .addProperty(IN_ABNORMAL_DIMENSION, model.createResource(
                        RdfFormattingUtils.toObservedPropertyUri(anomaly.getObservedPropertyId(), anomaly.getMachineId())))
                .addLiteral(HAS_TIMESTAMP, RdfFormattingUtils.toDateTimeLiteral(anomaly.getLocalDateTime()))
                .addLiteral(HAS_PROBABILITY, model.createTypedLiteral(anomaly.getAnomaly().getProbability()));
    }
}
