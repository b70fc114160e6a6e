package org.dalmerio.orbital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OrbitalTest {
    private static final String ZIP = "Orbital-strike-cannon-datapack.zip";
    private static final byte[] DATAPACK = {'P', 'K', 5, 6, 0, 1};
    private static final File CONFIG = new File("config/paper-world-defaults.yml");
    private static final File METRICS = new File("plugins/bStats/config.yml");

    private final Logger logger = Logger.getLogger("Orbital");
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
    private HttpServer http;

    // Запускает сервер-заглушку, миры — по именам; HTTP отвечает кодом status
    private void start(int status, String... worlds) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, status == 200 ? DATAPACK.length : -1);
            exchange.getResponseBody().write(status == 200 ? DATAPACK : new byte[0]);
            exchange.close();
        });
        http.start();
        System.setProperty("orbital.datapack-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/" + ZIP);
        logger.addHandler(handler);
        Bukkit.main(worlds);
        handler.flush();
    }

    @After
    public void stop() {
        logger.removeHandler(handler);
        http.stop(0);
    }

    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void installsIntoNewWorldsAndReloadsOnce() throws Exception {
        File fresh = new File("fresh/datapacks", ZIP);
        File installed = new File("installed/datapacks", ZIP);
        fresh.delete();
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), new byte[] {42});
        CONFIG.delete();
        METRICS.delete();

        start(200, "fresh", "installed");

        assertArrayEquals(DATAPACK, Files.readAllBytes(fresh.toPath()));
        assertArrayEquals(new byte[] {42}, Files.readAllBytes(installed.toPath()));
        String text = log.toString();
        assertEquals(1, count(text, "Reloading server to activate datapack"));
        assertEquals(2, count(text, "Starting Orbital plugin"));
        assertEquals(2, count(text, "Orbital plugin disabled"));
        assertEquals(1, count(text, "Skipped 2 world"));
        String config = Files.readString(CONFIG.toPath());
        assertTrue(config.contains("dialog: true") && config.contains("max-tnt-per-tick: 0"));
        assertTrue(config.contains("optimize-explosions: false"));
        assertTrue(METRICS.exists());
    }

    @Test
    public void failedDownloadLeavesNoFileAndKeepsExistingSettings() throws Exception {
        File datapack = new File("missing/datapacks", ZIP);
        datapack.delete();
        CONFIG.getParentFile().mkdirs();
        Files.writeString(CONFIG.toPath(), "verbosity: high\nenvironment:\n  optimize-explosions: false\n");

        start(404, "missing");

        String text = log.toString();
        assertEquals(1, count(text, "Error downloading datapack"));
        assertEquals(0, count(text, "Reloading server"));
        assertFalse(datapack.exists());
        String config = Files.readString(CONFIG.toPath());
        assertTrue(config.startsWith("verbosity: high\n"));
        assertEquals(1, count(config, "optimize-explosions: false"));
        assertTrue(config.contains("dialog: true") && config.contains("max-tnt-per-tick: 0"));
    }
}
