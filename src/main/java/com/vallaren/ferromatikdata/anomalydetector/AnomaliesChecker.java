/*
 * Checks anomalies found earlier against an N-Triples dump. For each expected anomaly, it rebuilds
 * that machine's observed values for one property from the graph and reruns
 * PlainAnomalyDetector.detectAnomalies on them. It throws IllegalStateException unless some
 * detected anomaly has the same data point index and exactly the same probability. Metadata for
 * all machines is computed once in the constructor. Each check then narrows it to the one machine
 * and dimension, renumbered to 0 to match the single-value rows of the rebuilt data frame. The
 * graph stays empty until run reads the reader.
 */
package com.vallaren.ferromatikdata.anomalydetector;

import com.vallaren.ferromatikdata.clustering.ClusteringFactory;
import com.vallaren.ferromatikdata.core.Machines;
import com.vallaren.ferromatikdata.dataframe.DataFrame;
import com.vallaren.ferromatikdata.dataframe.DataFrameIterator;
import com.vallaren.ferromatikdata.dataframe.DataFrames;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.formatting.RdfFormattingUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnomaliesChecker {
    private static final Logger logger = LoggerFactory.getLogger(AnomaliesChecker.class);
    /**
     * The group captures the digits after "Observation_". Because find is used, text after the
     * digits is allowed. For example, ".../Observation_12" yields "12".
     */
    private final static Pattern OBSERVATION_SUBJECT_PATTERN = Pattern.compile(".+Observation_([0-9]+)");

    private final Reader reader;
    private final Collection<WithinMachineAnomaly> anomaliesToCheck;
    private final Model model;
    private final Metadata metadata;
    private final int maxClusteringIterations;
    private final double clusteringPrecision;
    private final ClusteringFactory clusteringFactory;
    private final int windowSize;
    private final int transitionsAmount;
    private final double probabilityThreshold;
    private final Machines machines;

    private AnomaliesChecker(Builder builder) {
        reader = builder.reader;
        anomaliesToCheck = builder.anomaliesToCheck;
        // This is an empty in-memory graph, filled only by run.
        model = ModelFactory.createDefaultModel();
        probabilityThreshold = builder.probabilityThreshold;
        machines = builder.machines;
        maxClusteringIterations = builder.maxClusteringIterations;
        clusteringPrecision = builder.clusteringPrecision;
        clusteringFactory = builder.clusteringFactory;
        windowSize = builder.windowSize;
        transitionsAmount = builder.transitionsAmount;

        // Building therefore needs machines and probabilityThreshold already set on the builder.
        metadata = createMetadata();
    }

    private Metadata createMetadata() {
        MetadataProducer metadataProvider = new MetadataProducer(machines, probabilityThreshold);
        metadataProvider.run();
        return metadataProvider.getMetadata();
    }

    public void run() throws Exception {
        // The whole reader is loaded, with an empty base URI, before any anomaly is checked.
        RDFDataMgr.read(model, reader, "", Lang.NTRIPLES);


        int i = 0;
        // The loop stops at the first anomaly with no match, because checkAnomalyMatch throws.
        for(WithinMachineAnomaly csvAnomaly : anomaliesToCheck) {
            Collection<PlainAnomaly> rdfAnomalies = detectAnomaliesInRdfFor(csvAnomaly);
            checkAnomalyMatch(rdfAnomalies, csvAnomaly);
            logger.debug("Checked {} anomalies", ++i);
        }
    }

    private Collection<PlainAnomaly> detectAnomaliesInRdfFor(WithinMachineAnomaly foundAnomaly) throws Exception {
        DataFrame df = extractDimensionDataFrameFor(foundAnomaly);

        DataFrameIterator iter = new DataFrameIterator(df, windowSize);
        Collection<PlainAnomaly> result = new ArrayList<>();

        // Both ids are stored as strings. A non-numeric id throws NumberFormatException here.
        int machineId = Integer.valueOf(foundAnomaly.getMachineId());
        int dimensionId = Integer.valueOf(foundAnomaly.getObservedPropertyId());

        PlainAnomalyDetector.detectAnomalies(
                iter,
                transitionsAmount,
                createMetadataFor(machineId, dimensionId),
                maxClusteringIterations,
                clusteringPrecision,
                clusteringFactory,
                (anomaly, doubleDataFrame) -> result.add(anomaly)
        );

        return result;
    }

    private Metadata createMetadataFor(int machineId, int dimensionId) {
        // get throws NoSuchElementException if no metadata exists for this machine id or this
        // dimension id.
        StatefulDimensionMetadata originalDimMeta = metadata.getMachineMetadatas()
                .stream().filter(m -> m.getMachineId() == machineId).findFirst().get()
                .getStatefulMetadata().stream().filter(m -> m.getDimension().getDimensionId() == dimensionId).findFirst().get();


        // The rebuilt data frame holds this dimension alone, so it is given id 0.
        StatefulDimension replacedDim = replaceDimensionId(originalDimMeta.getDimension(), 0);


        // Only the probability threshold and the renumbered dimension are carried over.
        StatefulDimensionMetadata newDimMeta = new StatefulDimensionMetadata();
        newDimMeta.setProbabilityThreshold(originalDimMeta.getProbabilityThreshold());
        newDimMeta.setDimension(replacedDim);

        MachineMetadata mm = new MachineMetadata();
        mm.addStatefulDimensionMetadata(newDimMeta);

        DimensionsCollection dc = new DimensionsCollection();
        dc.add(replacedDim);
        mm.setAllDimensions(dc);

        mm.setMachineId(machineId);

        Metadata m = new Metadata();
        m.addMachineMetadata(mm);
        return m;
    }

    /**
     * A copy under a new id, keeping the clusters amount, distinct values amount and flatness of
     * the source.
     */
    private StatefulDimension replaceDimensionId(StatefulDimension source, int newId) {
        StatefulDimension result = new StatefulDimension(newId);
        result.setClustersAmount(source.getClustersAmount());
        result.setDisctinctValuesAmount(source.getDisctinctValuesAmount());
        result.setFlatness(source.getFlatness());
        return result;
    }

    private DataFrame extractDimensionDataFrameFor(WithinMachineAnomaly anomaly) throws Exception {
        // Every statement whose object is this machine's observed-property resource marks one
        // observation of that property.
        String object = RdfFormattingUtils.toObservedPropertyUri(anomaly.getObservedPropertyId(), anomaly.getMachineId());
        StmtIterator observations = model.listStatements(null, null, model.getResource(object));

        List<Integer> vid = extractValuesIdFor(observations);

        // The graph returns statements in no defined order, so a numeric sort restores observation
        // order.
        Collections.sort(vid);

        // Each observation number N is looked up through the subject Value_N.
        List<String> values = extractValuesFor(vid);

        // All values are parsed as doubles, so the set of non-double dimensions is empty.
        return DataFrames.loadFromListOfStrings(values, Collections.EMPTY_SET);
    }

    private List<Integer> extractValuesIdFor(StmtIterator observations){
        List<Integer> values = new ArrayList<>();
        while (observations.hasNext()){
            Statement s = observations.nextStatement();
            String uri = s.getSubject().getURI();
            Matcher matcher = OBSERVATION_SUBJECT_PATTERN.matcher(uri);
            // A subject without an observation number aborts the whole check.
            if(!matcher.find()) {
                throw new IllegalStateException(String.format("Unable to find observation number in %s %n", uri));
            }

            String valueStr = matcher.group(1);

            values.add(Integer.valueOf(valueStr));
        }
        return values;
    }

    private List<String> extractValuesFor(Collection<Integer> valueIds){
        List<String> result = new ArrayList<>();
        for(int vid : valueIds){
            String subjectUri = RdfFormattingUtils.DEBS_NAMESPACE + "Value_" + vid;
            StmtIterator valueStatements = model.listStatements(model.getResource(subjectUri), null, (RDFNode)null);
            // Only the first statement of the value subject is read. Its literal goes through
            // double and back to a string, so the detector sees the same text form for equal
            // numbers.
            if(valueStatements.hasNext()) {
                double d = valueStatements.nextStatement().getObject().asLiteral().getDouble();
                result.add(String.valueOf(d));
            } else {
                throw new IllegalStateException(String.format("No value statement for with subject: %s", subjectUri));
            }
        }
        return result;
    }

    private void checkAnomalyMatch(Collection<PlainAnomaly> anomalies, WithinMachineAnomaly target) {
        // One matching detected anomaly is enough. Extra detected anomalies are ignored.
        for(PlainAnomaly a : anomalies) {
            if(isSameAnomalies(a, target)) {
                return;
            }
        }
        throw new IllegalStateException("Can't find rdf anomaly corresponding to " + target);
    }

    private boolean isSameAnomalies(PlainAnomaly a1, WithinMachineAnomaly a2) {
        return
                a1.getDataPointIndex() == a2.getAnomaly().getDataPointIndex() &&
                Double.compare(a1.getProbability(), a2.getAnomaly().getProbability()) == 0;
    }

    /**
     * Fields that are never set keep Java defaults. build runs the metadata computation straight
     * away.
     */
    public static class Builder {
        private Reader reader;
        private Collection<WithinMachineAnomaly> anomaliesToCheck;
        private int windowSize;
        private int transitionsAmount;
        private Machines machines;
        private int maxClusteringIterations;
        private double clusteringPrecision;
        private ClusteringFactory clusteringFactory;
        private double probabilityThreshold;


        public Builder probabilityThreshold(double probabilityThreshold) {
            this.probabilityThreshold = probabilityThreshold;
            return this;
        }

        public Builder clusteringFactory(ClusteringFactory clusteringFactory) {
            this.clusteringFactory = clusteringFactory;
            return this;
        }

        public Builder clusteringPrecision(double clusteringPrecision) {
            this.clusteringPrecision = clusteringPrecision;
            return this;
        }

        public Builder maxClusteringIterations(int maxClusteringIterations) {
            this.maxClusteringIterations = maxClusteringIterations;
            return this;
        }

        public Builder machines(Machines machines) {
            this.machines = machines;
            return this;
        }

        public Builder transitionsAmount(int transitionsAmount) {
            this.transitionsAmount = transitionsAmount;
            return this;
        }

        public Builder windowSize(int windowSize) {
            this.windowSize = windowSize;
            return this;
        }

        public Builder reader(Reader reader) {
            this.reader = reader;
            return this;
        }

        public Builder anomaliesToCheck(Collection<WithinMachineAnomaly> anomaliesToCheck) {
            this.anomaliesToCheck = anomaliesToCheck;
            return this;
        }

        public AnomaliesChecker build() {return new AnomaliesChecker(this);}
    }

}
