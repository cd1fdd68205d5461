/*
 * Tests Main's start-up against the servers that StandIns starts and against the real user
 * Preferences node "/shopster". Before each test it removes every child node and writes one Etsy
 * and one WooCommerce shop, so each test begins with exactly these two. Tests then change the Etsy
 * node to model a token with no refresh token or an expired one, call getData, and check both the
 * loaded shops and what was written back to the preferences. The last two tests drive the JavaFX
 * windows through Fx.
 */
package obvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.woo.WooShop;

class MainTest {
    /**
     * The user node that Main loads shops from; saveTwoShops removes all its children before each
     * test.
     */
    Preferences prefs = Preferences.userRoot().node("/shopster");

    @BeforeAll
    static void standIns() throws Exception {
        // Must run before any Main is made, because StandIns points the Etsy settings at the local
        // servers that EtsyConnect reads when it is made.
        StandIns.start();
    }

    @BeforeEach
    void saveTwoShops() throws Exception {
        // Clears shops left by earlier tests, such as ClayCornerStudio added in the last test, so
        // the count of two checked later holds.
        for (String name : prefs.childrenNames()) {
            prefs.node(name).removeNode();
        }
        Preferences etsy = prefs.node("Etsy Shop");
        etsy.put("type", "Etsy");
        etsy.put("shop_name", "Etsy Shop");
        etsy.put("shop_id", "990");
        etsy.put("access_token", "saved.access");
        etsy.put("refresh_token", "saved.refresh");
        // An expiry far in the future is what lets the plain load test expect the saved tokens
        // back unchanged, with no refresh.
        etsy.put("expires_on", "2099-05-01T10:15:30");
        Preferences woo = prefs.node("Woo Shop");
        // The "type" value decides which shop class getData builds, as
        // startLoadsEachSavedShopByItsType checks.
        woo.put("type", "WooCommerce");
        woo.put("shop_name", "Woo Shop");
        woo.put("key", "ck_123");
        woo.put("secret", "cs_456");
        // Writes the nodes to the backing store before any Main reads them.
        prefs.flush();
    }

    static EtsyShop etsyShop(Main main) {
        // get throws NoSuchElementException if no EtsyShop was loaded, which fails the test at
        // that point.
        return (EtsyShop) main.shops.stream().filter(s -> s instanceof EtsyShop).findFirst().get();
    }

    @Test
    void startLoadsEachSavedShopByItsType() {
        Main main = new Main();
        main.getData();

        // One shop for each node written in saveTwoShops.
        assertEquals(2, main.shops.size());
        EtsyShop etsy = etsyShop(main);
        assertEquals("saved.access", etsy.getAccessToken());
        assertEquals("saved.refresh", etsy.getRefreshToken());
        assertEquals(LocalDateTime.parse("2099-05-01T10:15:30"), etsy.getTokenExpiresOn());
        assertEquals("990", etsy.shop_id);
        WooShop woo = (WooShop) main.shops.stream().filter(s -> s instanceof WooShop).findFirst().get();
        assertEquals("Woo Shop", woo.shop_name);
        assertEquals("ck_123", woo.getKey());
        assertEquals("cs_456", woo.getSecret());
    }

    @Test
    void startMigratesALegacyTokenAndLoadsTheShop() {
        // Rewrites the node from saveTwoShops with a shop id the Etsy server knows and an access
        // token that has no refresh token beside it.
        Preferences legacy = prefs.node("Etsy Shop");
        legacy.put("shop_id", "61234");
        legacy.put("access_token", "legacy.51234.oauth1");
        legacy.remove("refresh_token");
        Main main = new Main();
        main.getData();

        // After getData the node must hold a refresh token, a different access token and a future
        // expiry, which shows the new tokens were saved back.
        assertFalse(legacy.get("refresh_token", "").isEmpty());
        assertNotEquals("legacy.51234.oauth1", legacy.get("access_token", ""));
        assertTrue(LocalDateTime.parse(legacy.get("expires_on", "")).isAfter(LocalDateTime.now()));
        EtsyShop shop = etsyShop(main);
        // These details come from the Etsy server for shop 61234, not from the preferences, where
        // the name is "Etsy Shop".
        assertEquals("ClayCornerStudio", shop.shop_name);
        assertEquals("EUR", shop.currency_code);
        assertEquals(List.of(new Locale("de"), new Locale("fr")), shop.languages);
        assertEquals(List.of("returns only, 30 days", "returns and exchanges, 14 days"),
                shop.return_policies.stream().map(r -> r.label).collect(Collectors.toList()));
        assertEquals("Bowls", shop.sections.get(1).name);
        EtsyShippingProfile standard = shop.shipping_templates.get(0);
        assertEquals("DE", standard.origin_country.code);
        assertEquals("10115", standard.postal_code);
        assertEquals(List.of("Germany", "European Union", "United States"),
                standard.destinations.stream().map(d -> d.name).collect(Collectors.toList()));
        assertEquals("dhl_paket", standard.destinations.get(0).mail_class);
        assertEquals("Priority", standard.upgrades.get(1).name);
        // carriers_map sits on the static Main.etsy_connect, so it is read from the class rather
        // than from main.
        assertEquals("DHL", Main.etsy_connect.carriers_map.get("DE").get(0).name);
    }

