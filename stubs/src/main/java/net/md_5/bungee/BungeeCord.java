/* Stand-in for the BungeeCord proxy's own classes (not in the served API): only what the plug-in calls. */
package net.md_5.bungee;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * The proxy: players (each on a named back-end server), the console, the API's own plugin manager,
 * a scheduler and plug-in channels. Players, servers and the console are answered through
 * java.lang.reflect.Proxy, so only the calls the plug-in makes are written out.
 */
public class BungeeCord extends ProxyServer {
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final CommandSender console;
    private final Scheduler scheduler = new Scheduler();
    private PluginManager pluginManager;
    private volatile boolean running = true;

    public BungeeCord(PrintStream out) {
        this.out = out;
        this.console = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommandSender.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return "CONSOLE";
                case "hasPermission":
                    return true;
                case "sendMessage":
                    out.println("[console] " + text(args));
                    return null;
                case "getGroups":
                case "getPermissions":
                    return Collections.emptyList();
                default:
                    return objectMethod(proxy, method.getName(), args);
            }
        });
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public boolean isRunning() {
        return running;
    }

    private static String text(Object[] args) {
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            if (arg instanceof String) {
                text.append(arg);
            } else if (arg instanceof BaseComponent[] || arg instanceof BaseComponent) {
                BaseComponent[] components = arg instanceof BaseComponent ? new BaseComponent[] {(BaseComponent) arg} : (BaseComponent[]) arg;
                text.append(BaseComponent.toLegacyText(components));
                for (BaseComponent component : components) {
                    ClickEvent click = component.getClickEvent();
                    if (click != null) {
                        text.append(" {click ").append(click.getAction()).append(' ').append(click.getValue()).append('}');
                    }
                }
            } else if (arg == ChatMessageType.ACTION_BAR) {
                text.append("(action bar) ");
            }
        }
        return text.toString();
    }

    private static Object objectMethod(Object proxy, String name, Object[] args) {
        switch (name) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "stand-in";
            default:
                throw new UnsupportedOperationException(name + " is not in the stand-in proxy");
        }
    }

    private ServerInfo server(String name) {
        return servers.computeIfAbsent(name, key -> (ServerInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServerInfo.class}, (proxy, method, args) -> {
            if (method.getName().equals("getName")) {
                return key;
            }
            return objectMethod(proxy, method.getName(), args);
        }));
    }

    /** A player joins on the given back-end server with these permissions. */
    public ProxiedPlayer addPlayer(String name, String serverName, String... permissions) {
        Set<String> granted = new HashSet<>(Arrays.asList(permissions));
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 25565);
        ServerInfo info = server(serverName);
        Server connection = (Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Server.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getInfo":
                    return info;
                case "sendData":
                    out.println("[" + name + "@" + serverName + "] (plugin message " + args[0] + ") " + ((byte[]) args[1]).length + " bytes");
                    return null;
                default:
                    return objectMethod(proxy, method.getName(), args);
            }
        });
        String[] displayName = {name};
        ProxiedPlayer player = (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "hasPermission":
                    return granted.contains((String) args[0]) || granted.contains("*");
                case "getPermissions":
                    return granted;
                case "getServer":
                    return connection;
                case "getPing":
                    return 0;
                case "getLocale":
                    return Locale.ENGLISH;
                case "getDisplayName":
                    return displayName[0];
                case "setDisplayName":
                    displayName[0] = (String) args[0];
                    return null;
                case "sendMessage":
                case "sendMessages":
                    out.println("[" + name + "] " + text(args));
                    return null;
                case "sendTitle":
                    out.println("[" + name + "] (title) " + args[0]);
                    return null;
                case "chat":
                    out.println("[" + name + "] (says on " + serverName + ") " + args[0]);
                    return null;
                case "disconnect":
                    out.println("[" + name + "] (disconnected) " + text(args));
                    removePlayer(name);
                    return null;
                default:
                    return objectMethod(proxy, method.getName(), args);
            }
        });
        synchronized (players) {
            players.put(name.toLowerCase(), player);
        }
        return player;
    }

    public void removePlayer(String name) {
        synchronized (players) {
            players.remove(name.toLowerCase());
        }
    }

    /** Waits (up to the given millis) until no one-shot task is waiting or running. */
    public void awaitIdle(long millis) throws InterruptedException {
        scheduler.awaitIdle(millis);
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase());
        }
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : getPlayers()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        stop("Proxy restarting.");
    }

    @Override
    public void stop(String reason) {
        if (running) {
            running = false;
            out.println("[proxy] stopping: " + reason);
        }
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.unmodifiableCollection(channels);
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }

    /** Tasks on a small pool; delays in the caller's unit. */
    private static final class Scheduler implements TaskScheduler {
        private final com.prisarel.stubs.Idle executor = new com.prisarel.stubs.Idle(2, "Proxy scheduler");
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

        private final class Task implements ScheduledTask {
            private final int id = ids.incrementAndGet();
            private final Plugin owner;
            private final Runnable runnable;
            private com.prisarel.stubs.Idle.Task scheduled;

            Task(Plugin owner, Runnable runnable) {
                this.owner = owner;
                this.runnable = runnable;
            }

            @Override
            public int getId() {
                return id;
            }

            @Override
            public Plugin getOwner() {
                return owner;
            }

            @Override
            public Runnable getTask() {
                return runnable;
            }

            @Override
            public void cancel() {
                Scheduler.this.cancel(this);
            }
        }

        @Override
        public void cancel(int id) {
            Task task = tasks.remove(id);
            if (task != null) {
                task.scheduled.cancel();
            }
        }

        @Override
        public void cancel(ScheduledTask task) {
            cancel(task.getId());
        }

        @Override
        public int cancel(Plugin plugin) {
            int count = 0;
            for (Task task : new ArrayList<>(tasks.values())) {
                if (task.owner == plugin) {
                    cancel(task.id);
                    count++;
                }
            }
            return count;
        }

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, TimeUnit unit) {
            Task task = new Task(owner, runnable);
            tasks.put(task.id, task);
            task.scheduled = executor.schedule(() -> {
                try {
                    runnable.run();
                } finally {
                    tasks.remove(task.id);
                }
            }, delay, 0, unit);
            return task;
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, long period, TimeUnit unit) {
            Task task = new Task(owner, runnable);
            tasks.put(task.id, task);
            task.scheduled = executor.schedule(runnable, delay, period, unit);
            return task;
        }

        @Override
        public Unsafe unsafe() {
            throw new UnsupportedOperationException();
        }

        void awaitIdle(long millis) throws InterruptedException {
            executor.await(millis);
        }
    }
}
