// Заглушка API сервера Paper
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Runs the hook even when the state is unchanged; Bukkit skips that case.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public File getDataFolder() {
        return new File("plugins", name);
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
