/*
 * Loads comma-separated rows into a DataFrame whose listed column indexes stay as text, then
 * checks the numeric view, its bounds, distinct values, column selection by original id and
 * per-dimension normalization. It also checks a text-only view and windows of two rows taken by
 * DataFrameIterator.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DataFramesTest {

    @Test
    public void framesKeepColumnsByIdAndSlideWindows() throws Exception {
        // Column 0 is the only text column, so the double frame holds only columns 1 and 2 and
        // keeps those original indexes as its dimension ids.
        DataFrame frame = DataFrames.loadFromListOfStrings(
                Arrays.asList("a,1,10", "b,3,20", "c,2,20"), Collections.singleton(0));
        DoubleDataFrame doubles = frame.getDoubleDataFrame();

        assertArrayEquals(new int[]{1, 2}, doubles.getDimensionIds());
        assertEquals("b", frame.getNonDoubleValueBy(1, 0));
        assertArrayEquals(new double[]{1, 10}, doubles.computeDimensionsMin(), 0);
        assertArrayEquals(new double[]{3, 20}, doubles.computeDimensionsMax(), 0);
        assertEquals(new HashSet<>(Arrays.asList(10.0, 20.0)), doubles.findDistinctValuesForDimensionIndex(1));
        // The argument is matched against dimension ids, not positions: id 2 is the third input
        // column, so row 1 ("b,3,20") yields {20}.
        DoubleDataFrame column = doubles.subDataFrame(2);
        assertEquals(2, column.getIdForDimension(0));
        assertArrayEquals(new double[]{20}, column.getDataPointAt(1), 0);
        DoubleDataFrame normalized = doubles.newNormalizedByDimensions();
        // Row 2 is "c,2,20"; with bounds 1..3 and 10..20, (2-1)/(3-1) = 0.5 and (20-10)/(20-10) =
        // 1, which are the expected values.
        assertArrayEquals(new double[]{0.5, 1}, normalized.getDataPointAt(2), 0);
        assertArrayEquals(new double[]{0.5}, normalized.subDataFrame(1).getDataPointAt(2), 0);

        // With columns 0 and 2 both kept as text, column 2 is still looked up by its original
        // index 2 in the text-only frame.
        DataFrame texts = DataFrames.loadFromListOfStrings(
                Arrays.asList("a,1,x", "b,3,y"), new HashSet<>(Arrays.asList(0, 2))).getNonDoubleDataFrame();
        assertEquals("b", texts.getNonDoubleValueBy(1, 0));
        assertEquals("y", texts.getNonDoubleValueBy(1, 2));

        // Windows of two rows move forward one row at a time: the first is rows a,b and the second
        // is rows b,c. A third call returns null because no full window is left.
        DataFrameIterator windows = new DataFrameIterator(frame, 2);
        DataFrame first = windows.getNextDataFrame();
        DataFrame second = windows.getNextDataFrame();
        assertEquals("b", first.getNonDoubleValueBy(1, 0));
        assertEquals("c", second.getNonDoubleValueBy(1, 0));
        assertArrayEquals(new double[]{2, 20}, second.getDoubleDataFrame().getDataPointAt(1), 0);
        assertNull(windows.getNextDataFrame());
    }
}
