// Заглушка API сервера Paper
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    /**
     * Both setters ignore their arguments, unlike Bukkit.
     */
    public YamlConfigurationOptions header(String header) {
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        return this;
    }
}
