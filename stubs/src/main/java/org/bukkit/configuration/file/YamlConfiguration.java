// Заглушка API сервера Paper: плоский файл "key: value"
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

public class YamlConfiguration {
    private final Properties defaults = new Properties();
    private final Properties values = new Properties(defaults);

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = new FileReader(file)) {
            // Parses flat Properties lines, which drops indentation and nesting, unlike Bukkit,
            // which reads YAML into sections.
            config.values.load(in);
        } catch (IOException e) {
            // Нет файла — пустая конфигурация
        }
        return config;
    }

    public boolean isSet(String path) {
        return values.containsKey(path);
    }

    public void addDefault(String path, Object value) {
        defaults.setProperty(path, String.valueOf(value));
    }

    public YamlConfigurationOptions options() {
        return new YamlConfigurationOptions();
    }

    public void save(File file) throws IOException {
        defaults.forEach(values::putIfAbsent);
        StringBuilder text = new StringBuilder();
        values.forEach((key, value) -> text.append(key).append(": ").append(value).append('\n'));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    public boolean getBoolean(String path, boolean def) {
        String value = values.getProperty(path);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public String getString(String path) {
        return values.getProperty(path);
    }
}
