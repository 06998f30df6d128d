package com.prisarel.report;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * ReportFile's backend on the proxy: YAML files through BungeeCord's configuration API.
 */
class YamlConfigAdapter implements StorageBridge {

    final PluginWrapper pluginHolder;

    YamlConfigAdapter(PluginWrapper pluginHolder) {
        this.pluginHolder = pluginHolder;
    }

    private static ConfigurationProvider provider() {
        return ConfigurationProvider.getProvider(YamlConfiguration.class);
    }

    @Override
    public File getDataFolder() {
        return PluginWrapper.coreOf(pluginHolder).getDataFolder();
    }

    @Override
    public void saveFile(Object handle, File file) throws IOException {
        provider().save(unwrap(handle), file);
    }

    @Override
    public Object readFile(File file) throws IOException {
        return provider().load(file);
    }

    @Override
    public void setValue(Object handle, String key, Object value) {
        unwrap(handle).set(key, value);
    }

    @Override
    public boolean hasKey(Object handle, String key) {
        return unwrap(handle).contains(key);
    }

    @Override
    public Object getValue(Object handle, String key) {
        return unwrap(handle).get(key);
    }

    @Override
    public Configuration unwrap(Object handle) {
        return handle == null ? null : (Configuration) handle;
    }

    @Override
    public List<?> getObjectList(Object handle, String key, List<?> def) {
        return hasKey(handle, key) ? unwrap(handle).getList(key, def) : def;
    }

    @Override
    public List<String> getStringList(Object handle, String key, List<String> def) {
        return hasKey(handle, key) ? unwrap(handle).getStringList(key) : def;
    }

    @Override
    public Set<String> getKeys(Object handle, String key) {
        Configuration config = unwrap(handle);
        return config != null && config.get(key) instanceof Configuration ? new HashSet<>(config.getSection(key).getKeys()) : new HashSet<>();
    }
}
