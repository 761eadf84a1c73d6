/*
 * Reads one line per call from a BufferedReader and splits it on commas into raw fields, returning
 * null once the reader is exhausted. It also carries the set of column indexes that must stay as
 * strings.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Set;

class CsvParser implements DataFrameParser {
    private static final String CSV_SEPARATOR = "\\,";

    private final BufferedReader bufferedReader;
    private final Set<Integer> nonDoubleDimensionIds;

    CsvParser(BufferedReader bufferedReader, Set<Integer> nonDoubleDimensionIds) {
        this.bufferedReader = bufferedReader;
        this.nonDoubleDimensionIds = nonDoubleDimensionIds;
    }

    @Override
    public Set<Integer> getNonDoubleDimensionIds() {
        return nonDoubleDimensionIds;
    }

    @Override
    public String[] getNextLine() throws IOException {
        String line = bufferedReader.readLine();
        // The escaped pattern matches a literal comma. String.split drops trailing empty fields,
        // so "1,2,," yields two elements.
        return line == null ? null : line.split(CSV_SEPARATOR);
    }

}
