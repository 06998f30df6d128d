/*
 * Declares a single yes-or-no test on a string value.
 */
package com.prisarel.report;

public interface PlayerFilter {
    public boolean filter(String value);
}
