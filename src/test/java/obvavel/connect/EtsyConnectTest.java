package obvavel.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EtsyConnectTest {

    @Test
    void whoWhatAndWhenAreLookedUpByKeyOrShownText() {
        EtsyConnect ec = new EtsyConnect();
        ec.setEtsyConstants();

        assertEquals("I did", ec.getWhos("i_did").toString());
        assertEquals("collective", ec.getWhos("A member of my shop").getOriginal());
        assertEquals("2010-2019", ec.getWhens("2010_2019").toString());
        assertEquals("A supply or tool to make things", ec.getWhats("true").toString());
        assertNull(ec.getWhens("2030s"));
    }
}
