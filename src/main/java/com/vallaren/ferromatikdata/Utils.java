/*
 * Static helpers. One parses an N-Triples file with Jena and requires that the number of
 * statements equal the file's line count. The other turns a zero-based column number into
 * spreadsheet letters (A…Z, AA…), using a digit-to-letter map filled in a static block. main
 * checks fixed expected conversions and throws IllegalStateException on the first mismatch.
 */
package com.vallaren.ferromatikdata;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;

public final class Utils {

    private static final int EXCEL_RADIX = 26;
    /**
     * Maps the digits 0 to 25 to the letters A to Z. For non-negative input, the conversion only
     * produces keys in that range.
     */
    private static final Map<Integer, Character> chars;
    static {
        chars = new HashMap<>(EXCEL_RADIX);
        chars.put(0,  'A');
        chars.put(1,  'B');
        chars.put(2,  'C');
        chars.put(3,  'D');
        chars.put(4,  'E');
        chars.put(5,  'F');
        chars.put(6,  'G');
        chars.put(7,  'H');
        chars.put(8,  'I');
        chars.put(9,  'J');
        chars.put(10,  'K');
        chars.put(11,  'L');
        chars.put(12,  'M');
        chars.put(13,  'N');
        chars.put(14,  'O');
        chars.put(15,  'P');
        chars.put(16,  'Q');
        chars.put(17,  'R');
        chars.put(18,  'S');
        chars.put(19,  'T');
        chars.put(20,  'U');
        chars.put(21,  'V');
        chars.put(22,  'W');
        chars.put(23,  'X');
        chars.put(24,  'Y');
        chars.put(25,  'Z');
    }

    private Utils() {}

    public static void checkJenaParsesNtriples(String filePath, Charset charset) throws Exception {
        Model model = ModelFactory.createDefaultModel();

        // The file is parsed with a null base URI, so the triples are read as written.
        try(FileInputStream inputStream = new FileInputStream(filePath)){
            model.read(inputStream, null, "N-TRIPLES");

            int testOutputLinesAmount = countLinesInFile(filePath, charset);
            // An RDF graph stores a repeated triple only once, so duplicate lines make the counts
            // differ and raise this exception. Blank lines or comment lines do the same.
            if(testOutputLinesAmount != model.size()) {
                throw new IllegalStateException("Amounts of lines should be equal");
            }
        }
    }

    private static int countLinesInFile(String filePath, Charset charset) throws Exception {
        try (BufferedReader br = Files.newBufferedReader(Paths.get(filePath), charset)) {
            int linesCounter = 0;
            // readLine does not yield an extra empty line for a final line terminator, so a
            // trailing newline is not counted.
            while(br.readLine() != null) {
                linesCounter++;
            }
            return linesCounter;
        }
    }

    
    //        Zero-based index    -> column:
    //        0                   -> A
    //        25                  -> Z
    //        26                  -> AA
    //        (26 + 25) = 51      -> AZ
    //        26 + 26             -> BA
    //        701                 -> ZZ
    //        702                 -> AAA
    //        16383               -> XFD
    public static String convertToExcelColumnIndex(int inputNumber) {
        // The shift to 1-based makes this bijective base 26, with digits 1 to 26 written as A to Z
        // and no zero digit. The input must be non-negative.
        inputNumber++;
        StringBuilder stringBuilder = new StringBuilder();

        int dividend = inputNumber;
        do {
            // Subtracting 1 maps digit 26 to remainder 25 (Z) instead of 0. For example, input 701
            // becomes 702: the remainder is 25 (Z), the next dividend is (702-25)/26 = 26, then 25
            // (Z) again, and the dividend becomes 0, giving "ZZ".
            int remainder = (dividend-1) % EXCEL_RADIX;
            stringBuilder.insert(0, toChar(remainder));
            // The digit is removed before dividing, so integer division is exact. For input 26: 27
            // gives remainder 0 (A) and dividend 1, then remainder 0 (A) and dividend 0, so the
            // result is "AA".
            dividend = (dividend - remainder)/EXCEL_RADIX;
        } while(dividend > 0);
        return stringBuilder.toString();
    }

    private static Character toChar(int intValue) {
        return chars.get(intValue);
    }

    public static void main(String[] args) {
        if(!"A".equals(Utils.convertToExcelColumnIndex(0))){throw new IllegalStateException();};
        if(!"AA".equals(Utils.convertToExcelColumnIndex(26))){throw new IllegalStateException();};
        if(!"AC".equals(Utils.convertToExcelColumnIndex(28))){throw new IllegalStateException();};
        if(!"ZZ".equals(Utils.convertToExcelColumnIndex(701))){throw new IllegalStateException();};
        if(!"AAA".equals(Utils.convertToExcelColumnIndex(702))){throw new IllegalStateException();};
        if(!"ABD".equals(Utils.convertToExcelColumnIndex(731))){throw new IllegalStateException();};
        if(!"XFD".equals(Utils.convertToExcelColumnIndex(16383))){throw new IllegalStateException();};
        if(!"NKT".equals(Utils.convertToExcelColumnIndex(9769))){throw new IllegalStateException();};

        // When every expectation holds, the only output is an empty line.
        System.out.println();
    }
}
