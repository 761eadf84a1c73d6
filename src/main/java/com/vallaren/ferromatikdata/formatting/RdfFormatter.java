/*
 * Turns one data point into N-Triples, one fresh Jena model per point. The visitor sorts each
 * value by dimension type. The additional dimension sets the group's machine. The date is held
 * until the time arrives to build the timestamp. The cycle goes onto the group. Every other value
 * becomes an observation of property `_<machine>_<column>`. Values must arrive with the machine id
 * before any observation and the date before the time, since those steps read `machineId` and
 * `dateStr`. `getFormattedDataPoint` serialises the model, advances the group counter and starts a
 * new model.
 */
package com.vallaren.ferromatikdata.formatting;

import com.vallaren.ferromatikdata.dimensions.AdditionalDimension;
import com.vallaren.ferromatikdata.dimensions.ConstDimension;
import com.vallaren.ferromatikdata.dimensions.CycleDimension;
import com.vallaren.ferromatikdata.dimensions.DatasetDimension;
import com.vallaren.ferromatikdata.dimensions.DateDimension;
import com.vallaren.ferromatikdata.dimensions.Dimension;
import com.vallaren.ferromatikdata.dimensions.DimensionParametersVisitor;
import com.vallaren.ferromatikdata.dimensions.StatefulDimension;
import com.vallaren.ferromatikdata.dimensions.TextDimension;
import com.vallaren.ferromatikdata.dimensions.TimeDimension;
import com.vallaren.ferromatikdata.dimensions.TrendingPhaseDimension;

import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

/**
 * Formats a data point as N-Triples: an observation group with the machine, the timestamp and the cycle,
 * then an observation of each other value, whose observed property is the value's column in the CSV line.
 */
public class RdfFormatter implements OutputFormatter {

    private static final String NS = RdfFormattingUtils.DEBS_NAMESPACE;
    private static final Property OBSERVATION_RESULT_TIME = ResourceFactory.createProperty(NS, "observationResultTime");
    private static final Property OBSERVED_CYCLE = ResourceFactory.createProperty(NS, "observedCycle");
    private static final Property CONTAINS = ResourceFactory.createProperty(NS, "contains");
    private static final Property OBSERVED_PROPERTY = ResourceFactory.createProperty(NS, "observedProperty");
    private static final Property HAS_VALUE = ResourceFactory.createProperty(NS, "hasValue");
    private static final Property VALUE_LITERAL = ResourceFactory.createProperty(NS, "valueLiteral");

    /**
     * Replaced in every `init`, so each formatted data point holds only its own triples.
     */
    private Model model;
    private Resource observationGroup;
    /**
     * Advanced only in `getFormattedDataPoint`, so the group and timestamp of one data point share
     * one number.
     */
    private int observationGroupCount;
    /**
     * Never reset, so observation and value URIs stay unique across all data points, not just
     * within one.
     */
    private int observationCount;
    /**
     * Kept between points and overwritten by each additional-dimension value.
     */
    private String machineId;
    private String dateStr;

    public RdfFormatter(Charset charset) {
    }

    @Override
    public void init() {
        model = ModelFactory.createDefaultModel();
        observationGroup = model.createResource(NS + "ObservationGroup_" + observationGroupCount);
    }

    @Override
    public void addValue(Dimension dimension, String value) {
        dimension.accept(new DimensionParametersVisitor() {
            @Override
            public void visit(AdditionalDimension additionalDimension) {
                machineId = value;
                observationGroup.addProperty(RdfFormattingUtils.MACHINE, model.createResource(RdfFormattingUtils.toMachineUri(value)));
            }

            @Override
            public void visit(DateDimension dateDimension) {
                // Only stored here. The next time value combines it into the timestamp.
                dateStr = value;
            }

            @Override
            public void visit(TimeDimension timeDimension) {
                // Throws if no date has been seen yet, because `dateStr` is still null.
                Resource timestamp = model.createResource(NS + "Timestamp_" + observationGroupCount)
                        .addLiteral(VALUE_LITERAL, RdfFormattingUtils.toDateTimeLiteral(Formatters.createDateTime(dateStr, value)));
                observationGroup.addProperty(OBSERVATION_RESULT_TIME, timestamp);
            }

            @Override
            public void visit(CycleDimension cycleDimension) {
                observationGroup.addLiteral(OBSERVED_CYCLE, toDoubleLiteral(value));
            }

            @Override
            public void visit(TextDimension textDimension) {
                // Text stays a plain string literal, unlike the numeric dimensions below.
                addObservation(textDimension, model.createLiteral(value));
            }

            @Override
            public void visit(ConstDimension constDimension) {
                addObservation(constDimension, toDoubleLiteral(value));
            }

            @Override
            public void visit(StatefulDimension statefulDimension) {
                addObservation(statefulDimension, toDoubleLiteral(value));
            }

            @Override
            public void visit(TrendingPhaseDimension trendingPhaseDimension) {
                addObservation(trendingPhaseDimension, toDoubleLiteral(value));
            }
        });
    }

    private Literal toDoubleLiteral(String value) {
        // Keeps the value's original text as the lexical form of an xsd:double, without parsing
        // it.
        return model.createTypedLiteral(value, XSDDatatype.XSDdouble);
    }

    private void addObservation(DatasetDimension dimension, Literal value) {
        // The property id is the CSV column, one more than the dimension id. For example,
        // dimension 4 of machine 2 gives `_2_5`, matching the columns used by the anomaly
        // detector.
        String csvColumn = String.valueOf(dimension.getDimensionId() + 1);
        Resource observation = model.createResource(NS + "Observation_" + observationCount)
                .addProperty(OBSERVED_PROPERTY, model.createResource(RdfFormattingUtils.toObservedPropertyUri(csvColumn, machineId)))
                .addProperty(HAS_VALUE, model.createResource(NS + "Value_" + observationCount).addLiteral(VALUE_LITERAL, value));
        observationGroup.addProperty(CONTAINS, observation);
        observationCount++;
    }

    @Override
    public String getFormattedDataPoint() {
        StringWriter writer = new StringWriter();
        RDFDataMgr.write(writer, model, Lang.NTRIPLES);
        // The counter moves on before `init` so that the new group resource gets the next number.
        observationGroupCount++;
        init();
        // `trim` drops the trailing line break that the N-Triples writer adds, as the interface
        // requires.
        return writer.toString().trim();
    }
}
