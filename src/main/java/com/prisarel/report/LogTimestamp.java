package com.prisarel.report;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date and time of a log line, taken when it is made.
 */
public class LogTimestamp {
    private final Date now = new Date();

    public String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(now);
    }

    public String getTime() {
        return new SimpleDateFormat("HH:mm:ss").format(now);
    }
}
