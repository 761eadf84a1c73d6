/*
 * Serializable root of every dimension kind. Each concrete subclass implements accept and calls
 * the visitor overload for its own type.
 */
package com.vallaren.ferromatikdata.dimensions;

import java.io.Serializable;

public abstract class Dimension implements Serializable {

    private static final long serialVersionUID = 8989L;

    public abstract void accept(DimensionParametersVisitor visitor);

}
