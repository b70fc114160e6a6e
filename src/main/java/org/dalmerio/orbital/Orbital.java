/*
 * A Bukkit plugin that registers bStats metrics on enable, then edits
 * config/paper-world-defaults.yml to set a dialog permission entry and two explosion settings.
 * After that it downloads a datapack zip into the datapacks folder of every loaded world, off the
 * main thread. The config edit runs synchronously first. The download runs in an async task and
 * schedules Bukkit.reload() back on the main thread only if at least one world received a new
 * copy. put rewrites one YAML line under its parent key, and downloadFile streams one URL into one
 * file for each world that lacks the zip.
 */
package org.dalmerio.orbital;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.bstats.bukkit.Metrics;

public final class Orbital extends JavaPlugin {
    
    /**
     * Default source, used only when the orbital.datapack-url system property is unset.
     */
    private static final String DATAPACK_URL = "https://datapacks.example/releases/download/V6.2/Orbital-strike-cannon-datapack.zip";
    /**
     * The presence of this file name in a world's datapacks folder is the only marker of an
     * install, so the existence check and the download target must use the same name.
     */
    private static final String DATAPACK_FILENAME = "Orbital-strike-cannon-datapack.zip";
    private static final int BSTATS_PLUGIN_ID = 0;

    @Override
    public void onEnable() {
        getLogger().info("Starting Orbital plugin...");
        
        // Инициализация bStats Metrics
        new Metrics(this, BSTATS_PLUGIN_ID);
        
        // Включаем ванильные датапаки и настраиваем взрывы в paper-world-defaults.yml
        enableVanillaDatapacks();
        
        // Скачиваем датапак асинхронно
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // An exception from any single world's download aborts the remaining worlds and
                // skips the reload, but zips already written stay in place.
                boolean needsReload = downloadDatapackToAllWorlds();
                
                // The reload is handed back to the main server thread with runTask because this
                // lambda runs on an async scheduler thread.
                if (needsReload) {
                    // Перезагружаем сервер для активации датапака
                    Bukkit.getScheduler().runTask(this, () -> {
                        getLogger().info("Reloading server to activate datapack...");
                        Bukkit.reload();
                    });
                }
            } catch (Exception e) {
                getLogger().severe("Error downloading datapack: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDisable() {
        getLogger().info("Orbital plugin disabled");
    }
    
    private void enableVanillaDatapacks() {
        try {
            // The path is relative, so it resolves against the server's working directory.
            File configFolder = new File("config");
            if (!configFolder.exists()) {
                configFolder.mkdirs();
            }
            
            File paperWorldConfig = new File(configFolder, "paper-world-defaults.yml");
            
            StringBuilder config = new StringBuilder();
            // A missing file starts as empty text, and each step below appends the section headers
            // it needs.
            if (paperWorldConfig.exists()) {
                // Читаем существующий файл
                config.append(new String(Files.readAllBytes(paperWorldConfig.toPath())));
            }
            
            boolean modified = false;
            
            // 1. Включаем dialog в vanilla-command-permission-level
            if (!config.toString().contains("dialog: true")) {
                // Presence tests are plain substring checks on the whole text, so a match anywhere
                // counts. Order matters here: the parent keys must exist before put nests a line
                // under them.
                if (!config.toString().contains("datapacks:")) {
                    config.append("\ndatapacks:\n");
                }
                if (!config.toString().contains("vanilla-command-permission-level:")) {
                    put(config, "datapacks:", "  vanilla-command-permission-level:");
                }
                put(config, "vanilla-command-permission-level:", "    dialog: true");
                modified = true;
                getLogger().info("Enabled vanilla datapacks (dialog command)");
            }
            
            // 2. Включаем optimize-explosions: false
            if (!config.toString().contains("optimize-explosions: false")) {
                if (!config.toString().contains("environment:")) {
                    config.append("\nenvironment:\n");
                }
                put(config, "environment:", "  optimize-explosions: false");
                modified = true;
                getLogger().info("Disabled TNT optimizations");
            }
            
            // 3. Убираем max-tnt-per-tick
            if (!config.toString().contains("max-tnt-per-tick: 0")) {
                // This step reuses the environment: section found or created in step 2, and put
                // first removes any old max-tnt-per-tick line at this indent.
                put(config, "environment:", "  max-tnt-per-tick: 0");
                modified = true;
                getLogger().info("Removed TNT per tick limit");
            }
            
            // Записываем изменения
            if (modified) {
                // The file is written only when something changed, so an already configured file
                // is left untouched.
                Files.write(paperWorldConfig.toPath(), config.toString().getBytes());
                getLogger().info("Paper configuration updated for explosions");
            }
            
        } catch (Exception e) {
            getLogger().warning("Could not update Paper configuration: " + e.getMessage());
        }
    }

    // Ставит строку ключа под родителем вместо прежней
    private static void put(StringBuilder config, String parent, String line) {
        // The key is the text before the first colon, leading spaces included, so only lines with
        // the same indent are removed. For example, the line "  optimize-explosions: false" strips
        // every line starting with "  optimize-explosions:", together with its newline.
        String text = config.toString().replaceAll("(?m)^" + line.split(":")[0] + ":.*\n?", "");
        // The insertion point is the newline that ends the first occurrence of the parent. For
        // example, the text "environment:\n" gives end 12, so the result is "environment:\n
        // optimize-explosions: false\n".
        int end = text.indexOf("\n", text.indexOf(parent));
        // If the parent line has no trailing newline, the new line is appended at the end of the
        // text.
        config.replace(0, config.length(), text).insert(end < 0 ? text.length() : end, "\n" + line);
    }
    
    /**
     * Скачивает датапак в все загруженные миры
     * @return true если хотя бы один датапак был скачан
     */
    private boolean downloadDatapackToAllWorlds() throws IOException {
        int installedCount = 0;
        int skippedCount = 0;
        
        // Получаем все загруженные миры
        for (World world : Bukkit.getWorlds()) {
            File worldFolder = world.getWorldFolder();
            File datapacksFolder = new File(worldFolder, "datapacks");
            
            // Создаем папку datapacks если её нет
            if (!datapacksFolder.exists()) {
                datapacksFolder.mkdirs();
            }
            
            File datapackZip = new File(datapacksFolder, DATAPACK_FILENAME);
            
            // Проверяем, существует ли уже датапак в этом мире
            if (datapackZip.exists()) {
                getLogger().info("Datapack already installed in world: " + world.getName());
                skippedCount++;
                continue;
            }
            
            getLogger().info("Downloading datapack to world: " + world.getName());
            
            // Скачиваем файл
            downloadFile(System.getProperty("orbital.datapack-url", DATAPACK_URL), datapackZip);
            
            getLogger().info("Datapack installed in world: " + world.getName());
            installedCount++;
        }
        
        if (installedCount > 0) {
            getLogger().info("Datapack successfully installed in " + installedCount + " world(s)!");
        }
        
        if (skippedCount > 0) {
            getLogger().info("Skipped " + skippedCount + " world(s) - datapack already installed.");
        }
        
        // Возвращаем true если была хотя бы одна установка
        return installedCount > 0;
    }
    
    /**
     * Скачивает файл по указанному URL
     */
    private void downloadFile(String urlString, File destination) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Both timeouts are 10000 ms: one limits connecting, the other limits each wait between
        // reads.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(destination)) {
            
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytes = 0;
            
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            // getContentLengthLong returns -1 when the server sends no length, so in that case any
            // size passes; otherwise a body shorter than the declared length fails.
            if (totalBytes < connection.getContentLengthLong()) {
                throw new IOException("Incomplete download");
            }
            
            getLogger().info("Downloaded: " + totalBytes + " bytes");
        } catch (IOException e) {
            // Удаляем недокачанный файл
            destination.delete();
            throw e;
        } finally {
            // This runs after success or failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
