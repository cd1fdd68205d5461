/*
 * Checks the key-server calls of Connect through Main.etsy_connect, against the key server that
 * StandIns starts with a single announcement, for version 2.1. Each call returns a boolean, while
 * response_code and response_message on the shared object keep the outcome of the last call.
 */
package obvavel.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvavel.Main;
import obvavel.StandIns;

class ConnectTest {
    static Connect connect;

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
        connect = Main.etsy_connect;
    }

    @Test
    void anActivationKeyIsRefusedWithTheServersReason() {
        // A refusal returns false but still records status 201 and the reason the server gave.
        assertFalse(connect.assignActivationKeyToShop("ClayCornerStudio", "K3Y-0001"));
        assertEquals(201, connect.response_code);
        assertEquals("Activation key refused: this server assigns no keys to ClayCornerStudio", connect.response_message);
    }

    @Test
    void accessIsNotGranted() {
        assertFalse(connect.checkAccessRight("ClayCornerStudio", "K3Y-0001", "2.1", "Linux"));
        // Access that is not granted is expected to leave response_code at -1.
        assertEquals(-1, connect.response_code);
    }

    @Test
    void anAnnouncementIsGivenOnlyForAVersionThatHasOne() {
        assertTrue(connect.checkAnnouncement("2.1"));
        assertEquals("Version 2.1 brings shop sections.", connect.response_message);
        // A version with no entry gives false.
        assertFalse(connect.checkAnnouncement("2.0"));
    }
}
