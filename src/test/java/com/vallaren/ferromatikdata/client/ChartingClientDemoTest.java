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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the demo in its own JVM, since closing its window ends the JVM.
 */
public class ChartingClientDemoTest {

    private static final String TRACES_OK = "three traces move";

    public static void main(String[] args) throws Exception {
        ChartingClientDemo.main(args);
        Frame frame = Frame.getFrames()[0];
        Chart2D chart = findChart(frame);
        Thread.sleep(9000);

        Map<String, Set<Double>> traceToValues = new HashMap<>();
        for (ITrace2D trace : chart.getTraces()) {
            Set<Double> values = new HashSet<>();
            for (ITracePoint2D point : (Iterable<ITracePoint2D>) trace::iterator) {
                values.add(point.getY());
            }
            traceToValues.put(trace.getName(), values);
        }
        System.out.println(frame.getTitle() + ": " + traceToValues);
        if (traceToValues.size() == 3
                && new HashSet<>(Arrays.asList(12.5, 25.0, 37.5)).containsAll(traceToValues.get("Dimension id: 25"))
                && traceToValues.values().stream().allMatch(values -> values.size() > 1)) {
            System.out.println(TRACES_OK);
        }
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        Thread.sleep(TimeUnit.MINUTES.toMillis(1));
    }

    private static Chart2D findChart(Container container) {
        for (Component component : container.getComponents()) {
            Chart2D chart = component instanceof Chart2D ? (Chart2D) component
                    : component instanceof Container ? findChart((Container) component) : null;
            if (chart != null) {
                return chart;
            }
        }
        return null;
    }

    @Test
    public void demoChartsThreeMovingTracesAndEndsWhenClosed() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName())
                .redirectErrorStream(true)
                .start();

        boolean ended = process.waitFor(40, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly();
        }
        assertTrue("the demo didn't end", ended);
        List<String> output = Arrays.asList(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        assertEquals(String.join("\n", output), 0, process.exitValue());
        assertTrue(String.join("\n", output), output.contains(TRACES_OK));
        assertTrue(output.stream().anyMatch(line -> line.startsWith("WM Visualization: ")));
    }
}
