package com.prisarel.report;

/**
 * How a command runs: handed to the scheduler (creationTime) or on the calling thread
 * (lastAccessTime).
 */
public enum ExecutionMode {
    creationTime,
    lastAccessTime
}
