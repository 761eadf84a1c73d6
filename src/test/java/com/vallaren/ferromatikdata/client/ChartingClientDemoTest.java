/*
 * Starts the charting demo in a child JVM and reads what it prints. The child's main opens the
 * demo, samples the traces of the first chart after a wait, prints a marker line if the traces
 * pass its checks, and then closes the window. With any argument, the child first builds a client
 * with two charts mapped to given dimension ids and prints each chart's trace names before the
 * demo runs. The JUnit tests only start the child and search its output, so closing the window
 * ends the child's JVM and not the test runner.
 */
package com.vallaren.ferromatikdata.client;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.ITracePoint2D;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the demo in its own JVM, since closing its window ends the JVM.
 */
public class ChartingClientDemoTest {

    /**
     * Marker printed by the child on success; the tests look for it as a whole line.
     */
    private static final String TRACES_OK = "three traces move";

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // Two charts over dimensions 31, 25 and 29: chart 0 gets 25, and chart 1 gets 29 and
            // 31.
            ChartingClient chartingClient = new ChartingClient().builder()
                    .setChartsAmountAndDimensionIds(2, 31, 25, 29)
                    .mapChartToDimensionIds(0, 25)
                    .mapChartToDimensionIds(1, 29, 31)
                    .createChartingClient();
            chartingClient.setWidthHeight(1200, 400);
            chartingClient.run();
            List<Chart2D> charts = new ArrayList<>();
            // The first frame is taken as the client's window; charts are gathered depth-first, so
            // their order follows the component tree.
            findCharts(Frame.getFrames()[0], charts);
            List<Set<String>> chartsTraceNames = new ArrayList<>();
            // Names go in a TreeSet per chart, so each printed set is sorted whatever order the
            // traces come in.
            charts.forEach(chart -> chartsTraceNames.add(chart.getTraces().stream().map(ITrace2D::getName).collect(Collectors.toCollection(TreeSet::new))));
            System.out.println(chartsTraceNames);
            close(Frame.getFrames()[0]);
        }
        ChartingClientDemo.main(args);
        Frame frame = Frame.getFrames()[0];
        List<Chart2D> charts = new ArrayList<>();
        findCharts(frame, charts);
        Chart2D chart = charts.get(0);
        // Waits nine seconds so the traces gather several points before they are sampled.
        Thread.sleep(9000);

        Map<String, Set<Double>> traceToValues = new HashMap<>();
        for (ITrace2D trace : chart.getTraces()) {
            Set<Double> values = new HashSet<>();
            // The method reference turns trace.iterator into an Iterable for the for-each loop.
            for (ITracePoint2D point : (Iterable<ITracePoint2D>) trace::iterator) {
                values.add(point.getY());
            }
            traceToValues.put(trace.getName(), values);
        }
        System.out.println(frame.getTitle() + ": " + traceToValues);
        // The marker needs a chart with nonzero width, exactly three traces, dimension 25's values
        // all among 12.5, 25 and 37.5, and more than one distinct value in every trace.
        if (chart.getWidth() > 0 && traceToValues.size() == 3
                && new HashSet<>(Arrays.asList(12.5, 25.0, 37.5)).containsAll(traceToValues.get("Dimension id: 25"))
                && traceToValues.values().stream().allMatch(values -> values.size() > 1)) {
            System.out.println(TRACES_OK);
        }
        close(frame);
    }

    private static void close(Frame frame) throws InterruptedException {
        // The closing event is sent on the Swing event thread; the one-minute sleep outlasts the
        // parent's 40-second wait, so the child ends in time only if closing the window ends its
        // JVM.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        Thread.sleep(TimeUnit.MINUTES.toMillis(1));
    }

    private static void findCharts(Container container, List<Chart2D> charts) {
        // Recursion stops at a chart, so charts nested inside a chart aren't collected.
        for (Component component : container.getComponents()) {
            if (component instanceof Chart2D) {
                charts.add((Chart2D) component);
            } else if (component instanceof Container) {
                findCharts((Container) component, charts);
            }
        }
    }

    private List<String> runUntilClosed(String... args) throws Exception {
        // Runs this class's main in a new JVM, using the same java binary and class path, with
        // stderr merged into stdout.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"), getClass().getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();

        // After 40 seconds the child is killed, so a window that never closes fails the test
        // instead of hanging it.
        boolean ended = process.waitFor(40, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly();
        }
        assertTrue("the chart didn't end", ended);
        // Output is read only after the process ends; the joined output is the failure message, so
        // a failing run shows what the child printed.
        List<String> output = Arrays.asList(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        assertEquals(String.join("\n", output), 0, process.exitValue());
        return output;
    }

    @Test
    public void demoChartsThreeMovingTracesAndEndsWhenClosed() throws Exception {
        List<String> output = runUntilClosed();
        assertTrue(String.join("\n", output), output.contains(TRACES_OK));
        assertTrue(output.stream().anyMatch(line -> line.startsWith("WM Visualization: ")));
    }

    @Test
    public void builtClientChartsEachChartsOwnDimensions() throws Exception {
        List<String> output = runUntilClosed("mapped");
        // Expects chart 0 to show dimension 25 and chart 1 to show 29 and 31, in sorted order.
        assertTrue(String.join("\n", output), output.contains("[[Dimension id: 25], [Dimension id: 29, Dimension id: 31]]"));
    }
}
