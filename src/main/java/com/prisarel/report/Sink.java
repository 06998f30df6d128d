package com.prisarel.report;

public interface Sink {

    <T> void accept(T result);

}
