package com.prisarel.report;

public interface Action {
    void run();
}
