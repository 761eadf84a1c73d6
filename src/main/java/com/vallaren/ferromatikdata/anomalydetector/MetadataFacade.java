package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.Utils;
import com.vallaren.ferromatikdata.core.Machines;

import java.nio.charset.StandardCharsets;

public final class MetadataFacade {

    private MetadataFacade() {
    }

    /**
     * Writes the metadata of the given machines as N-Triples; checks that Jena reads the file back when asked.
     */
    public static void writeMetadataToFile(String filePath, Machines machines, boolean check, double probabilityThreshold) throws Exception {
        MetadataProducer metadataProducer = new MetadataProducer(machines, probabilityThreshold);
        metadataProducer.run();

        MetadataFormatter formatter = new RdfMetadataFormatter();
        formatter.setMetadata(metadataProducer.getMetadata());
        formatter.run();
        formatter.generateToFile(filePath);

        if (check) {
            Utils.checkJenaParsesNtriples(filePath, StandardCharsets.UTF_8);
        }
    }
}
