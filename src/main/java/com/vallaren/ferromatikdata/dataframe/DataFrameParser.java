/*
 * Supplies raw fields one line at a time, returning null at the end, plus the set of columns kept
 * as strings.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.io.IOException;
import java.util.Set;

public interface DataFrameParser {

    Set<Integer> getNonDoubleDimensionIds();

    String[] getNextLine() throws IOException;

}
