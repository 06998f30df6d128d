package com.prisarel.report;

import java.util.Collection;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Server;

/**
 * The Bukkit server as the plug-in sees it.
 */
public class SendReport implements ReportService {

    private final Server server;

    public SendReport(Server server) {
        this.server = server;
    }

    @Override
    public ExtendedAction getRecord() {
        return BukkitCommandIssuer.getConsole();
    }

    @Override
    public CommandFeature createCommand(PluginHolder<?> instance) {
        return new CommandRegistrar(instance);
    }

    @Override
    public void reload() {
        server.reload();
    }

    @Override
    public Logger getLogger() {
        return server.getLogger();
    }

    @Override
    public ReportablePlayer getPlayer(String name) {
        return BukkitPlayer.of(server.getPlayer(name));
    }

    @Override
    public Collection<ReportablePlayer> getPlayers() {
        return server.getOnlinePlayers().stream().map(BukkitPlayer::of).collect(Collectors.toList());
    }

    @Override
    public ReportablePlayer findReportByKey(Object player) {
        return BukkitPlayer.of(player);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T original() {
        return (T) server;
    }
}
