/*
 * Exercises the listing-shipping screen and the shipping-profile edit screen by loading their
 * FXML, entering values and choices through helper calls, and checking both the controls and the
 * profiles the Etsy connection reads back afterwards. signIn runs once before all tests and fills
 * the static shop es. Every helper and test reads and changes that one shop, so profiles created
 * or saved in one test stay in es.shipping_templates for the tests after it. place, destination
 * and profile build test data from the country and region maps of Main.etsy_connect. listingView
 * and editView open a screen and return its controller, and select, remove and the Fx calls take
 * the place of user input.
 */
package obvavel.views.etsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvavel.Fx;
import obvavel.Main;
import obvavel.StandIns;
import obvavel.data_types.Location;
import obvavel.data_types.Shop;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShippingUpgrade;
import obvavel.data_types.etsy.EtsyShop;

class ShippingScreensTest {
    /**
     * Filled once by signIn and never reset between tests.
     */
    static EtsyShop es;

    @BeforeAll
    static void signIn() throws Exception {
        es = StandIns.signIn();
        Main.etsy_connect.getShopsBasicInfo(es);
    }

    static Location place(String code) {
        // The case of the first letter picks the map: "DE", "US" and "FR" are looked up as
        // countries, and lower-case "eu" as a region.
        return Character.isUpperCase(code.charAt(0)) ? Main.etsy_connect.countries_map.get(code) : Main.etsy_connect.regions_map.get(code);
    }

    static EtsyShippingDestination destination(String code, float primary, float secondary, int min, int max) {
        EtsyShippingDestination d = new EtsyShippingDestination(place(code), primary, secondary);
        d.min_delivery_days = min;
        d.max_delivery_days = max;
        return d;
    }

    /**
     * A profile in weeks with destinations Germany (the origin), the EU and the US and an
     * international upgrade.
     */
    static EtsyShippingProfile profile(String title) {
        EtsyShippingProfile p = new EtsyShippingProfile(title);
        p.origin_country = place("DE");
        p.min_processing = 1;
        p.max_processing = 2;
        p.processing_time_unit = "weeks";
        p.destinations.add(destination("DE", 5f, 1f, 1, 2));
        p.destinations.add(destination("eu", 10f, 2f, 3, 6));
        p.destinations.add(destination("US", 20f, 5f, 5, 10));
        // Built with false as its second argument; after an edit, the stored copy of this upgrade
        // is expected to report isDomestic() false.
        EtsyShippingUpgrade airmail = new EtsyShippingUpgrade("Airmail", false, 8f, 2f);
        airmail.min_delivery_days = 2;
        airmail.max_delivery_days = 4;
        p.upgrades.add(airmail);
        return p;
    }

