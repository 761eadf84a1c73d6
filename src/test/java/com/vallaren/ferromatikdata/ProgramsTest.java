/*
 * End-to-end tests for the command-line entry points: the model facade, the generator facade, the
 * full facade, the Utils main and the N-Triples check. Each test runs a main and then reads the
 * files it wrote, in the published datasets folder or in the resources folder, and checks their
 * shape. The After hook empties the datasets folder, so the output of one test can't satisfy
 * another.
 */
package com.vallaren.ferromatikdata;

import com.vallaren.ferromatikdata.client.FerromatikDatasetModelFacade;
import com.vallaren.ferromatikdata.client.GeneratorFacade;
import com.vallaren.ferromatikdata.dimensions.DatasetDimension;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;
import com.vallaren.ferromatikdata.formatting.Formatters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.riot.RDFDataMgr;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProgramsTest {

    /**
     * The tests read the facades' output from this folder, and it is emptied after each test.
     */
    private static final String DATASETS = "src/main/resources/published_datasets/";
    /**
     * Namespace of the predicates looked up in the RDF outputs.
     */
    private static final String NS = "http://project-hobbit.eu/resources/debs2017#";

    @After
    public void removeWrittenDatasets() {
        // Names starting with a dot are skipped, so hidden files in the folder survive; everything
        // else is deleted.
        for (File file : new File(DATASETS).listFiles((dir, name) -> !name.startsWith("."))) {
            file.delete();
        }
    }

    @Test
    public void modelFacadeWritesTheModelOfTheSourceFile() throws Exception {
        Path modelPath = Paths.get("src/main/resources" + FerromatikDatasetModelFacade.MODEL_RESOURCE_PATH);
        // The committed model is read first and written back in finally, so the resource ends as
        // it began even when main or an assertion fails.
        byte[] committedModel = Files.readAllBytes(modelPath);
        try {
            // A zero-filled file twice the committed length: if main didn't truncate the file when
            // rewriting it, it would stay at least this long, and the size assertion would catch
            // it.
            byte[] staleLongerModel = new byte[2 * committedModel.length];
            Files.write(modelPath, staleLongerModel);
            FerromatikDatasetModelFacade.main();
            assertTrue(Files.size(modelPath) < staleLongerModel.length);
            assertIsModelOfSourceFile(FerromatikDatasetModelFacade.deserializeFrom(modelPath.toString()));
        } finally {
            Files.write(modelPath, committedModel);
        }
    }

    @Test
    public void committedModelIsReadBack() {
        assertIsModelOfSourceFile(FerromatikDatasetModelFacade.deserializeDefault());
    }

    private static void assertIsModelOfSourceFile(FerromatikDataSetModel model) {
        // Ids from both parts go into one sorted set, so an id found in both counts once, and
        // last() gives the largest.
        Set<Integer> dimensionIds = new TreeSet<>();
        Map<Integer, Integer> statefulIdToClustersAmount = new HashMap<>();
        model.getNonClusteredDimensionParams().getDatasetDimensions().forEach(d -> dimensionIds.add(d.getDimensionId()));
        model.getClusteredDimensionsDataModels().forEach(m -> {
            for (DatasetDimension d : m.getDimensionsCollection().getDatasetDimensions()) {
                dimensionIds.add(d.getDimensionId());
                // The map records the clusters amount for each stateful id; the assertions expect
                // 3 for id 25 and 7 for id 29.
                statefulIdToClustersAmount.put(d.getDimensionId(), ((StatefulDimension) d).getClustersAmount());
            }
        });
        assertEquals(120, dimensionIds.size());
        assertEquals(Integer.valueOf(119), ((TreeSet<Integer>) dimensionIds).last());
        assertEquals(Integer.valueOf(3), statefulIdToClustersAmount.get(25));
        assertEquals(Integer.valueOf(7), statefulIdToClustersAmount.get(29));
    }

    @Test
    public void generatorFacadeWrites63DataPointsOfMachine59() throws Exception {
        GeneratorFacade.main();

        // The default generator run is expected to write 63 lines for machine 59.
        List<String> lines = Files.readAllLines(Paths.get(DATASETS + "molding_machine_10M.csv"));
        assertEquals(63, lines.size());
        // Each line must have 121 fields, with the machine id first and a date and time in fields
        // 1 and 2 that move one second forward per line from the fixed start time.
        for (int i = 0; i < lines.size(); i++) {
            String[] values = lines.get(i).split(",");
            assertEquals(121, values.length);
            assertEquals("59", values[0]);
            assertEquals(LocalDateTime.of(2017, 1, 1, 1, 0).plusSeconds(i), Formatters.createDateTime(values[1], values[2]));
        }
        // The RDF file written next to the CSV must parse as well.
        Utils.checkJenaParsesNtriples(DATASETS + "molding_machine_10M.nt", StandardCharsets.UTF_8);
    }

    @Test
    public void fullFacadeWritesDataAnomaliesAndMetadata() throws Exception {
        FullFacade.main();

        // The full facade writes four files with this prefix: the data as CSV and RDF, the
        // anomalies, and the metadata.
        String prefix = DATASETS + "10molding_machine_10dp";
        List<String> lines = Files.readAllLines(Paths.get(prefix + ".csv"));
        assertEquals(100, lines.size());
        Set<String> machineIds = new HashSet<>();
        // The first field of each line is the machine id; 100 lines are expected to cover 10
        // machines.
        lines.forEach(line -> machineIds.add(line.split(",")[0]));
        assertEquals(10, machineIds.size());
        Utils.checkJenaParsesNtriples(prefix + ".nt", StandardCharsets.UTF_8);

        Model anomalies = RDFDataMgr.loadModel(prefix + ".anomalies.nt");
        assertFalse(anomalies.isEmpty());
        anomalies.listObjectsOfProperty(anomalies.createProperty(NS, "machine"))
                .forEachRemaining(machine -> assertTrue(machineIds.contains(machine.asResource().getURI().split("_")[1])));

        Model metadata = RDFDataMgr.loadModel(prefix + ".metadata.nt");
        assertEquals(1000, metadata.listSubjectsWithProperty(metadata.createProperty(NS, "hasProperty")).toSet().size());
        Property clusters = metadata.createProperty(NS, "hasNumberOfClusters");
        Set<Integer> clustersAmountsOfColumn26 = new HashSet<>();
        metadata.listStatements(null, clusters, (String) null)
                .filterKeep(s -> s.getSubject().getURI().endsWith("_26"))
                .forEachRemaining(s -> clustersAmountsOfColumn26.add(s.getInt()));
        assertTrue(clustersAmountsOfColumn26.size() > 1);
    }

    @Test
    public void utilsChecksExcelColumnNames() {
        // Passes as long as Utils.main returns without throwing.
        Utils.main(new String[0]);
    }

    @Test(expected = IllegalStateException.class)
    public void jenaCheckRefusesRepeatedTriples() throws Exception {
        File file = File.createTempFile("repeated", ".nt");
        file.deleteOnExit();
        String triple = "<" + NS + "a> <" + NS + "b> \"1\" .\n";
        // The same triple is written twice, and the check is expected to throw
        // IllegalStateException because of the repeat.
        Files.write(file.toPath(), (triple + triple).getBytes(StandardCharsets.UTF_8));
        Utils.checkJenaParsesNtriples(file.getPath(), StandardCharsets.UTF_8);
    }
}
