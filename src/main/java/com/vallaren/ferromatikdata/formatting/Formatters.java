/*
 * Shared date and time patterns, and the function that joins a date string and a time string into
 * one `LocalDateTime`.
 */
package com.vallaren.ferromatikdata.formatting;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public final class Formatters {

    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Formatters() {
    }

    public static LocalDateTime createDateTime(String dateStr, String timeStr) {
        // For example, "2017-01-02" and "13:45:07" give 2017-01-02T13:45:07. Strings that do not
        // fit the patterns throw `DateTimeParseException`.
        return LocalDateTime.of(LocalDate.parse(dateStr, DATE_FORMATTER), LocalTime.parse(timeStr, TIME_FORMATTER));
    }
}
