/*
 * Generates synthetic machine measurement records on a single-thread scheduler, one record per
 * tick, and hands each record to a listener that writes it to a file, a pipe or elsewhere. The
 * constructor builds one map per initial task entry, from dimension id to value generator, and
 * every generator draws from one seeded Random. On each tick GenerationTask picks the next machine
 * in round-robin order among those with points left, runs that machine's generators into a
 * LastDataPoint, and passes the listener a source that formats that point. For a growing task,
 * machines are appended while the run is in progress. A caller starts generation with
 * generateFile, generateStream or generateToListener, then calls awaitTermination, which waits for
 * a finite run to end and closes the file.
 */
package com.vallaren.ferromatikdata.generator;

import com.vallaren.ferromatikdata.ClusteredDimensionsModel;
import com.vallaren.ferromatikdata.core.GeneratorTask;
import com.vallaren.ferromatikdata.core.GeneratorTaskEntry;
import com.vallaren.ferromatikdata.core.GrowingGenerationTask;
import com.vallaren.ferromatikdata.core.MachineModel;
import com.vallaren.ferromatikdata.dataframe.DataGenerator;
import com.vallaren.ferromatikdata.dataframe.DataPointToWriter;
import com.vallaren.ferromatikdata.dimensions.AdditionalDimension;
import com.vallaren.ferromatikdata.dimensions.ConstDimension;
import com.vallaren.ferromatikdata.dimensions.CycleDimension;
import com.vallaren.ferromatikdata.dimensions.DateDimension;
import com.vallaren.ferromatikdata.dimensions.Dimension;
import com.vallaren.ferromatikdata.dimensions.DimensionParametersVisitor;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.dimensions.TextDimension;
import com.vallaren.ferromatikdata.dimensions.TimeDimension;
import com.vallaren.ferromatikdata.dimensions.TrendingPhaseDimension;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;
import com.vallaren.ferromatikdata.formatting.Formatters;
import com.vallaren.ferromatikdata.formatting.OutputFormatter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FerromatikDataGenerator {

    private static final Logger logger = LoggerFactory.getLogger(FerromatikDataGenerator.class);
    /**
     * Key for the machine id generator; being below zero it sorts first in each TreeMap, so the
     * machine id leads every data point, and checkIdSortedAsc skips it.
     */
    private static final int MACHINE_ID_DIMENSION = -1;
    /**
     * Pipe buffer capacity; once this many chars are unread, the generating thread blocks in write
     * until the reader drains them.
     */
    private static final int PIPE_SIZE_IN_CHARS = 1024;
    /**
     * Slice length for the polling loop in awaitTermination.
     */
    private static final long TERMINATION_TIMEOUT_MILLIS = 10;

    private final Config config;
    private final DataGenerator.DataPointSource dataPointSource;
    /**
     * Set copy of Config.allowedIds for the per-dimension filter; null when no ids were given.
     */
    private final Set<Integer> allowedIds;
    private final List<MachineGenerators> generators = new ArrayList<>();
    private final LocalDateTime startDateTime;
    private ScheduledExecutorService scheduledExecutorService;
    private Random random;
    private CountDownLatch startExecutionBarrier;
    /**
     * Scratch slot that the visitor in createGeneratorFor writes and that method reads right after
     * accept returns.
     */
    private DimensionGenerator dimensionGenerator;
    /**
     * Replaced on every tick; getLatestDataPoint formats it when the listener asks for the point.
     */
    private LastDataPoint lastDataPoint;
    /**
     * Used only by generateStream's listener to put a line separator before every record except
     * the first.
     */
    private boolean isFirstLine = true;
    private final PipedWriter pipedWriter;
    private BufferedWriter fileWriter;

    /**
     * Points to produce before stopping; starts as the sum over the initial entries, grows as
     * machines are added, and a value below zero makes the run endless.
     */
    private int dataPointsTotal;
    /**
     * Points produced so far, compared against dataPointsTotal on each tick.
     */
    private int measurementsCounter = 0;

    /**
     * Config.generatorTask must be set beforehand, because init reads its initial entries. All
     * generators share one Random seeded from config, so output depends on the seed and on the
     * order in which generators are created and called. Any exception while building generators is
     * rethrown as IllegalStateException.
     */
    public FerromatikDataGenerator(Config config) {

        this.config = config;

        startDateTime = config.startDateTime;

        if (config.allowedIds != null) {
            this.allowedIds = new HashSet<>(config.allowedIds.length);
            this.allowedIds.addAll(Arrays.asList(config.allowedIds));
        } else {
            this.allowedIds = null;
        }

        // Listeners receive this method reference, so a point is formatted only when a listener
        // asks for it.
        dataPointSource = this::getLatestDataPoint;

        try {
            random = new Random(config.seed);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            init();
        } catch (Exception e) {
            throw new IllegalStateException("Can't create the generators", e);
        }

        pipedWriter = new PipedWriter();
    }

    private void init() {
        createGenerators();
        dataPointsTotal = computeAllMachinesDataPointCount();
    }

    private void createGenerators() {
        // One MachineGenerators per initial entry, in entry order, which is also the round-robin
        // order.
        for (GeneratorTaskEntry entry : config.getGeneratorTask().getInitialEntries()) {
            MachineGenerators g = newMachineGeneratorsFor(entry);
            generators.add(g);
        }
    }

    private MachineGenerators newMachineGeneratorsFor(GeneratorTaskEntry task) {
        MachineGenerators g = new MachineGenerators();
        g.setDimensionIdToGenerator(createDimensionGenerators(task.getMachineModel()));
        g.setGeneratorTaskEntry(task);
        return g;
    }

    /**
     * Requires the keys other than MACHINE_ID_DIMENSION to be exactly 0, 1, 2, … with no gaps.
     * Keys {-1, 0, 1, 2} pass; keys {-1, 0, 2} throw at key 2, because index is then 1. TreeMap
     * iteration is ascending, so only a gap, a missing 0 or another negative key can fail.
     */
    private static void checkIdSortedAsc(TreeMap<Integer, DimensionGenerator> dimensionIdToGenerator) {
        int index = 0;
        for (Map.Entry<Integer, DimensionGenerator> entry : dimensionIdToGenerator.entrySet()) {
            if (entry.getKey() == MACHINE_ID_DIMENSION) continue;
            if (index != entry.getKey()) throw new IllegalStateException();
            index++;
        }
    }

    /**
     * Clustered dimensions get their cluster model, which the stateful generator needs;
     * non-clustered ones get null. A later put with an equal dimension id replaces the earlier
     * generator.
     */
    private TreeMap<Integer, DimensionGenerator> createDimensionGenerators(MachineModel machineModel) {
        FerromatikDataSetModel dataSetModel = machineModel.getModel();
        TreeMap<Integer, DimensionGenerator> retVal = new TreeMap<>();

        for (ClusteredDimensionsModel dataModel : dataSetModel.getClusteredDimensionsDataModels()) {
            dataModel.getDimensionsCollection().getDatasetDimensions().forEach(
                    d -> {
                        retVal.put(d.getDimensionId(), createGeneratorFor(d, dataModel, random));
                    });
        }

        dataSetModel.getNonClusteredDimensionParams().getDatasetDimensions().forEach(
                d -> {
                    retVal.put(d.getDimensionId(), createGeneratorFor(d, null, random));
                });

        MachineIdDimensionGenerator machineGen = new MachineIdDimensionGenerator(new AdditionalDimension(), random, machineModel.getMachineId());
        retVal.put(MACHINE_ID_DIMENSION, machineGen);

        checkIdSortedAsc(retVal);

        return retVal;
    }

    /**
     * Dispatches on the dimension's concrete type through the visitor, which stores its choice in
     * the dimensionGenerator field; the method returns that field once accept returns.
     */
    private DimensionGenerator createGeneratorFor(Dimension dimension,
                                                  ClusteredDimensionsModel clusteredDimensionsModel,
                                                  Random random) {
        dimension.accept(new DimensionParametersVisitor() {
            @Override
            public void visit(ConstDimension constDimension) {
                dimensionGenerator = new ConstDimensionGenerator(constDimension, random);
            }

            @Override
            public void visit(DateDimension dateDimension) {
                // Date and time dimensions share the start moment and the gap between
                // measurements, and differ only in formatter.
                dimensionGenerator = new DateTimeDimensionGenerator(
                        dateDimension,
                        Formatters.DATE_FORMATTER,
                        startDateTime,
                        config.gapBetweenMeasurements,
                        random);
            }

            @Override
            public void visit(TimeDimension timeDimension) {
                dimensionGenerator = new DateTimeDimensionGenerator(
                        timeDimension,
                        Formatters.TIME_FORMATTER,
                        startDateTime,
                        config.gapBetweenMeasurements,
                        random);
            }

            @Override
            public void visit(TextDimension textDimension) {
                dimensionGenerator = new TextDimensionGenerator(textDimension, random);
            }

            @Override
            public void visit(StatefulDimension statefulDimension) {
                dimensionGenerator = new StatefulDimensionGenerator(statefulDimension, clusteredDimensionsModel, random);
            }

            @Override
            public void visit(TrendingPhaseDimension trendingPhaseDimension) {
                dimensionGenerator = new TrendingPhaseDimensionGenerator(trendingPhaseDimension, random);
            }

            @Override
            public void visit(CycleDimension cycleDimension) {
                dimensionGenerator = new CycleDimensionGenerator(cycleDimension, random);
            }

            @Override
            public void visit(AdditionalDimension additionalDimension) {
                dimensionGenerator = new MachineIdDimensionGenerator(additionalDimension, random, 59);
            }
        });
        return dimensionGenerator;
    }


    /**
     * Files.newBufferedWriter creates or truncates the file. Ticks start at once and repeat every
     * nanosecond on the executor thread, so this returns before anything is written; the file is
     * closed only by awaitTermination, which must therefore be called.
     */
    public void generateFile(OutputFormatter formatter, String filePathStr) throws Exception {
        fileWriter = Files.newBufferedWriter(Paths.get(filePathStr), config.charset);
        DataPointToWriter listener = new DataPointToWriter(fileWriter, formatter);
        generateToListener(listener, 0L, 1L);
    }

    /**
     * The returned reader must be drained on another thread, since a full 1024-char pipe blocks
     * the generating thread. In a finite run the writer is closed after the last point, which ends
     * the reader's stream. Write failures are logged and generation continues.
     */
    public Reader generateStream(OutputFormatter formatter, long initialDelayMillis, long generationDelayMillis) throws IOException {
        PipedReader pipedReader = new PipedReader(pipedWriter, PIPE_SIZE_IN_CHARS);

        DataGenerator.DataPointsListener listener = source -> {
            try {
                if (isFirstLine) {
                    isFirstLine = false;
                } else {
                    // %n is the platform line separator.
                    pipedWriter.write(String.format("%n"));
                }
                pipedWriter.write(source.formatUsing(formatter));
            } catch (IOException e) {
                logger.error("Exception", e);
            }
        };

        generateToListener(listener, initialDelayMillis, TimeUnit.MILLISECONDS.toNanos(generationDelayMillis));

        return pipedReader;
    }

    /**
     * Schedules GenerationTask at a fixed rate; the initial delay is given in millis and the
     * period in nanos. It also creates the latch that awaitTermination waits on, so it must run
     * before awaitTermination.
     */
    public void generateToListener(DataGenerator.DataPointsListener dataPointsListener, long initialDelayMillis, long generationDelayNanos) {
        startExecutionBarrier = new CountDownLatch(1);
        scheduledExecutorService.scheduleAtFixedRate(new GenerationTask(dataPointsListener),
                TimeUnit.MILLISECONDS.toNanos(initialDelayMillis), generationDelayNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Counts only the initial entries; GenerationTask adds the counts of machines added later.
     */
    private int computeAllMachinesDataPointCount() {
        int sum = 0;
        for (MachineGenerators generator : generators) {
            sum += generator.generatorTaskEntry.getDataPointCount();
        }
        return sum;
    }

    /**
     * In a finite run, blocks until GenerationTask counts the latch down on the tick after the
     * last point; an endless run skips that wait. shutdown then cancels further periodic runs, and
     * the loop polls until any in-flight tick finishes, so the file writer is closed only after
     * the last write.
     */
    public void awaitTermination() {
        try {
            System.out.println("DataGenerator: Finishing executor service...");
            if (dataPointsTotal >= 0) {
                startExecutionBarrier.await();
            }
            scheduledExecutorService.shutdown();
            while (!scheduledExecutorService.isTerminated()) {
                scheduledExecutorService.awaitTermination(TERMINATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            }
            closeFileWriterIfNeeded();
            System.out.println("DataGenerator: Executor service stopped.");
        } catch (InterruptedException e) {
            System.out.println("DataGenerator: Executor service interrupted while stopping.");
        }
    }

    private String getLatestDataPoint(OutputFormatter formatter) {
        return lastDataPoint.formatWith(formatter);
    }

    /**
     * Builds a fresh point from the next machine's generators in ascending dimension id, keeping
     * only allowed ids, then lowers that machine's countdown. Once every countdown is used up, no
     * generator runs and the point stays empty.
     */
    private void generateNextDataInstanceForDimensionIds() {
        lastDataPoint = new LastDataPoint();
        boolean acceptAllDimensions = allowedIds == null || allowedIds.isEmpty();
        MachineGenerators next = getNextMachineGenerators();

        if (next != null) {
            next.getDimensionIdToGenerator().entrySet().stream()
                    .filter(entry -> acceptAllDimensions || allowedIds.contains(entry.getKey()))
                    .forEach(entry -> {
                        DimensionGenerator generator = entry.getValue();
                        String value = generator.generateNextValue();
                        lastDataPoint.addDimension(entry.getKey(), generator.getDimension(), value);
                    });

            next.countDown();
        }
    }

    /**
     * Round-robin cursor into generators; decideNext keeps it in range.
     */
    private int nextMachineGenerator = 0;

    /**
     * Skips machines whose countdown is zero and leaves the cursor on the machine after the one
     * returned. allDone guarantees that some machine has a nonzero countdown, so the loop ends.
     * Example: countdowns [2, 0, 1] with the cursor at 1 skip index 1, return index 2 and leave
     * the cursor at 0.
     */
    private MachineGenerators getNextMachineGenerators() {

        if (allDone()) return null;

        while (true) {
            MachineGenerators gen = generators.get(nextMachineGenerator);
            if (gen.getDataPointsCountdown() != 0) {
                nextMachineGenerator = decideNext();
                return gen;
            }
            nextMachineGenerator = decideNext();
        }
    }

    /**
     * Wraps past the end; with 3 machines, cursor 2 becomes 0.
     */
    private int decideNext() {
        nextMachineGenerator++;

        if (nextMachineGenerator >= generators.size()) {
            nextMachineGenerator = 0;
        }

        return nextMachineGenerator;
    }

    private boolean allDone() {
        return !generators.stream().anyMatch(mg -> mg.getDataPointsCountdown() != 0);
    }

    /**
     * Holds one record's values keyed by dimension id in a TreeMap, so they reach the formatter in
     * ascending id order with the machine id first.
     */
    private static class LastDataPoint {
        private final Map<Integer, Pair> dimensionToValue = new TreeMap<>();

        private void addDimension(Integer dimensionId, Dimension dimension, String value) {
            dimensionToValue.put(dimensionId, new Pair(dimension, value));
        }

        /**
         * Feeds each value with its dimension into the formatter, then returns the formatter's
         * assembled record.
         */
        private String formatWith(OutputFormatter formatter) {
            dimensionToValue.entrySet().forEach(entry -> {
                Pair pair = entry.getValue();
                formatter.addValue(pair.dimension, pair.value);
            });
            return formatter.getFormattedDataPoint();
        }

        private static class Pair {
            Dimension dimension;
            String value;

            private Pair(Dimension dimension, String value) {
                this.dimension = dimension;
                this.value = value;
            }
        }
    }

    /**
     * Runs once per tick on the executor's single thread, so after construction the counters, the
     * cursor and the generator list change only on that thread.
     */
    private class GenerationTask implements Runnable {

        private DataGenerator.DataPointsListener resultListener;
        private boolean isFinished = false;
        /**
         * Points since the last machine addition; counted only in finite runs.
         */
        private int dataPointsSinceLastMachineAddition;

        public GenerationTask(DataGenerator.DataPointsListener resultListener) {
            this.resultListener = resultListener;
        }

        /**
         * Once measurementsCounter reaches dataPointsTotal, the task marks itself finished, closes
         * the pipe and releases awaitTermination, and later ticks return at once. Otherwise it
         * counts the point, may add a machine, builds the point and notifies the listener.
         * Example: with a total of 3, ticks 1 to 3 produce points and tick 4 finishes.
         */
        @Override
        public void run() {
            if (isFinished) {
                return;
            }

            // A negative total skips all counting, so the run never finishes and the latch is
            // never counted down.
            boolean generateInfinitely = FerromatikDataGenerator.this.dataPointsTotal < 0;
            if (!generateInfinitely) {
                if (FerromatikDataGenerator.this.measurementsCounter >= FerromatikDataGenerator.this.dataPointsTotal) {
                    isFinished = true;
                    closePipedWriterIfNeeded();
                } else {
                    FerromatikDataGenerator.this.measurementsCounter++;
                    dataPointsSinceLastMachineAddition++;
                }
            }

            if (!isFinished) {
                // The added machine's count joins dataPointsTotal before this tick's point is
                // produced.
                addNewMachineFromCurrentMomentIfNeeded();
                generateNextDataInstanceForDimensionIds();
                resultListener.onNewDataPoint(dataPointSource);
            } else {
                startExecutionBarrier.countDown();
            }
        }

        /**
         * For a growing task, once dataPointsPerTask points have passed since the last addition,
         * appends a machine for the next additional entry and extends the total by its count.
         * Example: with 100 points per task, the tick that brings the counter to 100 adds a
         * machine and resets the counter. If no entry remains, the counter is not reset, so the
         * next entry is requested on every later tick.
         */
        private void addNewMachineFromCurrentMomentIfNeeded() {
            GeneratorTask generatorTask = config.getGeneratorTask();
            if (generatorTask instanceof GrowingGenerationTask) {
                GrowingGenerationTask ggt = (GrowingGenerationTask) generatorTask;
                if (dataPointsSinceLastMachineAddition >= ggt.getDataPointsPerTask()) {
                    GeneratorTaskEntry nextTask = generatorTask.getNextAdditionalEntry();
                    if (nextTask != null) {
                        FerromatikDataGenerator.this.dataPointsTotal = FerromatikDataGenerator.this.dataPointsTotal + nextTask.getDataPointCount();
                        FerromatikDataGenerator.this.generators.add(newMachineGeneratorsFor(nextTask));
                        dataPointsSinceLastMachineAddition = 0;
                    }
                }
            }
        }
    }

    private void closePipedWriterIfNeeded() {
        if (pipedWriter != null) {
            try {
                pipedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null when no file was opened, as with generateStream; close failures are printed rather than
     * thrown, so awaitTermination still completes.
     */
    private void closeFileWriterIfNeeded() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read by the constructor and by the generator factories; generatorTask must be set before the
     * generator is constructed.
     */
    public static class Config {
        public LocalDateTime startDateTime;
        public Duration gapBetweenMeasurements;
        public Charset charset = Charset.forName("UTF-8");
        public long seed;
        /**
         * Null or empty means every dimension; otherwise the machine id appears only if
         * MACHINE_ID_DIMENSION (-1) is listed.
         */
        public Integer[] allowedIds;
        private GeneratorTask generatorTask;

        public void setGeneratorTask(GeneratorTask generatorTask) {
            this.generatorTask = generatorTask;
        }

        private GeneratorTask getGeneratorTask() {
            return generatorTask;
        }
    }

    /**
     * Per-machine state: generators keyed by dimension id and a countdown of points left, which
     * setGeneratorTaskEntry starts at the entry's data point count and countDown lowers once per
     * produced point.
     */
    private static class MachineGenerators {
        private TreeMap<Integer, DimensionGenerator> dimensionIdToGenerator;
        private GeneratorTaskEntry generatorTaskEntry;
        private int dataPointsCountdown;

        private TreeMap<Integer, DimensionGenerator> getDimensionIdToGenerator() {
            return dimensionIdToGenerator;
        }

        private void setDimensionIdToGenerator(TreeMap<Integer, DimensionGenerator> dimensionIdToGenerator) {
            this.dimensionIdToGenerator = dimensionIdToGenerator;
        }

        private GeneratorTaskEntry getGeneratorTaskEntry() {
            return generatorTaskEntry;
        }

        private void setGeneratorTaskEntry(GeneratorTaskEntry generatorTaskEntry) {
            this.generatorTaskEntry = generatorTaskEntry;
            this.dataPointsCountdown = generatorTaskEntry.getDataPointCount();
        }

        private void countDown() {
            dataPointsCountdown--;
        }

        private int getDataPointsCountdown() {
            return this.dataPointsCountdown;
        }
    }
}
