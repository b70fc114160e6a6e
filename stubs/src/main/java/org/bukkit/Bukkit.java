// Заглушка сервера Paper: один плагин из plugin.yml, миры — папки из аргументов
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Bukkit {
    private static final BlockingQueue<Runnable> mainTasks = new LinkedBlockingQueue<>();
    private static final AtomicInteger asyncTasks = new AtomicInteger();
    private static final List<World> worlds = new ArrayList<>();
    private static JavaPlugin plugin;

    private static final BukkitScheduler scheduler = new BukkitScheduler() {
        @Override
        public BukkitTask runTask(Plugin owner, Runnable task) {
            // Only queues the task for main's loop, unlike Bukkit, which runs it on the next
            // server tick.
            mainTasks.add(task);
            return new BukkitTask() { };
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
            asyncTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            }).start();
            return new BukkitTask() { };
        }
    };

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static List<World> getWorlds() {
        return worlds;
    }

    /**
     * Only disables and re-enables the single plugin, unlike Bukkit, which reloads every plugin
     * and the server configuration.
     */
    public static void reload() {
        plugin.setEnabled(false);
        plugin.setEnabled(true);
    }

    public static void main(String[] args) throws Exception {
        worlds.clear();
        for (String name : args) {
            worlds.add(new World() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public File getWorldFolder() {
                    return new File(name);
                }
            });
        }
        Properties description = new Properties();
        try (InputStream in = Bukkit.class.getResourceAsStream("/plugin.yml")) {
            description.load(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getProperty("main")).getDeclaredConstructor().newInstance();
        plugin.setName(description.getProperty("name"));
        plugin.setEnabled(true);
        // Главный поток: задачи, пока есть очередь или фоновая работа
        while (asyncTasks.get() > 0 || !mainTasks.isEmpty()) {
            Runnable task = mainTasks.poll(50, TimeUnit.MILLISECONDS);
            if (task != null) {
                task.run();
            }
        }
        plugin.setEnabled(false);
    }
}
