package com.prisarel.report;

/**
 * A command's registration with its host; run() registers it.
 */
public interface CommandFeature extends Action {
}