    /**
     * Loads the listing screen for the given profile, shows it and hands back its controller;
     * tests then drive its shipping_viewController directly.
     */
    static EtsyListingViewController listingView(EtsyShippingProfile p) throws Exception {
        return Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("views/etsy/EtsyListingView.fxml"));
            Parent root = loader.load();
            EtsyListingViewController c = loader.getController();
            c.setData(es, p);
            show(root);
            return c;
        });
    }

    /**
     * Works like listingView for the edit screen, which is given only the shop.
     */
    static ShippingEditViewController editView() throws Exception {
        return Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("views/etsy/ShippingEditView.fxml"));
            Parent root = loader.load();
            ShippingEditViewController c = loader.getController();
            c.setData(es);
            show(root);
            return c;
        });
    }

    /**
     * Shown as the program shows its screens, after setData: combo boxes act on a selection only
     * once they are shown.
     */
    static void show(Parent root) {
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.show();
    }

    static List<String> names(ObservableList<?> items) {
        // Items are compared by their toString text, so carrier and mail class lists are checked
        // by the names they show.
        return items.stream().map(Object::toString).collect(Collectors.toList());
    }

    static void select(ComboBox<?> cb, Object item) throws Exception {
        // The cast lets one helper select a Location, a String or a list entry in any combo box.
        Fx.run(() -> ((ComboBox<Object>) cb).getSelectionModel().select(item));
    }

    static void remove(Node row) throws Exception {
        // Fires the first node under the row that has the button style class, which is taken to be
        // the row's remove button.
        Fx.run(() -> ((Button) row.lookup(".button")).fire());
    }

    /**
     * The profile the last Save uploaded, as the Etsy stand-in now holds it.
     */
    static EtsyShippingProfile lastSaved() {
        // The id is read before the refresh, while the newest local entry is still the one just
        // saved. The lookup then relies on a profile built from that id alone being equal to the
        // stored one.
        long id = es.shipping_templates.lastElement().id;
        Main.etsy_connect.getShopShippingProfiles(es);
        return es.shipping_templates.get(es.shipping_templates.indexOf(new EtsyShippingProfile(id)));
    }

    /**
     * Goes through the main window. Saving an unchanged profile uploads nothing, while any edit
     * turns the label to custom, and a save then uploads a copy whose title has (custom) appended.
     */
    @Test
    void listingShippingShowsTheSelectedProfileAndSavesAChangedOneAsCustom() throws Exception {
        Parent main = Fx.mainFrame(new Vector<Shop>(List.of(es)));
        Fx.run(() -> ((ListView<?>) main.lookup("#lv_shops")).getSelectionModel().select(0));
        Fx.run(() -> ((ListView<?>) main.lookup("#lv_profiles")).getSelectionModel().select(0));
        Fx.fire(main, "#bt_listing_shipping");
        Parent listing = Fx.window("Listing shipping");
        Label shown = (Label) listing.lookup("#label_shipping_profile");
        VBox rows = (VBox) listing.lookup("#destinations_panel");
        assertEquals("Standard", shown.getText());
        assertEquals("10115", ((TextField) listing.lookup("#tf_postal_code")).getText());
        TextField germany = (TextField) rows.getChildren().get(0).lookup("#tf_primary_cost");
        assertEquals("4.9", germany.getText());
        // The count before saving the unchanged profile; the same count afterwards means nothing
        // was uploaded.
        int stored = es.shipping_templates.size();
        Fx.fire(listing, "#bt_save");
        assertEquals("Standard", shown.getText());
        assertEquals(stored, es.shipping_templates.size());

        // Changing a cost from 4.9 to 5.50 is enough to turn the label to custom. The save then
        // shows the title with (custom) appended, and the stored copy holds 5.5.
        Fx.run(() -> germany.setText("5.50"));
        assertEquals("custom", shown.getText());
        Fx.fire(listing, "#bt_save");
        assertEquals("Standard (custom)", shown.getText());
        EtsyShippingProfile edited = lastSaved();
        assertEquals("Standard (custom)", edited.title);
        assertEquals(5.5f, edited.destinations.get(0).getPrimaryCost());
        // After a save, any further edit turns the label back to custom.
        Fx.run(() -> germany.setText("6"));
        assertEquals("custom", shown.getText());

        // Adding France appends a row without delivery days, so the next save is refused and that
        // row's min field is marked.
        select((ComboBox<?>) listing.lookup("#cb_destination"), place("FR"));
        assertEquals("custom", shown.getText());
        Fx.fire(listing, "#bt_save");
        assertEquals("Incorrect shipping information.", ((Label) listing.lookup("#label_error")).getText());
        // Row 3 is France, after Germany, the European Union and the United States.
        TextField min = (TextField) rows.getChildren().get(3).lookup("#tf_min_delivery_days");
        assertTrue(min.getStyleClass().contains("textfield_error"));

        Fx.run(() -> {
            min.setText("3");
            ((TextField) rows.getChildren().get(3).lookup("#tf_max_delivery_days")).setText("6");
        });
        // Once France has 3 to 6 days, the save goes through under the same (custom) title. The
        // stored copy keeps the 6 set earlier and all four destinations in order.
        Fx.fire(listing, "#bt_save");
        assertEquals("Standard (custom)", shown.getText());
        EtsyShippingProfile saved = lastSaved();
        assertEquals("Standard (custom)", saved.title);
        assertEquals(List.of("Germany", "European Union", "United States", "France"),
                saved.destinations.stream().map(d -> d.name).collect(Collectors.toList()));
        assertEquals(6f, saved.destinations.get(0).getPrimaryCost());
        assertFalse(saved.upgrades.get(1).isDomestic());
    }

    /**
     * Creates a profile titled Edit me through etsy_connect and edits it from the main frame.
     * place is its index in the refreshed list, and the edited copy is expected to take that
     * index.
     */
    @Test
    void editingAProfileReplacesItWithTheEditedCopy() throws Exception {
        long old_id = Main.etsy_connect.createShippingProfile(profile("Edit me"), es);
        Main.etsy_connect.getShopShippingProfiles(es);
        int place = es.shipping_templates.indexOf(new EtsyShippingProfile(old_id));
        Parent main = Fx.mainFrame(new Vector<Shop>(List.of(es)));
        Fx.run(() -> ((ListView<?>) main.lookup("#lv_shops")).getSelectionModel().select(0));
        Fx.run(() -> ((ListView<?>) main.lookup("#lv_profiles")).getSelectionModel().select(place));
        Fx.fire(main, "#bt_edit_shipping_profile");
        Parent edit = Fx.window("Edit shipping profile Edit me");
        ComboBox<?> destinations = (ComboBox<?>) edit.lookup("#cb_destination");
        ObservableList<Node> rows = ((VBox) edit.lookup("#destinations_panel")).getChildren();

        // Rows follow the order of selection: 0 is the European Union, 1 is Germany and 2 is
        // France.
        select(destinations, place("eu"));
        select(destinations, place("DE"));
        select(destinations, place("FR"));
        ShippingEditEntryHBox eu = (ShippingEditEntryHBox) rows.get(0);
        ShippingEditEntryHBox de = (ShippingEditEntryHBox) rows.get(1);
        ShippingEditEntryHBox fr = (ShippingEditEntryHBox) rows.get(2);
        // The European Union is set to be dropped and Germany's primary cost raised by 1.5, from 5
        // to 6.5. France is new and still has no costs, so the first apply is refused.
        Fx.run(() -> {
            eu.cb_options.getSelectionModel().select("remove");
            de.cb_options.getSelectionModel().select("edit");
            de.cb_price_primary.getSelectionModel().select("increase by");
            de.tf_edit_primary.setText("1.5");
        });
        Fx.fire(edit, "#bt_apply");
        assertEquals("Please enter the shipping costs for each destination", ((Label) edit.lookup("#label_error")).getText());

        Fx.run(() -> {
            fr.tf_primary_cost.setText("7");
            fr.tf_secondary_cost.setText("2");
            fr.tf_delivery_min.setText("2");
            fr.tf_delivery_max.setText("5");
        });
        // With France complete, apply closes the window. The profile at place is replaced by one
        // with a new id, and the old id is gone after a refresh.
        Fx.fire(edit, "#bt_apply");

        assertNull(Fx.window("Edit shipping profile Edit me"));
        EtsyShippingProfile updated = es.shipping_templates.get(place);
        assertNotEquals(old_id, updated.id);
        Main.etsy_connect.getShopShippingProfiles(es);
        assertFalse(es.shipping_templates.contains(new EtsyShippingProfile(old_id)));
        EtsyShippingProfile stored = es.shipping_templates.get(es.shipping_templates.indexOf(updated));
        // The stored copy keeps the weeks unit and the international upgrade, drops the European
        // Union and lists France after the United States.
        assertEquals("weeks", stored.processing_time_unit);
        assertEquals(List.of("Germany", "United States", "France"),
                stored.destinations.stream().map(d -> d.name).collect(Collectors.toList()));
        assertEquals(6.5f, stored.destinations.get(0).getPrimaryCost());
        assertFalse(stored.upgrades.get(0).isDomestic());
    }

    /**
     * Builds a profile from nothing on the listing screen: each destination or upgrade appears
     * once, and the origin row cannot be removed.
     */
    @Test
    void destinationsAndUpgradesAreAddedOnceAndRemovedButNotTheOrigin() throws Exception {
        EtsyListingViewController c = listingView(new EtsyShippingProfile());
        ShippingViewController v = c.shipping_viewController;
        select(v.cb_origin, place("DE"));
        // France is chosen twice, and the second choice adds nothing. Germany comes first,
        // although it is never chosen as a destination, because choosing it as origin adds its
        // row.
        select(v.cb_destination, place("FR"));
        select(v.cb_destination, place("eu"));
        select(v.cb_destination, place("FR"));
        assertEquals(List.of("Germany", "France", "European Union"), v.destinations.stream().map(d -> d.name).collect(Collectors.toList()));
        assertEquals("custom", c.label_shipping_profile.getText());

        // Row 0 is the origin, Germany, and removing it is expected to do nothing. Row 1 is
        // therefore still France, and removing it leaves two rows.
        remove(v.destinations_panel.getChildren().get(0));
        remove(v.destinations_panel.getChildren().get(1));
        assertEquals(List.of("Germany", "European Union"), v.destinations.stream().map(d -> d.name).collect(Collectors.toList()));
        assertEquals(2, v.destinations_panel.getChildren().size());

        // Express is chosen as an international, then a domestic, then again an international
        // upgrade. The repeat adds nothing, leaving 2, and removing the first row leaves the
        // domestic one.
        select(v.cb_upgrade, "International");
        select(v.cb_upgrade_name, "Express");
        select(v.cb_upgrade, "Domestic");
        select(v.cb_upgrade_name, "Express");
        select(v.cb_upgrade, "International");
        select(v.cb_upgrade_name, "Express");
        assertEquals(2, v.upgrades.size());
        remove(v.upgrades_panel.getChildren().get(0));
        assertEquals(1, v.upgrade_controllers.size());
        assertTrue(v.upgrade_controllers.get(0).getShippingUpgradeBasicInfoFromView().isDomestic());
    }

    /**
     * Carrier lists follow the origin country. With Germany as origin the rows offer two carriers
     * after an empty entry, and the first carrier's mail class depends on the destination: a
     * domestic one for Germany and an international one for the United States.
     */
    @Test
    void aNewOriginLoadsItsCarriersIntoTheRows() throws Exception {
        ShippingViewController v = listingView(profile("Carriers")).shipping_viewController;
        ShippingDestinationController de = v.destination_controllers.get(0);
        ShippingDestinationController us = v.destination_controllers.get(2);
        assertEquals(List.of("", "DHL", "Deutsche Post"), names(de.cb_carrier.getItems()));
        select(de.cb_carrier, de.cb_carrier.getItems().get(1));
        assertEquals(List.of("DHL Paket"), names(de.cb_mail_class.getItems()));
        select(us.cb_carrier, us.cb_carrier.getItems().get(1));
        assertEquals(List.of("DHL Paket International"), names(us.cb_mail_class.getItems()));

        // A new origin replaces the carriers of every destination row and upgrade and clears a
        // carrier chosen before, so Germany's row reads carrier id 0.
        select(v.cb_origin, place("US"));

        assertEquals(List.of("", "USPS"), names(us.cb_carrier.getItems()));
        assertEquals(List.of("", "USPS"), names(v.upgrade_controllers.get(0).cb_carrier.getItems()));
        assertEquals(0, de.getSelectedCarrierId());
        select(us.cb_carrier, us.cb_carrier.getItems().get(1));
        assertEquals(List.of("Priority Mail"), names(us.cb_mail_class.getItems()));
    }

    /**
     * The to list holds an empty entry and then every value from the chosen from up to 10, on both
     * screens: 4 gives 4 to 10, and 7 gives 7 to 10.
     */
    @Test
    void theProcessingTimeToListStartsAtTheChosenFrom() throws Exception {
        ShippingViewController v = listingView(new EtsyShippingProfile()).shipping_viewController;
        ShippingEditViewController e = editView();
        select(v.cb_processing_time_from, "4");
        select(e.cb_processing_time_from, "7");

        assertEquals(List.of("", "4", "5", "6", "7", "8", "9", "10"), v.cb_processing_time_to.getItems());
        assertEquals(List.of("", "7", "8", "9", "10"), e.cb_processing_time_to.getItems());
    }

    /**
     * getData returns null while any field is bad, sets error_message and marks the bad controls
     * with the error style class. Each call marks afresh, so a control fixed since the last call
     * loses its mark.
     */
    @Test
    void theShippingViewMarksBadFieldsAndGivesNoProfile() throws Exception {
        ShippingViewController v = listingView(new EtsyShippingProfile()).shipping_viewController;
        assertNull(Fx.call(v::getData));
        assertEquals("Incorrect shipping information.", v.error_message);
        assertTrue(v.cb_processing_time_from.getStyleClass().contains("combobox_error"));
        assertTrue(v.cb_origin.getStyleClass().contains("combobox_error"));

        select(v.cb_origin, place("DE"));
        select(v.cb_processing_time_from, "1");
        select(v.cb_processing_time_to, "2");
        ShippingDestinationController de = v.destination_controllers.get(0);
        // "abc" is not a number, and a carrier without a mail class is incomplete. The min
        // delivery field stays unmarked once a carrier is chosen.
        Fx.run(() -> de.tf_primary_cost.setText("abc"));
        select(de.cb_carrier, de.cb_carrier.getItems().get(1));
        assertNull(Fx.call(v::getData));
        assertTrue(de.tf_primary_cost.getStyleClass().contains("textfield_error"));
        assertTrue(de.cb_mail_class.getStyleClass().contains("combobox_error"));
        assertFalse(de.tf_min_delivery_days.getStyleClass().contains("textfield_error"));
        assertFalse(v.cb_origin.getStyleClass().contains("combobox_error"));

        Fx.run(() -> de.tf_primary_cost.setText("3.5"));
        // With a number and the first mail class, a profile is returned: the cost reads as 3.5 and
        // the mail class as the code dhl_paket.
        select(de.cb_mail_class, de.cb_mail_class.getItems().get(0));
        EtsyShippingDestination read = Fx.call(v::getData).destinations.get(0);
        assertEquals(3.5f, read.getPrimaryCost());
        assertEquals("dhl_paket", read.mail_class);
    }

    /**
     * isDataCorrect reports one message at a time, for the first problem met, in this order:
     * processing times, costs, a secondary cost above the primary, delivery times of new rows,
     * then missing edit amounts.
     */
    @Test
    void theEditViewNamesTheFirstBadRow() throws Exception {
        ShippingEditViewController e = editView();
        select(e.cb_processing_time_from, "3");
        assertFalse(e.isDataCorrect());
        assertEquals("Please choose both processing times", e.error_message);
        select(e.cb_processing_time_to, "5");
        select(e.cb_destination, place("FR"));
        ShippingEditEntryHBox row = e.destination_boxes.get(0);
        assertFalse(e.isDataCorrect());
        assertEquals("Please enter the shipping costs for each destination", e.error_message);
        Fx.run(() -> {
            row.tf_primary_cost.setText("3");
            row.tf_secondary_cost.setText("5");
        });
        assertFalse(e.isDataCorrect());
        assertEquals("The shipping cost for additional items cannot be more than for one item", e.error_message);
        Fx.run(() -> row.tf_secondary_cost.setText("1"));
        assertFalse(e.isDataCorrect());
        assertEquals("Please provide delivery times for new shipping destinations", e.error_message);

        // Once the row is switched to edit, only the amount for the chosen secondary change is
        // missing; with 2, the data is correct.
        Fx.run(() -> {
            row.cb_options.getSelectionModel().select("edit");
            row.cb_price_secondary.getSelectionModel().select("set to");
        });
        assertFalse(e.isDataCorrect());
        assertEquals("Please enter the amount you want to change the shipping cost for additional items", e.error_message);
        Fx.run(() -> row.tf_edit_secondary.setText("2"));
        assertTrue(e.isDataCorrect());
    }

    /**
     * Five rows, from DE, US, eu, FR and IT, cover each row option. The result is built from
     * profile("Edited"), where Germany costs 5 and 1 with 1 to 2 days and the United States costs
     * 20 and 5.
     */
    @Test
    void editRowsAddSetIncreaseReduceAndRemove() throws Exception {
        ShippingEditViewController e = editView();
        for (String code : List.of("DE", "US", "eu", "FR", "IT")) {
            select(e.cb_destination, place(code));
        }
        Vector<ShippingEditEntryHBox> rows = e.destination_boxes;
        Fx.run(() -> {
            rows.get(0).cb_options.getSelectionModel().select("edit");
            // Germany: 5 plus 1.5 gives 6.5, and the secondary is set outright to 0.5. Only the
            // max delivery day changes, to 3, so min stays 1.
            rows.get(0).cb_price_primary.getSelectionModel().select("increase by");
            rows.get(0).tf_edit_primary.setText("1.5");
            rows.get(0).cb_price_secondary.getSelectionModel().select("set to");
            rows.get(0).tf_edit_secondary.setText("0.5");
            rows.get(0).tf_delivery_max.setText("3");
            rows.get(1).cb_options.getSelectionModel().select("edit");
            // United States: 20 reduced by 25 would be -5, but the result is expected to stop at
            // 0, and its secondary of 5 is left untouched.
            rows.get(1).cb_price_primary.getSelectionModel().select("reduce by");
            rows.get(1).tf_edit_primary.setText("25");
            // The European Union row is set to remove, so it is left out of the result although
            // its row stays on screen; France is new, with 7 and 2.
            rows.get(2).cb_options.getSelectionModel().select("remove");
            rows.get(3).tf_primary_cost.setText("7");
            rows.get(3).tf_secondary_cost.setText("2");
        });
        // Italy's remove button takes its row off the screen and out of destinations at once,
        // leaving four.
        remove(rows.get(4));
        assertEquals(4, e.destinations_panel.getChildren().size());
        assertEquals(4, e.destinations.size());

        // The European Union is dropped from the base profile and Italy was removed, so Germany,
        // the United States and France remain, and the weeks unit is kept.
        EtsyShippingProfile p = Fx.call(() -> e.getUpdatedShippingTemplate(profile("Edited")));

        assertEquals(List.of("Germany", "United States", "France"), p.destinations.stream().map(d -> d.name).collect(Collectors.toList()));
        EtsyShippingDestination de = p.destinations.get(0);
        assertEquals(6.5f, de.getPrimaryCost());
        assertEquals(0.5f, de.getSecondaryCost());
        assertEquals(1, de.min_delivery_days);
        assertEquals(3, de.max_delivery_days);
        assertEquals(0f, p.destinations.get(1).getPrimaryCost());
        assertEquals(5f, p.destinations.get(1).getSecondaryCost());
        assertEquals(7f, p.destinations.get(2).getPrimaryCost());
        assertEquals("weeks", p.processing_time_unit);
    }
}
