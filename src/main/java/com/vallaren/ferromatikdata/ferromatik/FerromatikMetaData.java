/*
 * Shared constants: a dimension count, the id of the cycle column, a fixed collection of date,
 * time and text dimensions, and a number formatter.
 */
package com.vallaren.ferromatikdata.ferromatik;

import com.vallaren.ferromatikdata.dimensions.DateDimension;
import com.vallaren.ferromatikdata.dimensions.DimensionsCollection;
import com.vallaren.ferromatikdata.dimensions.TextDimension;
import com.vallaren.ferromatikdata.dimensions.TimeDimension;

import java.text.DecimalFormat;

public final class FerromatikMetaData {

    public static final int DIMENSIONS_AMOUNT = 120;
    public static final DimensionsCollection DATE_TIME_TEXT_DIMENSIONS = new DimensionsCollection();
    public static final int CYCLE_DIMENSION_ID = 2;
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");

    static {
        // Fills the shared collection once at class load. Ids 0, 1 and 104 are the columns given
        // the date, time and text kinds.
        DATE_TIME_TEXT_DIMENSIONS.add(new DateDimension(0));
        DATE_TIME_TEXT_DIMENSIONS.add(new TimeDimension(1));
        DATE_TIME_TEXT_DIMENSIONS.add(new TextDimension(104));
        // Whole numbers print without a separator: 3.0 formats as 3, while 3.456 rounds to 3.46.
        DECIMAL_FORMAT.setDecimalSeparatorAlwaysShown(false);
    }
}
