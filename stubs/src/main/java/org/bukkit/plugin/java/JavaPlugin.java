/* Stand-in for the Bukkit/Spigot API type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private YamlConfiguration config;

    /** The server hands the plug-in what it needs before onEnable, as a real plug-in loader does. */
    public final void init(Server server, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = Map.copyOf(commands);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** A command of plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the bundled config.yml into the data folder when none exists there. */
    public void saveDefaultConfig() {
        Path target = configFile();
        if (Files.exists(target)) {
            return;
        }
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            if (bundled == null) {
                throw new IOException("no config.yml in the plug-in");
            }
            Files.createDirectories(target.getParent());
            Files.copy(bundled, target);
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception.getMessage());
        }
    }

    /** config.yml of the data folder, read once; empty when it is missing or not valid YAML. */
    public YamlConfiguration getConfig() {
        if (config == null) {
            config = new YamlConfiguration();
            try {
                config.loadFromString(Files.readString(configFile()));
            } catch (IOException | InvalidConfigurationException exception) {
                logger.severe("Cannot load config.yml: " + exception.getMessage());
            }
        }
        return config;
    }

    private Path configFile() {
        return dataFolder.toPath().resolve("config.yml");
    }
}