    @Test
    void startRefreshesAnExpiredToken() throws Exception {
        // Signs in first to get tokens the server accepts, then saves them with a 2020 expiry so
        // that getData must treat them as expired.
        EtsyShop signed_in = StandIns.signIn();
        Preferences expired = prefs.node("Etsy Shop");
        expired.put("shop_id", "61234");
        expired.put("access_token", signed_in.getAccessToken());
        expired.put("refresh_token", signed_in.getRefreshToken());
        expired.put("expires_on", "2020-01-01T00:00");
        Main main = new Main();
        main.getData();

        // The refresh must issue a new refresh token, and the shop and the preferences must hold
        // the same new access token.
        assertNotEquals(signed_in.getRefreshToken(), expired.get("refresh_token", ""));
        assertEquals(etsyShop(main).getAccessToken(), expired.get("access_token", ""));
        assertTrue(LocalDateTime.parse(expired.get("expires_on", "")).isAfter(LocalDateTime.now()));
        assertEquals("ClayCornerStudio", etsyShop(main).shop_name);
    }

    @Test
    void startEndsInMainFrameListingTheShops() throws Exception {
        // Main.start builds windows, so it runs inside Fx.call and the stage is handed back to the
        // test thread.
        Stage stage = Fx.call(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        Node list = null;
        // The list can appear after start returns, so this polls every 50 ms for up to 200 tries,
        // about 10 seconds. If it is never found, list stays null and the first Fx.call on it
        // fails.
        for (int i = 0; i < 200 && list == null; i++) {
            Thread.sleep(50);
            list = Fx.call(() -> stage.getScene().getRoot().lookup("#lv_shops"));
        }
        ListView<?> shops = (ListView<?>) list;
        // Copies the items on the FX thread so the checks below read a list that cannot change
        // under them.
        List<?> items = Fx.call(() -> List.copyOf(shops.getItems()));
        assertEquals(2, items.size());
        // Each entry is the shop name followed by its type in brackets.
        assertTrue(items.contains("Etsy Shop (Etsy)"));
        assertTrue(items.contains("Woo Shop (WooCommerce)"));
        // start is expected to give the stage at least one icon.
        assertFalse(Fx.call(() -> stage.getIcons().isEmpty()));
        Fx.run(stage::close);
    }

    @Test
    void anEtsyShopAddedWithTheCodeOfItsLinkIsSavedForTheNextStart() throws Exception {
        Main main = new Main();
        main.getData();
        Parent root = Fx.mainFrame(main.shops);
        TextField link = (TextField) root.lookup("#tf_link");
        TextField code = (TextField) root.lookup("#tf_code");
        ListView<?> shops = (ListView<?>) root.lookup("#lv_shops");
        // First attempt: a made-up code must be refused with a message, and no preferences node
        // may be added, so the two from saveTwoShops remain.
        Fx.fire(root, "#bt_add_etsy_shop");
        Fx.run(() -> code.setText("not-a-code"));
        Fx.fire(root, "#bt_connect");
        assertTrue(((Label) root.lookup("#label_message")).getText().startsWith("The code was not accepted"));
        assertEquals(2, prefs.childrenNames().length);

        Fx.fire(root, "#bt_add_etsy_shop");
        // After the add button is pressed the link field holds the sign-in link; the text is read
        // on the FX thread, and codeFor fetches that page and extracts its code.
        String pasted = StandIns.codeFor(Fx.call(link::getText));
        Fx.run(() -> code.setText(pasted));
        Fx.fire(root, "#bt_connect");

        // Index 2 because the new shop is listed after the two loaded at start.
        assertEquals("ClayCornerStudio (Etsy)", Fx.call(() -> shops.getItems().get(2)));
        assertEquals("Standard", Fx.call(() -> ((ListView<?>) root.lookup("#lv_profiles")).getItems().get(0).toString()));
        // The new shop is saved under a node named after its shop name, with its type, ids and
        // currency.
        Preferences saved = prefs.node("ClayCornerStudio");
        assertEquals("Etsy", saved.get("type", ""));
        assertEquals("51234", saved.get("user_id", ""));
        assertEquals("61234", saved.get("shop_id", ""));
        assertEquals("EUR", saved.get("currency_code", ""));
        // A fresh Main that reads the same preferences must find the shop with the saved refresh
        // token, a token that has not expired and its shipping profile.
        Main next = new Main();
        next.getData();
        EtsyShop loaded = (EtsyShop) next.shops.stream().filter(s -> s.shop_name.equals("ClayCornerStudio")).findFirst().get();
        assertEquals(saved.get("refresh_token", ""), loaded.getRefreshToken());
        assertFalse(loaded.hasTokenExpired());
        assertEquals("Standard", loaded.shipping_templates.get(0).title);
    }
}
