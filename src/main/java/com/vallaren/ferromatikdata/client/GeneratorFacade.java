/*
 * Writes one generated dataset to two files, N-Triples and CSV, and then checks that the N-Triples
 * file parses. generateAllFiles derives both paths from one prefix. run drives two complete
 * DataGenerator passes over the same GeneratorTask, one per formatter, each with seed 123, a fixed
 * starting date-time and one-second measurement gaps. main produces the one-machine dataset with
 * amountOfMeasurementsPerMachine set to 63, and check loads the .nt file into a Jena model,
 * throwing if it is not valid N-Triples.
 */
package com.vallaren.ferromatikdata.client;

import com.vallaren.ferromatikdata.GeneratorTasks;
import com.vallaren.ferromatikdata.core.GeneratorTask;
import com.vallaren.ferromatikdata.dataframe.DataGenerator;
import com.vallaren.ferromatikdata.dataframe.DataPointToWriter;
import com.vallaren.ferromatikdata.formatting.CsvFormatter;
import com.vallaren.ferromatikdata.formatting.OutputFormatter;
import com.vallaren.ferromatikdata.formatting.RdfFormatter;

import java.io.FileInputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;

public class GeneratorFacade {

    private static final int BYTES_IN_ONE_MEASUREMENT_NTRIPLES = 164096;
    private final String rdfOutputFilePath;
    private final String csvOutputFilePath;
    private final Charset charset=Charset.forName("UTF-8");
    private GeneratorTask generatorTask;

    public static void main(String... args) throws Exception {
       generate1Machine();
    }

    public GeneratorFacade(String rdfOutputFilePath,
                           String csvOutputFilePath, GeneratorTask generatorTask) {
        this.rdfOutputFilePath = rdfOutputFilePath;
        this.csvOutputFilePath = csvOutputFilePath;
        this.generatorTask = generatorTask;
    }

    private static void generate2Machines() throws Exception {
        String prefix = "./src/main/resources/published_datasets/2molding_machine_10M";
        int amountOfMeasurementsPerMachine = 63;
        GeneratorTask generatorTask = GeneratorTasks.new2MachinesGenerationTask(amountOfMeasurementsPerMachine);
        generateAllFiles(prefix, generatorTask);
        check(prefix + ".nt");
    }

    private static void generate1Machine() throws Exception {
        String prefix = "./src/main/resources/published_datasets/molding_machine_10M";
        int amountOfMeasurementsPerMachine = 63;
        GeneratorTask generatorTask = GeneratorTasks.new1MachineGenerationTask(amountOfMeasurementsPerMachine);
        generateAllFiles(prefix, generatorTask);
        check(prefix + ".nt");
    }


    public static void generateAllFiles(String filePathPrefix, GeneratorTask generatorTask) throws Exception {
        GeneratorFacade generator = new GeneratorFacade(filePathPrefix + ".nt", filePathPrefix + ".csv", generatorTask);
        generator.run();
    }

    /**
     * Parsing into a throwaway in-memory model is the whole check: any syntax error surfaces as an
     * exception thrown out of main.
     */
    private static void check(String... filePaths) throws Exception {
        for (String path : filePaths) {
            try (FileInputStream is = new FileInputStream(path)) {
                Model model = ModelFactory.createDefaultModel();
                model.read(is, null, "N-TRIPLES");
            }
        }
    }

    /**
     * Each file gets its own freshly initialized formatter; the RDF file is written before the CSV
     * file, and a failure in the first pass stops before the second.
     */
    private void run() throws Exception {
        OutputFormatter out = new RdfFormatter(charset);
        out.init();
        generateToFile(out, rdfOutputFilePath);
        out = new CsvFormatter(charset);
        out.init();
        generateToFile(out, csvOutputFilePath);
    }

    private void generateToFile(OutputFormatter out, String filePath) throws Exception {
        // The writer is closed once the generator's run returns, flushing whatever was written by
        // then.
        try (Writer writer = Files.newBufferedWriter(Paths.get(filePath), charset)) {
            // A 1 ns generation delay and no initial delay write points without pacing; the seed,
            // gap and start time are identical for both passes.
            new DataGenerator
                    .Builder()
                    .generatorTask(generatorTask)
                    .generationDelayNanos(1)
                    .initialDelayMillis(0)
                    .dataPointsListener(new DataPointToWriter(writer, out))
                    .seed(123L)
                    .charset(charset)
                    .gapBetweenMeasurements(Duration.ofSeconds(1))
                    .startingDateTime(getStartingDateTime())
                    .build()
                    .run();
        }
    }

    /**
     * A fixed start keeps generated timestamps independent of when the tool is run, unlike
     * ChartingClient, which starts at the current time.
     */
    private static LocalDateTime getStartingDateTime() {
        int year = 2017;
        int month = 1;
        int dayOfMonth = 1;
        int hour = 1;
        int minute = 0;
        return LocalDateTime.of(year, month, dayOfMonth, hour, minute);
    }
}
