/*
 * Runs the data generator end to end and checks its CSV output: column count, machine order,
 * timestamps, cycle counters and a fixed text column. It also covers a task that adds machines one
 * at a time, rejection of an incomplete model, stream delays and endless generation stopping after
 * a listener has seen enough points. The RDF formatter is checked by parsing its output as
 * N-Triples and reading the resulting resources.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.GeneratorTasks;
import com.vallaren.ferromatikdata.client.FerromatikDatasetModelFacade;
import com.vallaren.ferromatikdata.core.GeneratorTask;
import com.vallaren.ferromatikdata.core.GrowingGenerationTask;
import com.vallaren.ferromatikdata.core.Machines;
import com.vallaren.ferromatikdata.dataframe.DataGenerator;
import com.vallaren.ferromatikdata.dataframe.DataPointToWriter;
import com.vallaren.ferromatikdata.dimensions.AdditionalDimension;
import com.vallaren.ferromatikdata.dimensions.ConstDimension;
import com.vallaren.ferromatikdata.dimensions.CycleDimension;
import com.vallaren.ferromatikdata.dimensions.DateDimension;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.dimensions.TextDimension;
import com.vallaren.ferromatikdata.dimensions.TimeDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;
import com.vallaren.ferromatikdata.formatting.CsvFormatter;
import com.vallaren.ferromatikdata.formatting.Formatters;
import com.vallaren.ferromatikdata.formatting.OutputFormatter;
import com.vallaren.ferromatikdata.formatting.RdfFormatter;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GeneratorTest {

    private static final String NS = "http://project-hobbit.eu/resources/debs2017#";
    private static final LocalDateTime START = LocalDateTime.of(2017, 1, 1, 1, 0);

    /**
     * Runs one task to completion with a fixed seed, a 2-second gap between measurements and a
     * fixed start time, so the output is repeatable. The CSV text is then split into rows of
     * fields.
     */
    private static List<String[]> generateCsv(GeneratorTask generatorTask) throws Exception {
        OutputFormatter formatter = new CsvFormatter(StandardCharsets.UTF_8);
        formatter.init();
        StringWriter writer = new StringWriter();
        new DataGenerator.Builder()
                .generatorTask(generatorTask)
                .generationDelayNanos(1)
                .dataPointsListener(new DataPointToWriter(writer, formatter))
                .seed(7L)
                .gapBetweenMeasurements(Duration.ofSeconds(2))
                .startingDateTime(START)
                .build()
                .run();
        List<String[]> result = new ArrayList<>();
        for (String line : writer.toString().split("\n")) {
            result.add(line.split(","));
        }
        return result;
    }

    @Test
    public void machinesTakeTurnsAndEachStepsItsTimeAndCycle() throws Exception {
        // Three steps over two machines give six rows, one per machine per step.
        List<String[]> dataPoints = generateCsv(GeneratorTasks.new2MachinesGenerationTask(3));

        assertEquals(6, dataPoints.size());
        for (int i = 0; i < dataPoints.size(); i++) {
            String[] values = dataPoints.get(i);
            // Both machines share a step's timestamp; for example i = 3 gives step 1, which is
            // START plus 2 seconds, because the gap is 2 seconds.
            int step = i / 2;
            assertEquals(121, values.length);
            assertEquals(i % 2 == 0 ? "59" : "60", values[0]);
            assertEquals(START.plusSeconds(2 * step), Formatters.createDateTime(values[1], values[2]));
            // The cycle value of a machine's first row (row 0 or 1) is the base, and each later
            // step of that machine adds exactly one.
            double firstCycle = Double.parseDouble(dataPoints.get(i % 2)[3]);
            assertEquals(firstCycle + step, Double.parseDouble(values[3]), 1e-9);
            assertEquals("0A000", values[105]);
        }
    }

    @Test
    public void growingTaskAddsMachinesAsItGoes() throws Exception {
        // The expected ids show each machine writing two points in turn before the next machine
        // joins.
        List<String[]> dataPoints = generateCsv(new GrowingGenerationTask(Machines.newNMachinesDefault(3, 0), 2, 1, 2));

        List<String> machineIds = new ArrayList<>();
        dataPoints.forEach(values -> machineIds.add(values[0]));
        assertEquals(Arrays.asList("0", "0", "1", "1", "2", "2"), machineIds);
    }

    /**
     * Builds a single-machine generator on the default model with a 1-second gap; the test of
     * endless generation passes -1 as the data point amount.
     */
    private static FerromatikDataGenerator newOneMachineGenerator(int dataPointsAmount) throws Exception {
        FerromatikDataGenerator.Config config = new FerromatikDataGenerator.Config();
        config.startDateTime = START;
        config.gapBetweenMeasurements = Duration.ofSeconds(1);
        config.setGeneratorTask(GeneratorTasks.newOneMachineTask(dataPointsAmount, FerromatikDatasetModelFacade.deserializeDefault()));
        return new FerromatikDataGenerator(config);
    }

    @Test(expected = IllegalStateException.class)
    public void generatorRefusesAModelThatMissesAColumn() {
        // The model defines only one non-clustered constant dimension, so the constructor alone
        // must throw; no generation call is made.
        FerromatikDataSetModel model = new FerromatikDataSetModel();
        DimensionsCollection dimensions = new DimensionsCollection();
        dimensions.add(new ConstDimension(1));
        model.setNonClusteredDimensionParams(dimensions);
        FerromatikDataGenerator.Config config = new FerromatikDataGenerator.Config();
        config.setGeneratorTask(GeneratorTasks.newOneMachineTask(1, model));

        new FerromatikDataGenerator(config);
    }

    @Test(timeout = 30000)
    public void streamWaitsItsDelaysInMilliseconds() throws Exception {
        OutputFormatter formatter = new CsvFormatter(StandardCharsets.UTF_8);
        formatter.init();
        FerromatikDataGenerator generator = newOneMachineGenerator(3);
        long startNanos = System.nanoTime();

        // Three points with delays of 300 and 100 ms, read as 300 before the first point and 100
        // before each of the other two, add up to 300 + 2 * 100 = 500 ms. reader.lines().count()
        // blocks until the stream ends.
        BufferedReader reader = new BufferedReader(generator.generateStream(formatter, 300, 100));

        assertEquals(3, reader.lines().count());
        assertTrue(System.nanoTime() - startNanos >= TimeUnit.MILLISECONDS.toNanos(500));
    }

    @Test(timeout = 30000)
    public void endlessGenerationGivesFullDataPointsAndStops() throws Exception {
        FerromatikDataGenerator generator = newOneMachineGenerator(-1);
        OutputFormatter formatter = new CsvFormatter(StandardCharsets.UTF_8);
        formatter.init();
        // The listener runs while the test thread waits on the latch, so the list is synchronized
        // and the latch signals when twenty points have arrived.
        List<String> dataPoints = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch twentyDataPoints = new CountDownLatch(20);

        generator.generateToListener(source -> {
            dataPoints.add(source.formatUsing(formatter));
            twentyDataPoints.countDown();
        }, 0, 1000);
        twentyDataPoints.await();
        // Generation is started with an amount of -1 and only ends here, after the latch is
        // released.
        generator.awaitTermination();

        // Each point formatted from the listener's source has the same 121 fields as a CSV row
        // from a finished run.
        dataPoints.forEach(dataPoint -> assertEquals(121, dataPoint.split(",").length));
    }

    @Test
    public void rdfFormatterWritesObservationsOfTheCsvColumns() {
        OutputFormatter formatter = new RdfFormatter(StandardCharsets.UTF_8);
        formatter.init();
        StringBuilder triples = new StringBuilder();
        // Two data points that differ only in their second check that the numbered resources keep
        // counting across points.
        for (int second = 0; second < 2; second++) {
            formatter.addValue(new AdditionalDimension(), "7");
            formatter.addValue(new DateDimension(0), "2017-01-01");
            formatter.addValue(new TimeDimension(1), "01:00:0" + second);
            formatter.addValue(new CycleDimension(2, 1, 1, 1), "12");
            formatter.addValue(new StatefulDimension(25), "37.5");
            formatter.addValue(new TextDimension(104), "0A000");
            triples.append(formatter.getFormattedDataPoint()).append('\n');
        }

        String[] lines = triples.toString().split("\n");
        // No line repeats, and parsing must give one triple per line, so each emitted triple is
        // distinct and valid N-Triples.
        assertEquals(lines.length, new HashSet<>(Arrays.asList(lines)).size());
        Model model = ModelFactory.createDefaultModel().read(new StringReader(triples.toString()), null, "N-TRIPLES");
        assertEquals(lines.length, model.size());
        // The stateful dimension 25 on machine 7 is expected to be observed as the property
        // "_7_26".
        assertEquals(NS + "_7_26", model.getResource(NS + "Observation_2")
                .getPropertyResourceValue(model.createProperty(NS, "observedProperty")).getURI());
        assertEquals(37.5, model.getResource(NS + "Value_2").listProperties().nextStatement().getDouble(), 0);
        assertEquals("0A000", model.getResource(NS + "Value_3").listProperties().nextStatement().getString());
        // Timestamp_1 carries 01:00:01, the time of the second point, so timestamp resources are
        // numbered from 0.
        assertEquals("2017-01-01T01:00:01", model.getResource(NS + "Timestamp_1").listProperties().nextStatement().getLiteral().getLexicalForm());
        assertTrue(model.contains(model.getResource(NS + "ObservationGroup_1"), model.createProperty(NS, "machine"), model.getResource(NS + "Machine_7")));
    }
}
