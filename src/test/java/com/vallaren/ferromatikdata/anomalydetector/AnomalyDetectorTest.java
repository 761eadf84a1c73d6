/*
 * Tests for anomaly detection over machine data. They cover the facade that writes detected
 * anomalies as RDF, a debugger that must find the same anomalies, the checker that must find each
 * anomaly again from the data RDF, the plain detector on one small window, the one-machine
 * detector fed CSV lines, the metadata writer and the cluster randomizer. The metadataOf helpers
 * build metadata either for one stateful column with a given threshold or for whole machines with
 * the shared threshold. The debugger and the checker get the same window, transitions and
 * clustering settings, so their results can be compared.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.GeneratorTasks;
import com.vallaren.ferromatikdata.client.GeneratorFacade;
import com.vallaren.ferromatikdata.clustering.DebsClusteringFactory;
import com.vallaren.ferromatikdata.core.GeneratorTask;
import com.vallaren.ferromatikdata.core.Machines;
import com.vallaren.ferromatikdata.dataframe.DataFrameIterator;
import com.vallaren.ferromatikdata.dataframe.DataFrames;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.formatting.RdfFormattingUtils;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.RDFDataMgr;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AnomalyDetectorTest {

    private static final String NS = RdfFormattingUtils.DEBS_NAMESPACE;
    /**
     * Probability limit shared by the facade, debugger, checker and metadata; every anomaly found
     * must lie below it.
     */
    private static final double THRESHOLD = 0.005;
    /**
     * One column where 1 goes to 2 twice and to 3 once, so 1->3 has probability 1/3 and 1->2 has
     * 2/3, while 2->1 and 3->1 always happen, with probability 1.
     */
    private static final String[] WINDOW_WITH_RARE_TRANSITIONS = {"1", "2", "1", "3", "1", "2", "1"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds metadata with one stateful dimension that has the given id, 3 clusters and the given
     * threshold.
     */
    private static Metadata metadataOf(int statefulDimensionId, double probabilityThreshold) {
        StatefulDimension dimension = new StatefulDimension(statefulDimensionId);
        dimension.setClustersAmount(3);
        DimensionsCollection dimensions = new DimensionsCollection();
        dimensions.add(dimension);
        SameProbabilityMetadataProducer producer = new SameProbabilityMetadataProducer(dimensions, probabilityThreshold, 59);
        producer.run();
        return producer.getMetadata();
    }

    /**
     * Builds metadata for every machine in the set, using the shared threshold.
     */
    private static Metadata metadataOf(Machines machines) {
        MetadataProducer producer = new MetadataProducer(machines, THRESHOLD);
        producer.run();
        return producer.getMetadata();
    }

    @Test
    public void facadeWritesWhatTheDetectorFindsAndTheCheckerFindsItInTheRdf() throws Exception {
        String prefix = folder.getRoot() + "/two_machines";
        // A two-machine task of 63 data points; the Machines set is filled from the task's initial
        // entries, so the facade, the debugger and the checker all use the models that generated
        // the data.
        GeneratorTask generatorTask = GeneratorTasks.new2MachinesGenerationTask(63);
        Machines machines = new Machines();
        generatorTask.getInitialEntries().forEach(entry -> machines.addMachineModel(entry.getMachineModel()));
        // Writes the CSV read by the facade and the debugger, and the RDF data read by the
        // checker.
        GeneratorFacade.generateAllFiles(prefix, generatorTask);

        new AnomalyDetectorFacade(prefix + ".csv", prefix + ".anomalies.nt", machines, THRESHOLD).run();

        List<WithinMachineAnomaly> found = new ArrayList<>();
        // Built with the same settings as the checker; it keeps every anomaly in memory so they
        // can be compared with the facade's RDF output.
        AnomalyDetector debugger = new AnomalyDebuggerBuilder()
                .metadata(metadataOf(machines))
                .clusteringFactory(new DebsClusteringFactory())
                .windowSize(10)
                .transitionsAmount(5)
                .maxClusteringIterations(50)
                .clusteringPrecision(0.0001)
                .nonDoubleDimensionIds(new HashSet<>(Arrays.asList(0, 1, 2, 105)))
                .anomalyListener(found::add)
                .build();
        // Each CSV line is fed as one data point, in file order.
        Files.readAllLines(Paths.get(prefix + ".csv")).forEach(debugger::addNewDataPoint);

        assertFalse(found.isEmpty());
        Set<String> expected = new HashSet<>();
        for (WithinMachineAnomaly anomaly : found) {
            assertTrue(anomaly.getAnomaly().getProbability() < THRESHOLD);
            // The timestamp id counts seconds from the first data point.
            assertEquals(LocalDateTime.of(2017, 1, 1, 1, 0).plusSeconds(anomaly.getTimestampId()), anomaly.getLocalDateTime());
            // Each anomaly is keyed by machine URI, property URI, time and probability, the same
            // four fields read back from the RDF below, so set equality shows the facade wrote
            // exactly what the debugger found.
            expected.add(RdfFormattingUtils.toMachineUri(anomaly.getMachineId()) + " "
                    + RdfFormattingUtils.toObservedPropertyUri(anomaly.getObservedPropertyId(), anomaly.getMachineId()) + " "
                    + anomaly.getLocalDateTime() + " " + anomaly.getAnomaly().getProbability());
        }
        Model written = RDFDataMgr.loadModel(prefix + ".anomalies.nt");
        Set<String> actual = new HashSet<>();
        // Every subject in the anomalies file is treated as an anomaly; its timestamp literal is
        // parsed into a LocalDateTime, so both sides print the time the same way.
        written.listSubjects().forEachRemaining(anomaly -> actual.add(
                anomaly.getPropertyResourceValue(written.createProperty(NS, "machine")).getURI() + " "
                        + anomaly.getPropertyResourceValue(written.createProperty(NS, "inAbnormalDimension")).getURI() + " "
                        + LocalDateTime.parse(anomaly.getProperty(written.createProperty(NS, "hasTimeStamp")).getLiteral().getLexicalForm()) + " "
                        + anomaly.getProperty(written.createProperty(NS, "hasProbabilityOfObservedAbnormalSequence")).getDouble()));
        assertEquals(expected, actual);

        // The checker must accept every found anomaly, and then reject a made-up one at data point
        // 4 with a probability below the threshold.
        check(prefix, machines, found);
        PlainAnomaly missing = new PlainAnomaly();
        missing.setDataPointIndex(4);
        missing.setProbability(THRESHOLD / 3);
        WithinMachineAnomaly notInRdf = new WithinMachineAnomaly(missing);
        notInRdf.setMachineId("59");
        notInRdf.setObservedPropertyId(found.get(0).getObservedPropertyId());
        try {
            check(prefix, machines, Collections.singletonList(notInRdf));
            // fail throws AssertionError, which the catch below doesn't take, so a check that
            // passes makes the test fail.
            fail("an anomaly that the RDF doesn't hold passed");
        } catch (IllegalStateException expectedException) {
            assertTrue(expectedException.getMessage().startsWith("Can't find rdf anomaly"));
        }
    }

    private static void check(String prefix, Machines machines, List<WithinMachineAnomaly> anomalies) throws Exception {
        // The checker reads the data RDF, not the anomalies file; try-with-resources closes the
        // reader once run returns.
        try (Reader reader = Files.newBufferedReader(Paths.get(prefix + ".nt"))) {
            new AnomaliesChecker.Builder()
                    .reader(reader)
                    .anomaliesToCheck(anomalies)
                    .machines(machines)
                    .probabilityThreshold(THRESHOLD)
                    .clusteringFactory(new DebsClusteringFactory())
                    .windowSize(10)
                    .transitionsAmount(5)
                    .maxClusteringIterations(50)
                    .clusteringPrecision(0.0001)
                    .build()
                    .run();
        }
    }

    @Test
    public void lastTransitionsLessProbableThanTheThresholdAreAnAnomaly() throws Exception {
        // transitions from index 1: 2->1 (1), 1->3 (1/3), 3->1 (1), 1->2 (2/3), 2->1 (1)
        List<PlainAnomaly> anomalies = detectInWindow(metadataOf(0, 0.3));
        // Only the last 5 transitions of the 7-point window are scored, starting at index 1, and
        // their product is 1/3 times 2/3, which is 2/9, about 0.222: below 0.3, so reported, but
        // not below 0.2, so the second call finds nothing.
        assertEquals(1, anomalies.size());
        assertEquals(2.0 / 9, anomalies.get(0).getProbability(), 1e-9);
        assertEquals(1, anomalies.get(0).getDataPointIndex());
        assertTrue(detectInWindow(metadataOf(0, 0.2)).isEmpty());

        // a column with no clusters amount can't be clustered: it is skipped, and reports no anomaly of another's clusters
        Metadata metadata = metadataOf(0, 0.3);
        StatefulDimensionMetadata noClustersAmount = new StatefulDimensionMetadata();
        noClustersAmount.setDimension(new StatefulDimension(0));
        noClustersAmount.setProbabilityThreshold(0.3);
        // The added entry is on the same machine, for the same dimension id 0; the count stays at
        // 1, so the entry without a clusters amount adds no anomaly.
        metadata.getMachineMetadatas().iterator().next().addStatefulDimensionMetadata(noClustersAmount);
        assertEquals(1, detectInWindow(metadata).size());
    }

    private static List<PlainAnomaly> detectInWindow(Metadata metadata) throws Exception {
        List<PlainAnomaly> anomalies = new ArrayList<>();
        // The window is loaded as one 7-row frame, with 5 transitions, 50 clustering iterations
        // and precision 0.0001, the same values as the builders elsewhere in this class; the
        // listener ignores the data frame.
        PlainAnomalyDetector.detectAnomalies(
                new DataFrameIterator(DataFrames.loadFromListOfStrings(Arrays.asList(WINDOW_WITH_RARE_TRANSITIONS), Collections.emptySet()), 7),
                5, metadata, 50, 0.0001, new DebsClusteringFactory(),
                (anomaly, dataFrame) -> anomalies.add(anomaly));
        return anomalies;
    }

    @Test
    public void malformedWindowStopsTheMachineDetector() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < WINDOW_WITH_RARE_TRANSITIONS.length; i++) {
            // Each line holds machine 59, a date, a time one second apart and one window value;
            // with columns 0 to 2 not read as doubles, column 3 is the stateful column, matching
            // dimension id 3 in the metadata.
            lines.add("59,2017-01-01,01:00:0" + i + "," + WINDOW_WITH_RARE_TRANSITIONS[i]);
        }
        List<WithinMachineAnomaly> anomalies = detectOneMachine(lines);
        // Seven lines fill one 7-point window, giving the same single anomaly at index 1 as the
        // plain test, timed at that line's timestamp.
        assertEquals(1, anomalies.size());
        assertEquals("59", anomalies.get(0).getMachineId());
        assertEquals("3", anomalies.get(0).getObservedPropertyId());
        assertEquals(LocalDateTime.of(2017, 1, 1, 1, 0, 1), anomalies.get(0).getLocalDateTime());
        assertEquals(1, anomalies.get(0).getTimestampId());

        // a window that can't be loaded still slides
        lines.add(0, "59,2016-12-31,23:59:59,x");
        // The prepended line's value x makes the first window fail to load; the next window holds
        // the seven valid lines, so the anomaly moves to timestamp id 2.
        assertEquals(2, detectOneMachine(lines).get(0).getTimestampId());

        lines.set(0, "59");
        // A first line holding only the machine id is expected to stop this detector, so no later
        // window reports anything.
        assertTrue(detectOneMachine(lines).isEmpty());
    }

    private static List<WithinMachineAnomaly> detectOneMachine(List<String> lines) {
        List<WithinMachineAnomaly> anomalies = new ArrayList<>();
        // A window of 7 means one window covers all seven test lines.
        AnomalyDetector detector = new OneMachineAnomalyDetector.Builder()
                .machineMetadata(metadataOf(3, 0.3).getMachineMetadatas().iterator().next())
                .windowSize(7)
                .transitionsAmount(5)
                .maxClusteringIterations(50)
                .clusteringPrecision(0.0001)
                .clusteringFactory(new DebsClusteringFactory())
                .nonDoubleDimensionIds(new HashSet<>(Arrays.asList(0, 1, 2)))
                .anomalyListener(anomalies::add)
                .build();
        lines.forEach(detector::addNewDataPoint);
        return anomalies;
    }

    @Test
    public void metadataNamesEachMachinesStatefulPropertiesWithClustersAndThreshold() throws Exception {
        Machines machines = Machines.newNMachinesDefault(2, 0);
        String path = folder.newFile("metadata.nt").getPath();

        // check is true, so the written file must also parse with Jena.
        MetadataFacade.writeMetadataToFile(path, machines, true, 0.01);

        Model model = RDFDataMgr.loadModel(path);
        int statefulCount = 0;
        // Stateful dimensions are taken from the first machine and checked on both machines 0 and
        // 1, so the test requires both to have the same stateful ids and clusters amounts.
        for (StatefulDimensionMetadata dimensionMetadata : metadataOf(machines).getMachineMetadatas().iterator().next().getStatefulMetadata()) {
            for (String machineId : Arrays.asList("0", "1")) {
                String propertyId = String.valueOf(dimensionMetadata.getDimension().getDimensionId());
                Resource property = model.getResource(RdfFormattingUtils.toObservedPropertyUri(propertyId, machineId));
                assertTrue(model.contains(model.getResource(RdfFormattingUtils.toMachineUri(machineId)),
                        model.createProperty(NS, "hasProperty"), property));
                assertEquals(dimensionMetadata.getDimension().getClustersAmount(),
                        property.getProperty(model.createProperty(NS, "hasNumberOfClusters")).getInt());
                assertEquals(0.01, property.getProperty(model.createProperty(NS, "hasProbabilityThreshold")).getDouble(), 0);
            }
            statefulCount++;
        }
        // Exactly one hasNumberOfClusters subject per stateful property per machine, so no other
        // subject carries it.
        assertEquals(2 * statefulCount, model.listSubjectsWithProperty(model.createProperty(NS, "hasNumberOfClusters")).toList().size());
        // Property 26 of machine 1 must appear as the object of some triple.
        assertTrue(model.contains(null, null, model.getResource(RdfFormattingUtils.toObservedPropertyUri("26", "1"))));
    }

    @Test
    public void randomizedClustersAmountStaysNearTheGivenAndAtLeastOne() {
        ClusterRandomizer randomizer = ClusterRandomizer.newDefault();
        Set<Integer> clustersAmounts = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            // From 1 the deviation is -1, 0 or +1, giving 0, 1 or 2, and 0 is raised to 1 by the
            // lower bound, so 100 seeded draws give exactly the values 1 and 2.
            clustersAmounts.add(randomizer.invoke(1));
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), clustersAmounts);
    }
}
