package obvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import obvavel.data_types.Shop;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.woo.WooShop;

class MainTest {

    @BeforeEach
    void saveTwoShops() throws Exception {
        Preferences prefs = Preferences.userRoot().node("/shopster");
        for (String name : prefs.childrenNames()) {
            prefs.node(name).removeNode();
        }
        Preferences etsy = prefs.node("Etsy Shop");
        etsy.put("type", "Etsy");
        etsy.put("shop_name", "Etsy Shop");
        etsy.put("shop_id", "990");
        etsy.put("access_token", "saved.access");
        etsy.put("refresh_token", "saved.refresh");
        etsy.put("expires_on", "2099-05-01T10:15:30");
        Preferences woo = prefs.node("Woo Shop");
        woo.put("type", "WooCommerce");
        woo.put("shop_name", "Woo Shop");
        woo.put("key", "ck_123");
        woo.put("secret", "cs_456");
        prefs.flush();
    }

    @Test
    void startLoadsEachSavedShopByItsType() {
        Main main = new Main();
        main.getData();

        assertEquals(2, main.shops.size());
        EtsyShop etsy = (EtsyShop) main.shops.stream().filter(s -> s instanceof EtsyShop).findFirst().get();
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
    void startEndsInMainFrameListingTheShops() throws Exception {
        Stage stage = Fx.call(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        Node list = null;
        for (int i = 0; i < 200 && list == null; i++) {
            Thread.sleep(50);
            list = Fx.call(() -> stage.getScene().getRoot().lookup("#lv_shops"));
        }
        ListView<?> shops = (ListView<?>) list;
        List<?> items = Fx.call(() -> List.copyOf(shops.getItems()));
        assertEquals(2, items.size());
        assertTrue(items.contains("Etsy Shop (Etsy)"));
        assertTrue(items.contains("Woo Shop (WooCommerce)"));
        assertFalse(Fx.call(() -> stage.getIcons().isEmpty()));
        Fx.run(stage::close);
    }
}
