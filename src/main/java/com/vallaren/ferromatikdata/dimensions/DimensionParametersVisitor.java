/*
 * Visitor base with one empty overload per concrete dimension kind, so subclasses override only
 * the kinds they handle and silently skip the rest. The overload is chosen by the type of this
 * inside each accept.
 */
package com.vallaren.ferromatikdata.dimensions;

public class DimensionParametersVisitor {

    public void visit(ConstDimension constDimension) {

    }

    public void visit(DateDimension dateDimension) {

    }

    public void visit(TimeDimension timeDimension) {

    }

    public void visit(TextDimension textDimension) {

    }

    public void visit(StatefulDimension statefulDimension) {

    }

    public void visit(TrendingPhaseDimension trendingPhaseDimension) {

    }

    public void visit(AdditionalDimension additionalDimension) {

    }

    public void visit(CycleDimension cycleDimension) {

    }

    public void visit(UnclassifiedDimension unclassifiedDimension) {

    }
}
