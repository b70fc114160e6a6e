/*
 * Runs the plugin end to end inside the stub server. Each test starts a local HTTP server that
 * serves a six-byte payload and points the plugin at it through the orbital.datapack-url system
 * property. It then runs Bukkit.main with world folder names and captures everything logged to the
 * "Orbital" logger. Afterwards it checks the files on disk and counts log messages. The config and
 * metrics files are shared paths in the working directory, so each test deletes or rewrites them
 * before starting.
 */
package org.dalmerio.orbital;

import static org.junit.Assert.*;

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

    // Запускает сервер-заглушку с мирами; HTTP недодаёт missing байт
    private String start(int missing, String... worlds) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The declared length is DATAPACK.length + missing. With missing 1 the server
            // announces 7 bytes but writes only 6, so the client sees a truncated body.
            exchange.sendResponseHeaders(200, DATAPACK.length + missing);
            exchange.getResponseBody().write(DATAPACK);
            exchange.close();
        });
        http.start();
        System.setProperty("orbital.datapack-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/" + ZIP);
        // The handler is attached before main so every message from the run is captured. Main
        // returns only after the stub's task loop drains.
        logger.addHandler(handler);
        Bukkit.main(worlds);
        // StreamHandler buffers its output, so it must be flushed before the text is read.
        handler.flush();
        return log.toString();
    }

    @After
    public void stop() {
        logger.removeHandler(handler);
        // Stopping with delay 0 frees the port at once. This assumes start ran; otherwise http is
        // null here.
        http.stop(0);
    }

    private static int count(String text, String part) {
        // Part is a regex, and limit -1 keeps trailing empty pieces so a match at the very end
        // still counts. For example, "a x b x" split on "x" gives three pieces, so the count is 2.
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

        String text = start(0, "fresh", "installed");

        assertArrayEquals(DATAPACK, Files.readAllBytes(fresh.toPath()));
        assertArrayEquals(new byte[] {42}, Files.readAllBytes(installed.toPath()));
        assertEquals(1, count(text, "Reloading server to activate datapack"));
        // The stub's reload() and the end of main each disable the plugin, which gives the two
        // expected messages.
        assertEquals(2, count(text, "Orbital plugin disabled"));
        assertEquals(1, count(text, "Skipped 2 world"));
        String config = Files.readString(CONFIG.toPath());
        assertTrue(config.contains("dialog: true") && config.contains("max-tnt-per-tick: 0"));
        assertTrue(config.contains("optimize-explosions: false"));
        assertTrue(METRICS.exists());
    }

    @Test
    public void brokenDownloadLeavesNoFileAndSettingsStayInTheirSections() throws Exception {
        File datapack = new File("broken/datapacks", ZIP);
        datapack.delete();
        CONFIG.getParentFile().mkdirs();
        // The sample config nests keys under sections to check that edits land inside the right
        // section.
        Files.writeString(CONFIG.toPath(), "datapacks:\nenvironment:\n  optimize-explosions: false\n  max-tnt-per-tick: 8\nverbosity: high\n");

        String text = start(1, "broken");

        assertEquals(1, count(text, "Error downloading datapack"));
        assertEquals(0, count(text, "Reloading server"));
        // After a truncated download, no partial zip may be left in the world.
        assertFalse(datapack.exists());
        // The expected text adds dialog under datapacks and moves max-tnt-per-tick (now 0) to the
        // top of environment. The verbosity line at the end is left as it was.
        assertEquals("datapacks:\n  vanilla-command-permission-level:\n    dialog: true\nenvironment:\n  max-tnt-per-tick: 0\n"
                + "  optimize-explosions: false\nverbosity: high\n", Files.readString(CONFIG.toPath()));
    }
}
