/*
 * Turns the metadata into N-Triples. For each machine and each of its stateful dimensions, `run`
 * links the machine to an observed-property resource carrying the dimension's clusters amount and
 * probability threshold. `setMetadata` must be called before `run`, and `generateToFile` writes
 * whatever the model holds at that moment. The URIs come from `RdfFormattingUtils`, so they match
 * those in the data and anomalies files.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.formatting.RdfFormattingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

/**
 * Formats the metadata as N-Triples: each machine's stateful properties,
 * with their clusters amount and probability threshold.
 */
public class RdfMetadataFormatter implements MetadataFormatter {
    private static final String NS = RdfFormattingUtils.DEBS_NAMESPACE;
    private static final Property HAS_PROPERTY = ResourceFactory.createProperty(NS, "hasProperty");
    private static final Property HAS_NUMBER_OF_CLUSTERS = ResourceFactory.createProperty(NS, "hasNumberOfClusters");
    private static final Property HAS_PROBABILITY_THRESHOLD = ResourceFactory.createProperty(NS, "hasProbabilityThreshold");

    /**
     * Accumulates across calls to `run`, so running twice adds the same triples again. Jena models
     * keep each triple once.
     */
    private final Model model = ModelFactory.createDefaultModel();
    private Metadata metadata;

    @Override
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public void run() {
        for (MachineMetadata machineMetadata : metadata.getMachineMetadatas()) {
            // The id is turned into a string because the URI helpers take strings.
            String machineId = String.valueOf(machineMetadata.getMachineId());
            for (StatefulDimensionMetadata dimensionMetadata : machineMetadata.getStatefulMetadata()) {
                // The dimension id is used as it stands in the property URI. For example, machine
                // 3 with dimension 5 gives the local name `_3_5`.
                String propertyId = String.valueOf(dimensionMetadata.getDimension().getDimensionId());
                // Creating the machine resource again with the same URI refers to the same node,
                // so all of a machine's `hasProperty` triples share one subject.
                model.createResource(RdfFormattingUtils.toMachineUri(machineId)).addProperty(HAS_PROPERTY,
                        model.createResource(RdfFormattingUtils.toObservedPropertyUri(propertyId, machineId))
                                .addLiteral(HAS_NUMBER_OF_CLUSTERS,
                                        model.createTypedLiteral(dimensionMetadata.getDimension().getClustersAmount()))
                                .addLiteral(HAS_PROBABILITY_THRESHOLD,
                                        model.createTypedLiteral(dimensionMetadata.getProbabilityThreshold())));
            }
        }
    }

    @Override
    public void generateToFile(String filePath) throws IOException {
        // Overwrites any existing file at the path.
        try (OutputStream outputStream = Files.newOutputStream(Paths.get(filePath))) {
            RDFDataMgr.write(outputStream, model, Lang.NTRIPLES);
        }
    }
}
