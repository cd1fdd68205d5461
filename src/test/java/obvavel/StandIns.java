package obvavel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import obvavel.data_types.etsy.EtsyShop;

import standin.EtsyStandIn;
import standin.KeyServerStandIn;

/**
 * Test helper: starts the Etsy and key server stand-ins once per run on free loopback ports,
 * points the program's settings at them, trusts the key server's certificate and gives
 * Main.image_cache a temporary folder. Call it before anything touches Main, whose EtsyConnect
 * reads the settings when it is made.
 */
public class StandIns {
    public static EtsyStandIn etsy;
    public static KeyServerStandIn keys;

    public static synchronized void start() throws Exception {
        if (etsy != null) {
            return;
        }
        etsy = new EtsyStandIn(0, Path.of("stubs/etsy_seed.json"));
        String base = "http://localhost:" + etsy.port();
        System.setProperty("obvavel.etsy.api", base + "/v3/application");
        System.setProperty("obvavel.etsy.token", base + "/v3/public/oauth/token");
        System.setProperty("obvavel.etsy.connect", base + "/oauth/connect");
        File store = Files.createTempDirectory("keyserver").resolve("keyserver.p12").toFile();
        keys = new KeyServerStandIn(0, store, Map.of("2.1", "Version 2.1 brings shop sections."));
        System.setProperty("obvavel.keyserver", "https://localhost:" + keys.port() + "/keys.php");
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", KeyServerStandIn.PASSWORD);
        Fx.start();
        Main.image_cache = Files.createTempDirectory("image_cache").toFile();
        Main.etsy_connect.setEtsyConstants();
    }

    /**
     * The code that the stand-in's connect page shows for this link.
     */
    public static String codeFor(String link) throws Exception {
        try (InputStream in = new URL(link).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return page.replaceFirst("(?s).*<p id=\"code\">", "").replaceFirst("(?s)</p>.*", "");
        }
    }

    /**
     * Signs in as the program does and gives the shop with its ids.
     */
    public static EtsyShop signIn() throws Exception {
        start();
        EtsyShop es = Main.etsy_connect.authenticate(codeFor(Main.etsy_connect.getAuthenticationLink()));
        Main.etsy_connect.getUserAndShopID(es);
        return es;
    }
}
