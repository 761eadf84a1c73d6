/*
 * Abstract base for formatters that accept double, date-time or text values, each tagged with a
 * dimension id, and write them out through flushToStream; subclasses share the charset and output
 * stream kept here.
 */
package com.vallaren.ferromatikdata.generator;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.LocalDateTime;

public abstract class GeneratorOutputFormatter {

    protected final Charset charset;
    protected final OutputStream outputStream;

    protected GeneratorOutputFormatter(Charset charset, OutputStream outputStream) {
        this.charset = charset;
        this.outputStream = outputStream;
    }

    public abstract void flushToStream() throws Exception;

    public abstract void addDoubleValue(double value, int dimensionId) throws Exception;

    public abstract void addDateTimeValue(LocalDateTime dateTime, int dimensionId) throws Exception;

    public abstract void addTextValue(String text, int dimensionId) throws Exception;

}
