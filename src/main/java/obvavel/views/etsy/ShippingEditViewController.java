/*
 * JavaFX controller for a form that edits an Etsy shipping profile: processing-time range and
 * unit, origin country, postal code, and a list of per-destination rows. initialize fills the
 * combo boxes from Main.etsy_connect's country and region lists, and adds key handlers that scroll
 * each popup to the first location starting with the pressed key. Picking a destination adds a
 * ShippingEditEntryHBox row; the row is tracked in destinations_panel, destinations and
 * destination_boxes, and a remove event takes it out of all three. Creating a row reads the shop's
 * currency code, so setData needs to run before a destination is picked. The caller checks
 * isDataCorrect, reading error_message on failure, then calls getUpdatedShippingTemplate to apply
 * the form to a profile in place.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.layout.VBox;

import obvavel.Main;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;

import util.RemoveOptionClickedEvent;

public class ShippingEditViewController implements Initializable {
    @FXML
    ComboBox cb_origin;
    @FXML
    ComboBox cb_processing_time;
    @FXML
    ComboBox cb_processing_time_from;
    @FXML
    ComboBox cb_processing_time_to;
    @FXML
    ComboBox cb_destination;
    @FXML
    Label label_from;
    @FXML
    Label label_to;
    @FXML
    RadioButton rb_business_days;
    @FXML
    RadioButton rb_weeks;
    @FXML
    VBox destinations_panel;
    @FXML
    TextField tf_postal_code;
    
    /**
     * Kept in step with destination_boxes: each shown row adds its destination here, and the
     * list's contains check, which uses the destination's equals, stops one destination from
     * getting two rows.
     */
    Vector<EtsyShippingDestination> destinations = new Vector<>();
    Vector<ShippingEditEntryHBox> destination_boxes = new Vector<>();
    EtsyShop shop = null;
    /**
     * Public so the caller can show it after isDataCorrect returns false.
     */
    public String error_message = "";
    
    // Index of the first location whose name starts with the given text, or -1
    private int findPositionOfLetterInEtsyLocationCombobox(ComboBox cb, String letter) {
        // Linear scan over the items; the caller passes a lowercased key name, so the match
        // ignores case, e.g. pressing G gives "g" and finds the first name starting with g.
        for (int i = 0; i < cb.getItems().size(); i++) {
            Location el = (Location) cb.getItems().get(i);
            if (el.name.toLowerCase().startsWith(letter)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The blank first entry means "no choice"; later checks treat index 0 as unset by testing
        // for an index greater than 0.
        ObservableList<String> options = 
            FXCollections.observableArrayList(
               "",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10"
            );
        cb_processing_time_from.getItems().setAll(options);
        cb_processing_time_to.getItems().setAll(options);
        // The blank location at index 0 means "keep the current origin", matching the index > 0
        // test in getUpdatedShippingTemplate.
        cb_origin.getItems().add(new Location("", "", false));
        cb_origin.getItems().addAll(Main.etsy_connect.countries);
        // Only scrolls the open popup's list to the match; it does not change the selection.
        cb_origin.setOnKeyPressed((e) -> {
            int i = findPositionOfLetterInEtsyLocationCombobox(cb_origin, e.getCode().toString().toLowerCase());
            if (i != -1) {
                ComboBoxListViewSkin<?> skin = (ComboBoxListViewSkin<?>) 
                        cb_origin.getSkin();
                ((ListView) skin.getPopupContent()).scrollTo(i);
            }
        });
        // Destination items are ordered: blank, regions, a "----------" separator, then countries.
        cb_destination.getItems().add(new Location("", "", false));
        cb_destination.getItems().addAll(Main.etsy_connect.regions);
        cb_destination.getItems().add(new Location("----------", "", false));
        cb_destination.getItems().addAll(Main.etsy_connect.countries);
        cb_destination.setOnKeyPressed((e) -> {
            int i = findPositionOfLetterInEtsyLocationCombobox(cb_destination, e.getCode().toString().toLowerCase());
            if (i != -1) {
                ComboBoxListViewSkin<?> skin = (ComboBoxListViewSkin<?>) 
                        cb_destination.getSkin();
                ((ListView) skin.getPopupContent()).scrollTo(i);
            }
        });
    }
    
    public void setData(EtsyShop shop) {
        this.shop = shop;
    }
    
    @FXML
    public void onDestinationActionPerformed(ActionEvent event) {
        // Any selection except the separator adds a row whose costs start at 0.
        if (cb_destination.getSelectionModel().getSelectedIndex() >= 0) {
            Location l = (Location) cb_destination.getSelectionModel().getSelectedItem();
            if (! l.name.equals("----------")) {
                showShippingDestination(new EtsyShippingDestination(l, 0, 0));
            } else {
                // The separator can't be a destination, so the selection is cleared; runLater
                // defers this until after the current action event is handled.
                Platform.runLater(()->cb_destination.getSelectionModel().clearSelection());
            }
        }
    }
    
    @FXML
    public void onProcessingTimeFromActionPerformed(ActionEvent event) {
        // Rebuilds the "to" list so it can't go below "from", e.g. choosing 3 leaves "", "3" …
        // "10".
        if (cb_processing_time_from.getSelectionModel().getSelectedIndex() > 0) {
            int selected_value = Integer.parseInt((String) cb_processing_time_from.getSelectionModel().getSelectedItem());
            ArrayList<String> al = new ArrayList<>();
            al.add("");
            for (int i = selected_value; i <= 10; i++) {
                al.add(i + "");
            }
            ObservableList<String> options = 
                FXCollections.observableArrayList(
                   al
                );
            cb_processing_time_to.getItems().setAll(options);
        }
    }
    
    /**
     * Picking a destination that already has a row does nothing.
     */
    private void showShippingDestination(EtsyShippingDestination d) {
        if (! this.destinations.contains(d)) {
            ShippingEditEntryHBox sh = new ShippingEditEntryHBox(d, shop.currency_code);
            // Registered as a filter for Event.ANY, so it sees every event passing through the row
            // but acts only on RemoveOptionClickedEvent, whose source is the row itself.
            EventHandler eventHandler = new EventHandler() {
                @Override
                public void handle(Event t) {
                    if (t instanceof RemoveOptionClickedEvent) {
                        ShippingEditEntryHBox se = (ShippingEditEntryHBox) t.getSource();
                        EtsyShippingDestination el = se.getEtsyShippingDestination();
                        // The row is removed from the panel and from both vectors so they stay in
                        // step.
                        destinations_panel.getChildren().remove(se);
                        destination_boxes.remove(se);
                        destinations.remove(el);
                    }
                }
            };
            sh.addEventFilter(Event.ANY, eventHandler);
            destinations_panel.getChildren().add(sh);
            destinations.add(d);
            destination_boxes.add(sh);
        }
    }
    
    public boolean isDataCorrect() {
        // Reset on every call, so the message always describes only the first field or row that
        // failed.
        error_message = "";
        // A chosen "from" needs a "to" for getUpdatedShippingTemplate; choosing "from" clears "to".
        if (cb_processing_time_from.getSelectionModel().getSelectedIndex() > 0
                && cb_processing_time_to.getSelectionModel().getSelectedIndex() < 1) {
            error_message = "Please choose both processing times";
            return false;
        }
        // Option index 0 rows need full costs and delivery times; index 1 rows need an amount for
        // each cost whose change option is chosen; rows with other indices are not checked.
        for (ShippingEditEntryHBox se : destination_boxes) {
            if (se.cb_options.getSelectionModel().getSelectedIndex() == 0) {
                float p = se.getPrimaryCost();
                float s = se.getSecondaryCost();
                // The row getters return -1 for a missing value.
                if (p == -1 || s == -1) {
                    error_message = "Please enter the shipping costs for each destination";
                    return false;
                }
                // E.g. primary 5 and secondary 7 fails; equal costs pass.
                if (p < s) {
                    error_message = "The shipping cost for additional items cannot be more than for one item";
                    return false;
                }
                int min = se.getDeliveryTimeMin();
                int max = se.getDeliveryTimeMax();
                if (min == -1 || max == -1) {
                    error_message = "Please provide delivery times for new shipping destinations";
                    return false;
                }
            } else if (se.cb_options.getSelectionModel().getSelectedIndex() == 1) {
                if (se.cb_price_primary.getSelectionModel().getSelectedIndex() > 0 &&
                        se.getEditCostPrimary() == -1) {
                    error_message = "Please enter the amount you want to change the primary shipping cost";
                    return false;
                }
                if (se.cb_price_secondary.getSelectionModel().getSelectedIndex() > 0 &&
                        se.getEditCostSecondary() == -1) {
                    error_message = "Please enter the amount you want to change the shipping cost for additional items";
                    return false;
                }
                // The costs are compared only when both change options are at index 1; for other
                // combinations the final costs depend on the profile's current values, so they are
                // not compared here.
                if (se.getEditCostPrimary() != -1 && se.getEditCostSecondary() != -1 &&
                        se.cb_price_primary.getSelectionModel().getSelectedIndex() == 1 &&
                        se.cb_price_secondary.getSelectionModel().getSelectedIndex() == 1 &&
                        se.getEditCostPrimary() < se.getEditCostSecondary()) {
                    error_message = "The shipping cost for additional items cannot be more than for one item";
                    return false;
                }
            }
        }        
        return true;
    }
    
    /**
     * Mutates and returns the given profile, printing it before and after. It relies on
     * isDataCorrect having confirmed a "to" value, since parsing the blank entry throws
     * NumberFormatException.
     */
    public EtsyShippingProfile getUpdatedShippingTemplate(EtsyShippingProfile est) {
        est.print();
        if (cb_processing_time_from.getSelectionModel().getSelectedIndex() > 0) {
            est.min_processing = Integer.parseInt((String) cb_processing_time_from.getSelectionModel().getSelectedItem());
            est.max_processing = Integer.parseInt((String) cb_processing_time_to.getSelectionModel().getSelectedItem());
            // Any state other than the weeks button selected stores "business_days".
            if (rb_weeks.isSelected()) {
                est.processing_time_unit = "weeks";
            } else {
                est.processing_time_unit = "business_days";
            }
        }
        // A new origin clears the stored postal code; a postal code typed in the field then takes
        // its place. E.g. new origin and empty field leaves the postal code empty.
        if (cb_origin.getSelectionModel().getSelectedIndex() > 0) {
            est.origin_country = (Location) cb_origin.getSelectionModel().getSelectedItem();
            est.postal_code = "";
        }
        if (! tf_postal_code.getText().trim().equals("")) {
            est.postal_code = tf_postal_code.getText().trim();
        }
        for (ShippingEditEntryHBox se : destination_boxes) {
            // indexOf matches the row's destination against the profile's list with equals; -1
            // means the profile doesn't have it yet.
            int i = est.destinations.indexOf(se.getEtsyShippingDestination());
            if (se.isAddSelected()) {                
                // Adding a destination the profile already has overwrites its costs and delivery
                // days; otherwise the row's own destination object is appended.
                if (i >= 0) {
                    EtsyShippingDestination el = est.destinations.get(i);
                    el.setPrimaryCost(se.getPrimaryCost());
                    el.setSecondaryCost(se.getSecondaryCost());
                    el.min_delivery_days = se.getDeliveryTimeMin();
                    el.max_delivery_days = se.getDeliveryTimeMax();
                } else {
                    est.destinations.add(se.getEtsyShippingDestination());
                }
            } else if (se.isEditSelected()) {
                // Editing only changes destinations already in the profile; an edit row for an
                // absent destination is ignored.
                if (i >= 0) {
                    EtsyShippingDestination el = est.destinations.get(i);
                    if (se.isPrimarySetSelected()) {
                        el.setPrimaryCost(se.getEditCostPrimary());
                    } else if (se.isPrimaryIncreaseSelected()) {
                        // E.g. a cost of 5 increased by 2 becomes 7; reduced by 8 it would be -3,
                        // which the check below raises to 0.
                        el.setPrimaryCost(el.getPrimaryCost() + se.getEditCostPrimary());
                    } else if (se.isPrimaryReduceSelected()) {
                        el.setPrimaryCost(el.getPrimaryCost() - se.getEditCostPrimary());
                    }
                    if (el.getPrimaryCost() < 0) {
                        el.setPrimaryCost(0);
                    }
                    if (se.isSecondarySetSelected()) {
                        el.setSecondaryCost(se.getEditCostSecondary());
                    } else if (se.isSecondaryIncreaseSelected()) {
                        el.setSecondaryCost(el.getSecondaryCost() + se.getEditCostSecondary());
                    } else if (se.isSecondaryReduceSelected()) {
                        el.setSecondaryCost(el.getSecondaryCost() - se.getEditCostSecondary());
                    }
                    if (el.getSecondaryCost() < 0) {
                        el.setSecondaryCost(0);
                    }
                    // A delivery time left empty (-1) keeps the profile's existing value.
                    if (se.getDeliveryTimeMin() != -1) {
                        el.min_delivery_days = se.getDeliveryTimeMin();
                    }
                    if (se.getDeliveryTimeMax() != -1) {
                        el.max_delivery_days = se.getDeliveryTimeMax();
                    }
                }
            } else if (se.isRemoveSelected()) {
                // Removing a destination the profile lacks is ignored.
                if (i >= 0) {
                    est.destinations.remove(i);
                }
            }
        }
        // Separates the before and after prints of the profile.
        System.out.println("---");
        est.print();
        return est;
    }
}
