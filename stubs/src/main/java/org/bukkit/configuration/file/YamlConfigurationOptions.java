// Заглушка API сервера Paper
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    String header = "";
    boolean copyDefaults;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
