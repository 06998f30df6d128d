/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    public Options options() {
        return options;
    }

    public abstract void save(File file) throws IOException;

    public static class Options {
        private String header;

        public Options header(String header) {
            this.header = header;
            return this;
        }

        public String header() {
            return header;
        }
    }
}
