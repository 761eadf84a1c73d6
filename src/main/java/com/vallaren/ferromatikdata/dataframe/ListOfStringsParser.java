/*
 * Serves a list of comma-separated strings as a DataFrameParser, returning one split line per
 * getNextLine call and null once the list is used up.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.io.IOException;
import java.util.List;
import java.util.Set;

class ListOfStringsParser implements DataFrameParser {

    final static String SEPARATOR = "\\,";
    private final Set<Integer> nonDoubleDimensionIds;
    private final List<String> strings;
    private int nextLineIndex = 0;

    ListOfStringsParser(List<String> strings, Set<Integer> nonDoubleDimensionIds) {
        this.strings = strings;
        this.nonDoubleDimensionIds = nonDoubleDimensionIds;
    }

    @Override
    public Set<Integer> getNonDoubleDimensionIds() {
        return nonDoubleDimensionIds;
    }

    @Override
    public String[] getNextLine() throws IOException {
        String[] result;
        if (nextLineIndex >= strings.size()) {
            result = null;
        }
        else {
            // The regex matches a literal comma, and split drops trailing empty fields, so "1,2,,"
            // gives two fields.
            result = strings.get(nextLineIndex).split(SEPARATOR);
        }
        // The index keeps growing past the end, so every later call also returns null.
        nextLineIndex++;
        return result;
    }

}
