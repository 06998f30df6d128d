package com.prisarel.report;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

class ConfigAdapter implements StorageBridge {

    final PluginBootstrap pluginHolder;
    private static int[] flags;

    static {
        initFlags();
    }

    @Override
    public boolean hasKey(Object handle, String key) {
        return this.unwrap(handle).isSet(key);
    }

    @Override
    public List<?> getObjectList(Object handle, String key, List<?> def) {
        return this.hasKey(handle, key) ? this.unwrap(handle).getList(key, def) : def;
    }

    @Override
    public File getDataFolder() {
        return PluginBootstrap.getHost(pluginHolder).getDataFolder();
    }

    @Override
    public Set<String> getKeys(Object handle, String key) {
        FileConfiguration config = this.unwrap(handle);
        if (config != null) {
            ConfigurationSection section = config.getConfigurationSection(key);
            if (section != null) {
                // flags[0] decides whether nested keys are listed as well as top-level ones.
                return section.getKeys(flags[0] != 0);
            }
        }

        // A null handle or a missing section gives a new empty set, never null.
        return new HashSet<>();
    }

    @Override
    public Object getValue(Object handle, String key) {
        return this.unwrap(handle).get(key);
    }

    @Override
    public FileConfiguration unwrap(Object handle) {
        // A null handle stays null; any other handle that is not a FileConfiguration throws
        // ClassCastException.
        return handle == null ? null : (FileConfiguration) handle;
    }

    @Override
    public List<String> getStringList(Object handle, String key, List<String> def) {
        // Bukkit's getStringList takes no default, so def is used only when the key is unset.
        return this.hasKey(handle, key) ? this.unwrap(handle).getStringList(key) : def;
    }

    @Override
    public void setHeader(Object handle, String text) {
        // This sets the header written on the next save; it does not write the file.
        this.unwrap(handle).options().header(text);
    }

    @Override
    public void saveFile(Object handle, File file) throws IOException {
        this.unwrap(handle).save(file);
    }

    @Override
    public Object readFile(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }

    ConfigAdapter(PluginBootstrap pluginHolder) {
        this.pluginHolder = pluginHolder;
    }

    @Override
    public void setValue(Object handle, String key, Object def) {
        this.unwrap(handle).set(key, def);
    }

    private static void initFlags() {
        flags = new int[1];
        flags[0] = (0x41 ^ 0x15 ^ (0xe5 ^ 0x96)) & (58 + 35 - 44 + 106 ^ 143 + 108 - 66 + 3 ^ -" ".length());
    }

}
