package com.prisarel.report;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * The host server as the plug-in sees it: its players, console, logger and command registration.
 */
public interface ReportService extends ObjectWrapper {

    ExtendedAction getRecord();

    CommandFeature createCommand(PluginHolder<?> command);

    void reload();

    Logger getLogger();

    ReportablePlayer getPlayer(String name);

    Collection<ReportablePlayer> getPlayers();

    ReportablePlayer findReportByKey(Object player);
}
