package com.prisarel.report;

/**
 * Where a host kept the plug-in's older data: rows of a table in an SQLite file, or a plain file.
 */
public enum Software {
    DATABASE,
    FILE
}
