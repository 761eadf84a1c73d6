/*
 * Contract for components that are handed a Metadata object and then run or write their output
 * into a results directory.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import java.io.IOException;

public interface MetadataFormatter {
    void setMetadata(Metadata metadata);

    void run() throws IOException;

    void generateToFile(String resultsDir) throws IOException;
}
