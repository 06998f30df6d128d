package com.prisarel.report;

public class SharedServerHolder {

    private static ReportService sharedServer;
    private static ServerSoftware software;

    /**
     * Must run before any getter, since every getter reads these static fields and they start as
     * null.
     */
    public static void init(ServerSoftware software, ReportService sharedServer) {
        SharedServerHolder.software = software;
        SharedServerHolder.sharedServer = sharedServer;
    }

    public static ReportService getSharedServer() {
        return sharedServer;
    }

    /**
     * The argument is ignored; every call returns the shared service's record.
     */
    public static ExtendedAction getBridgeServer(Object server) {
        return sharedServer.getRecord();
    }

    public static ReportablePlayer getConnection(Object key) {
        return sharedServer.findReportByKey(key);
    }
}
