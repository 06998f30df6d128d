package com.prisarel.report;

import java.util.Collection;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ProxyServer;

public class ProxyAdapter implements ReportService {

    private final ProxyServer proxy;

    @Override
    public ExtendedAction getRecord() {
        return ConsoleSender.getInstance();
    }

    @Override
    public CommandFeature createCommand(PluginHolder<?> instance) {
        return new BungeeCommand(instance);
    }

    @Override
    public void reload() {
        proxy.stop();
    }

    public ProxyAdapter(ProxyServer proxy) {
        this.proxy = proxy;
    }

    @Override
    public Logger getLogger() {
        return proxy.getLogger();
    }

    @Override
    public ReportablePlayer getPlayer(String name) {
        return BungeePlayer.fromPlayer(proxy.getPlayer(name));
    }

    @Override
    public Collection<ReportablePlayer> getPlayers() {
        return (Collection) proxy.getPlayers().stream().map(BungeePlayer::fromPlayer).collect(Collectors.toList());
    }

    @Override
    public ReportablePlayer findReportByKey(Object uuid) {
        return BungeePlayer.fromPlayer(uuid);
    }

    @Override
    public <T> T original() {
        return (T) proxy;
    }
}
