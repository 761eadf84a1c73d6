/*
 * URI and literal builders used by the data, anomalies and metadata writers, so that the machines
 * and observed properties they name line up across all three files.
 */
package com.vallaren.ferromatikdata.formatting;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * The URIs and literals that the data, anomalies and metadata files share.
 */
public final class RdfFormattingUtils {

    public static final String DEBS_NAMESPACE = "http://project-hobbit.eu/resources/debs2017#";
    public static final Property MACHINE = ResourceFactory.createProperty(DEBS_NAMESPACE, "machine");

    private RdfFormattingUtils() {
    }

    public static String toMachineUri(String machineId) {
        // For example, machine "3" gives `...debs2017#Machine_3`.
        return DEBS_NAMESPACE + "Machine_" + machineId;
    }

    public static String toObservedPropertyUri(String observedPropertyId, String machineId) {
        // For example, property "5" of machine "3" gives `...debs2017#_3_5`, with the machine id
        // first even though it is the second argument.
        return DEBS_NAMESPACE + "_" + machineId + "_" + observedPropertyId;
    }

    public static Literal toDateTimeLiteral(LocalDateTime dateTime) {
        // Formats without an offset, for example 2017-01-02T13:45:07, and types the literal as
        // xsd:dateTime.
        return ResourceFactory.createTypedLiteral(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateTime),
                XSDDatatype.XSDdateTime);
    }
}
