/*
 * Plots a live stream of generated measurements in a Swing window, with one line trace per
 * selected dimension id. The nested Builder fills the charts, the sorted id array and the
 * id-to-trace map, and setWidthHeight sets the frame size. run then computes a dataset model from
 * a source CSV, starts a generator whose CSV output arrives through a reader, lays out the window
 * and schedules a task that reads one line per tick and adds each field as a point to its trace.
 * Builder, setWidthHeight and run must be called in that order, because run and the window layout
 * read the state the earlier calls set. shutdown stops the scheduler, closes the reader and
 * disposes the frame.
 */
package com.vallaren.ferromatikdata.client;

import com.vallaren.ferromatikdata.GeneratorTasks;
import com.vallaren.ferromatikdata.clustering.DebsClusteringFactory;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModel;
import com.vallaren.ferromatikdata.ferromatik.FerromatikDataSetModelCalculator;
import com.vallaren.ferromatikdata.ferromatik.FerromatikMetaData;
import com.vallaren.ferromatikdata.formatting.CsvFormatter;
import com.vallaren.ferromatikdata.formatting.OutputFormatter;
import com.vallaren.ferromatikdata.generator.FerromatikDataGenerator;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.traces.Trace2DLtd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartingClient {

    private static final Logger logger = LoggerFactory.getLogger(ChartingClient.class);

    private static final String SOURCE_FILE_PATH = "weidmuller_preview.csv";

    // region  properties
    // ****************************************************************************************************

    /**
     * Allowed dimension ids sorted ascending.
     */
    private Integer[] allowedDimensionIdsSortedAsc;

    /**
     * One chart per amount given to the builder; layoutWindow places them side by side with equal
     * widths.
     */
    private Chart2D[] charts;

    /**
     * Filled by the builder with one trace per mapped id; each parsed CSV field is added to the
     * trace found here under its id.
     */
    private Map<Integer, Trace2DLtd> dimensionIdToTrace;

    private ScheduledExecutorService scheduledExecutorService;

    private Dimension frameDimension;


    /**
     * Generator output shared with VisualizationTask, which wraps it in a BufferedReader; shutdown
     * closes it.
     */
    private Reader generatorInputReader;

    private FerromatikDataGenerator dataGenerator;

    private JFrame frame;

    // ****************************************************************************************************
    // endregion

    // region  public api
    // ****************************************************************************************************

    public Builder builder() {
        // Builder is an inner class bound to this client and writes straight into its fields, so
        // the client it finally returns is this same object.
        return new Builder();
    }

    public class Builder {

        /**
         * Must be called first, since the other builder methods index charts and
         * allowedDimensionIdsSortedAsc. The varargs array is kept and sorted in place, so ids 29,
         * 25, 31 become 25, 29, 31, and that order decides both trace colors and which CSV column
         * belongs to which id.
         */
        public Builder setChartsAmountAndDimensionIds(int chartsAmount, Integer... allowedDimensionIds) {
            charts = new Chart2D[chartsAmount];
            for (int i = 0; i < charts.length; i++) {
                charts[i] = new Chart2D();
            }
            allowedDimensionIdsSortedAsc = allowedDimensionIds;
            Arrays.sort(allowedDimensionIdsSortedAsc);
            dimensionIdToTrace = new HashMap<>(allowedDimensionIdsSortedAsc.length);
            return this;
        }

        /**
         * Adds a trace for each given id to chart chartId. The ids should be among the allowed ids
         * so that the binary search on the sorted array returns their index, which picks the color
         * as in createTraceFor. Finish the chain with createChartingClient.
         */
        public Builder mapChartToDimensionIds(int chartId, Integer... dimensionIds) {
            for (int i = 0; i < dimensionIds.length; i++) {
                Integer dimensionId = dimensionIds[i];
                Trace2DLtd trace=createTraceFor(dimensionId, Arrays.binarySearch(allowedDimensionIdsSortedAsc, dimensionId));
                charts[chartId].addTrace(trace);
                dimensionIdToTrace.put(dimensionId, trace);
            }
            return this;
        }

        /**
         * Traces at even positions in the sorted id array are red and the others keep the default
         * color; with ids 25, 29, 31 this makes 25 and 31 red and leaves 29 with the default
         * color.
         */
        private Trace2DLtd createTraceFor(int dimensionId, int positionInReader) {
            Trace2DLtd trace = new Trace2DLtd("Dimension id: " + dimensionId);
            if (positionInReader % 2 == 0) {
                trace.setColor(Color.RED);
            }
            return trace;
        }

        /**
         * Puts the trace of every allowed id on chart 0, so a chart amount of one is enough.
         */
        public ChartingClient allDimensionsSameChart() {
            for (int i = 0; i < allowedDimensionIdsSortedAsc.length; i++) {
                Integer dimensionId = allowedDimensionIdsSortedAsc[i];
                Trace2DLtd trace=createTraceFor(dimensionId, i);
                // Adds the trace to the chart
                charts[0].addTrace(trace);
                dimensionIdToTrace.put(dimensionId, trace);
            }
            return ChartingClient.this;
        }

        /**
         * Chart i gets the trace of the i-th sorted id, so the chart amount must be at least the
         * number of allowed ids.
         */
        public ChartingClient eachDimensionNewChart() {
            for (int i = 0; i < allowedDimensionIdsSortedAsc.length; i++) {
                Integer dimensionId = allowedDimensionIdsSortedAsc[i];
                Trace2DLtd trace=createTraceFor(dimensionId, i);
                // Adds the trace to the chart
                charts[i].addTrace(trace);
                dimensionIdToTrace.put(dimensionId, trace);
            }
            return ChartingClient.this;
        }

        public ChartingClient createChartingClient() {
            return ChartingClient.this;
        }
    }

    /**
     * Stops the scheduler first so that no tick reads from the reader after it is closed; if close
     * fails, the error is printed and the frame is still disposed.
     */
    public void shutdown() {
        shutdownThreadPool();
        try {
            generatorInputReader.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
        frame.dispose();
    }

    private void shutdownThreadPool() {
        logger.debug("ChartingClient: Shutting down threadpool...");
        // shutdown lets a tick that is already running finish but starts no new ones; the loop
        // then polls every 10 ms until the pool has terminated, logging interrupts and continuing
        // to wait.
        scheduledExecutorService.shutdown();
        while (!scheduledExecutorService.isTerminated()) {
            try {
                scheduledExecutorService.awaitTermination(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.debug("Interrupted", e);
            }
        }
        logger.debug("ChartingClient: threadpool is awaitTermination");
    }

    /**
     * Must be called before run, because layoutWindow sizes the frame and every chart from this
     * dimension.
     */
    public void setWidthHeight(int width, int height) {
        frameDimension = new Dimension(width, height);
    }

    /**
     * Need to be called after builder.
     */
    public void run() throws Exception {
        // The model is computed from SOURCE_FILE_PATH with Debs clustering and finishes before the
        // generator is built, since the generator task needs it.
        FerromatikDataSetModelCalculator.Config calcConfig = new FerromatikDataSetModelCalculator.Config();
        calcConfig.sourceFilePath = SOURCE_FILE_PATH;
        calcConfig.maxClustersAmount = 10;
        calcConfig.clusteringIterationsAmount = 170;
        calcConfig.clusteringPrecision = 0.0001;
        calcConfig.originalDimensionsAmount = FerromatikMetaData.DIMENSIONS_AMOUNT;
        calcConfig.nonDecimalDimensions = FerromatikMetaData.DATE_TIME_TEXT_DIMENSIONS;
        calcConfig.clusteringFactory = new DebsClusteringFactory();

        // Generated timestamps start now and advance 8 seconds per measurement. Only the sorted
        // allowed ids are passed, so VisualizationTask expects each line to carry their values in
        // that ascending order.
        FerromatikDataGenerator.Config generatorConfig = new FerromatikDataGenerator.Config();
        generatorConfig.startDateTime = LocalDateTime.now();
        generatorConfig.gapBetweenMeasurements = Duration.ofSeconds(8);
        generatorConfig.charset = Charset.forName("UTF-8");
        generatorConfig.allowedIds = allowedDimensionIdsSortedAsc;
        FerromatikDataSetModel ferromatikDataSetModel = new FerromatikDataSetModelCalculator(calcConfig).compute();
        generatorConfig.setGeneratorTask(GeneratorTasks.newOneMachineTask(-1, ferromatikDataSetModel));
        dataGenerator = new FerromatikDataGenerator(generatorConfig);
        OutputFormatter formatter = new CsvFormatter(Charset.forName("UTF-8"));
        formatter.init();
        generatorInputReader = dataGenerator.generateStream(formatter, 0, 50);
        visualizeDataFromReader();
    }

    // ****************************************************************************************************
    // endregion

    // region  non public methods
    // ****************************************************************************************************

    private void visualizeDataFromReader() throws IOException {
        // The window is built before scheduling so the charts exist before any point arrives; the
        // first tick runs 5 s later and then one every 50 ms.
        layoutWindow();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        long initialDelayMillis = 5000;
        long periodMillis = 50;
        scheduledExecutorService.scheduleAtFixedRate(new VisualizationTask(),
                initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    private void layoutWindow() {

        // Create a frame
        frame = new JFrame("WM Visualization");

        frame.setSize(frameDimension);

        // Set the framecloseoperation
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // On closing, this waits for the generator to finish and then runs shutdown. JFrame
        // notifies listeners before it applies EXIT_ON_CLOSE, so this cleanup runs before the JVM
        // exits.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dataGenerator.awaitTermination();
                ChartingClient.this.shutdown();
            }
        });

        // make the frame visible
        frame.setVisible(true);

        // Add the chart to the frame
        JPanel mainPanel = new JPanel(new FlowLayout());
        frame.getContentPane().add(mainPanel);
        // Each chart gets an equal share of the frame width at full height; a 1200 by 400 frame
        // gives one chart 1200 by 400, or three charts 400 by 400 each.
        for (int i = 0; i < getChartsAmounts(); i++) {
            double width = frameDimension.getWidth() / getChartsAmounts();
            charts[i].setPreferredSize(new Dimension((int) width, (int) frameDimension.getHeight()));
            mainPanel.add(charts[i]);
        }
        // The charts are added after setVisible, so the frame is validated again to lay them out.
        frame.invalidate();
        frame.validate();
    }

    /**
     * Runs on the single scheduler thread. startTime is taken at construction, so x values are
     * milliseconds since this task was created, not the generated timestamps.
     */
    private final class VisualizationTask implements Runnable {

        private final BufferedReader reader;
        private final long startTime;

        private VisualizationTask() {
            reader = new BufferedReader(generatorInputReader);
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {
                String line;
                // Each tick reads at most one line; when readLine returns null, that tick plots
                // nothing and the schedule continues.
                if ((line = reader.readLine()) != null) {
                    parseAndVisualize(line);
                }
            } catch (Exception e) {
                logger.debug("Exception:", e);
            }
        }

        private void parseAndVisualize(String line) {
            // Field i belongs to the i-th sorted allowed id; with ids 25, 29, 31 the line
            // "1.5,x,3" adds 1.5 to trace 25, 0 to trace 29 because x does not parse, and 3 to
            // trace 31.
            String[] split = line.split(",");
            for (int i = 0; i < split.length; i++) {
                double time = System.currentTimeMillis() - startTime;
                double value = 0;
                try {
                    value = Double.valueOf(split[i]);
                } catch (Throwable e1) {
                    logger.debug("Exception", e1);
                }
                int dimensionId = getDimensionIdBy(i);
                Trace2DLtd trace = dimensionIdToTrace.get(dimensionId);
                trace.addPoint(time, value);
            }
        }

        private int getDimensionIdBy(int positionInReader) {
            return allowedDimensionIdsSortedAsc[positionInReader];
        }
    }

    private int getChartsAmounts() {
        return charts.length;
    }

    private int getDimensionsAmount() {
        return allowedDimensionIdsSortedAsc.length;
    }

    // ****************************************************************************************************
    // endregion
}
