package com.prisarel.report;

public interface ExtendedAction extends ReportSender {
}
