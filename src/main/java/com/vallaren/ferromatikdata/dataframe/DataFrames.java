/*
 * Static entry points that pair a parser with DataFrameLoaderImpl and load a whole frame in one
 * call, from in-memory lines or from a CSV file.
 */
package com.vallaren.ferromatikdata.dataframe;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DataFrames {
    private DataFrames() {
    }

    public static DataFrame loadFromListOfStrings(
            List<String> lines,
            Set<Integer> nonDoubleDimensionIds
    ) throws Exception {
        ListOfStringsParser parser = new ListOfStringsParser(lines, nonDoubleDimensionIds);
        DataFrameLoaderImpl loader = new DataFrameLoaderImpl(parser);
        return loader.getDataFrame();
    }

    public static DataFrame loadFromCsvFile(String filePath) throws Exception {
        // With an empty set, every column is parsed as a double.
        return loadFromCsvFile(filePath, Collections.emptySet());
    }

    public static DataFrame loadFromCsvFile(
            String filePath,
            Set<Integer> nonDoubleDimensionIds
    ) throws Exception {
        // Try-with-resources closes the reader once loading returns, after the frame has been
        // fully built.
        try (BufferedReader bufferedReader = Files.newBufferedReader(Paths.get(filePath))) {
            CsvParser parser = new CsvParser(bufferedReader, nonDoubleDimensionIds);
            DataFrameLoaderImpl loader = new DataFrameLoaderImpl(parser);
            return loader.getDataFrame();
        }
    }
}
