/*
 * Writes each generated data point to a Writer as text produced by one fixed OutputFormatter,
 * putting a line separator only between points so the output has no trailing newline.
 */
package com.vallaren.ferromatikdata.dataframe;

import com.vallaren.ferromatikdata.formatting.OutputFormatter;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPointToWriter implements DataGenerator.DataPointsListener {
    private static final Logger logger = LoggerFactory.getLogger(DataPointToWriter.class);

    private final Writer writer;
    private final OutputFormatter outputFormatter;
    private boolean isFirstLine = true;

    public DataPointToWriter(Writer writer, OutputFormatter outputFormatter) {
        this.writer = writer;
        this.outputFormatter = outputFormatter;
    }

    @Override
    public void onNewDataPoint(DataGenerator.DataPointSource dataPointSource) {
        // The flag flips before any write, so if the first write fails, later points still get a
        // separator. An IOException is logged and swallowed, so the generator keeps delivering
        // points.
        try {
            if (isFirstLine)
                isFirstLine = false;
            else
                writer.write(String.format("%n"));
            String dataPoint = dataPointSource.formatUsing(outputFormatter);
            writer.write(dataPoint);
        } catch (IOException e) {
            logger.error("Exception", e);
        }
    }



}
