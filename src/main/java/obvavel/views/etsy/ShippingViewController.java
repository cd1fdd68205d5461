/*
 * JavaFX controller for the shipping part of a listing: it edits processing time, origin country
 * and postal code, plus lists of destination and upgrade rows, each row loaded from its own FXML
 * with its own controller. setData fills the widgets from an EtsyShippingProfile and builds the
 * rows, and the user-driven handlers then add or remove rows. Each edit tells the parent view to
 * switch to a custom profile and resets shipping_profile_id to -1. For each row kind, a controller
 * vector, the panel's children and a data vector are kept index-aligned. getData validates through
 * checkShippingData and either assembles a new profile from the widgets and row controllers or
 * returns null.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import obvavel.Main;
import obvavel.connect.EtsyConnect;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShippingUpgrade;
import obvavel.data_types.etsy.EtsyShop;

/**
 * FXML Controller class Etsy Listing Shipping View
 *
 */
public class ShippingViewController implements Initializable {

    //Gui
    @FXML
    ComboBox cb_origin;
    @FXML
    ComboBox cb_processing_time;
    /**
     * Filled in initialize with a blank entry followed by "1" to "10"; the "to" combo is later
     * narrowed to values not below the chosen "from".
     */
    @FXML
    ComboBox cb_processing_time_from;
    @FXML
    ComboBox cb_processing_time_to;
    @FXML
    ComboBox cb_destination;
    @FXML
    ComboBox cb_upgrade;
    @FXML
    ComboBox cb_upgrade_name;
    @FXML
    Label label_from;
    @FXML
    Label label_to;
    @FXML
    TextField tf_postal_code;
    @FXML
    RadioButton rb_business_days;
    @FXML
    RadioButton rb_weeks;
    @FXML
    VBox destinations_panel;
    @FXML
    VBox upgrades_panel;

    //Etsy Shipping Destinations
    Vector<ShippingDestinationController> destination_controllers = new Vector<>();
    /**
     * Parallel to destination_controllers and the children of destinations_panel: index i in all
     * three describes the same row, which removeDestination relies on.
     */
    Vector<EtsyShippingDestination> destinations = new Vector<>();

    //Etsy Shipping Upgrades
    Vector<ShippingUpgradeController> upgrade_controllers = new Vector<>();
    /**
     * Parallel to upgrade_controllers and the children of upgrades_panel; removeUpgrade removes
     * the same index from all three.
     */
    Vector<EtsyShippingUpgrade> upgrades = new Vector<>();

    //Basic Info
    EtsyShop shop = null;
    EtsyShippingProfile template = null;
    /**
     * Id of the stored profile being shown; -1 marks the data as edited, and getData passes it to
     * the new EtsyShippingProfile.
     */
    long shipping_profile_id = -1;

    // Error
    String error_message = "";

    //Etsy View parent
    EtsyListingViewController parent = null;

    /**
     * The text listener compares new postal-code text against this, so typing the stored code back
     * does not count as a change on that keystroke.
     */
    private String original_postal_code = "";
    boolean triggered_once = false;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The blank first entry sits at index 0, which is why the handlers and checkShippingData
        // treat an index below 1 as no choice.
        ObservableList<String> options = FXCollections.observableArrayList(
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
        
        cb_origin.getItems().setAll(EtsyConnect.countries);
        // Typing a key scrolls the open popup to the first location whose name starts with the key
        // code in lower case, for example pressing G scrolls to the first name beginning with "g".
        cb_origin.setOnKeyPressed((KeyEvent e) -> {
            int i = findPositionOfLetterInEtsyLocationCombobox(cb_origin, e.getCode().toString().toLowerCase());
            if (i != -1) {
                ComboBoxListViewSkin<?> skin = (ComboBoxListViewSkin<?>) cb_origin.getSkin();
                ((ListView) skin.getPopupContent()).scrollTo(i);
            }
        });

        // Separator entries named "----------" split regions from countries;
        // onDestinationActionPerformed spots them by the "-----" prefix and never turns them into
        // rows.
        cb_destination.getItems().add(new Location("----------", "", false));
        cb_destination.getItems().addAll(EtsyConnect.regions);
        cb_destination.getItems().add(new Location("----------", "", false));
        cb_destination.getItems().addAll(EtsyConnect.countries);
        cb_destination.setOnKeyPressed((KeyEvent e) -> {
            int i = findPositionOfLetterInEtsyLocationCombobox(cb_destination, e.getCode().toString().toLowerCase());
            if (i != -1) {
                ComboBoxListViewSkin<?> skin = (ComboBoxListViewSkin<?>) cb_destination.getSkin();
                ((ListView) skin.getPopupContent()).scrollTo(i);
            }
        });

        // Only "International" is read as non-domestic when an upgrade is created.
        cb_upgrade.getItems().add("Domestic");
        cb_upgrade.getItems().add("International");

        cb_upgrade_name.getItems().add("Express");
        cb_upgrade_name.getItems().add("1 Day");
        cb_upgrade_name.getItems().add("Economy");
        cb_upgrade_name.getItems().add("Custom");

    }

    /**
     * Entry point that stores the parent and its shop; the handlers call parent, so this overload
     * has to run before any of them fire.
     */
    public void setData(EtsyListingViewController parent, EtsyShippingProfile template) {
        this.parent = parent;
        shop = this.parent.etsy_shop;
        setData(template);
    }

    public void setData(EtsyShippingProfile template) {
        this.template = template;
        shipping_profile_id = template.id;

        // The text is set before the listener is attached, so filling in the stored code does not
        // itself trigger a switch to a custom profile.
        tf_postal_code.setText(template.postal_code);
        original_postal_code = template.postal_code;
        
        tf_postal_code.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                // For example, with a stored code of "90210", deleting the last digit fires the
                // trigger, while a change that ends back at "90210" does not.
                if (!oldValue.equals(newValue) && !newValue.equals(original_postal_code)){
                    triggerCustomShippingProfileAfterChanges();
                }
            }
        });
        
        // Any exception stops the remaining steps and is only printed, which can leave the view
        // partly filled.
        try {
            // Both values at -1 mean the profile has no processing time, so both combos are left
            // empty.
            if (template.min_processing == -1 && template.max_processing == -1) {
                cb_processing_time_from.getSelectionModel().clearSelection();
                cb_processing_time_to.getSelectionModel().clearSelection();
            } else {
                cb_processing_time_from.getSelectionModel().select("" + template.min_processing);
                cb_processing_time_to.getSelectionModel().select("" + template.max_processing);
                // Any unit other than "business_days" selects the weeks button.
                if (template.processing_time_unit.equals("business_days")) {
                    rb_business_days.setSelected(true);
                } else {
                    rb_weeks.setSelected(true);
                }
            }

            // The origin is selected before any rows are built because addShippingDestination and
            // addShippingUpgrade read the origin's code from this combo.
            int i = cb_origin.getItems().indexOf(template.origin_country);
            if (i != -1) {
                cb_origin.getSelectionModel().select(i);
            }

            for (EtsyShippingDestination esd : template.destinations) {
                addShippingDestination(esd);
            }

            for (EtsyShippingUpgrade esu : template.upgrades) {
                addShippingUpgrade(esu);
            }
        } catch (Exception e) {
            System.out.println("Exception in EtsyListingShippingViewController:setData " + e);
        }
    }

    /**
     * Selecting an origin adds it as a destination row (ignored if already present), clears the
     * postal code, marks the profile custom, fetches the carriers for that country and pushes the
     * new code to every row.
     */
    @FXML
    private void onCbOriginCountryActionPerfomed(ActionEvent event) throws CloneNotSupportedException {
        cb_origin.getStyleClass().remove("combobox_error");
        if (cb_origin.getSelectionModel().getSelectedItem() != null) {
            Location l = (Location) cb_origin.getSelectionModel().getSelectedItem();
            addShippingDestination(new EtsyShippingDestination(l, 0f, 0f));
            // If the stored postal code was not empty, clearing it also fires the text listener
            // and so triggerCustomShippingProfileAfterChanges.
            tf_postal_code.setText("");
            parent.selectCustomShippingProfileAfterChanges();
            shipping_profile_id = -1;
            Main.etsy_connect.getEtsyShippingCarriers(l.code);
            updateShippingCarrierInformationInDestinationAndUpgradeViews(l.code);
        }
    }

    /**
     * Every existing upgrade row and then every destination row re-reads its carrier data for the
     * given origin code.
     */
    private void updateShippingCarrierInformationInDestinationAndUpgradeViews(String origin_country_code) {
        for (ShippingUpgradeController uc : upgrade_controllers) {
            uc.updateShippingCarrierInfo(origin_country_code);
        }
        for (ShippingDestinationController dc : destination_controllers) {
            dc.updateShippingCarrierInfo(origin_country_code);
        }
    }

    @FXML
    public void onDestinationActionPerformed(ActionEvent event) {
        if (cb_destination.getSelectionModel().getSelectedIndex() >= 0) {
            Location l = (Location) cb_destination.getSelectionModel().getSelectedItem();
            // Clearing the selection is deferred with Platform.runLater so it runs after the
            // current action event has finished.
            if (!l.name.startsWith("-----")) {
                boolean added = addShippingDestination(new EtsyShippingDestination(l, 0f, 0f));
                // The profile is marked custom only when a row was actually added, not for a
                // duplicate or a failed load.
                if (added) {
                    parent.selectCustomShippingProfileAfterChanges();
                    shipping_profile_id = -1;
                }
            } else {
                Platform.runLater(() -> {
                    cb_destination.getSelectionModel().clearSelection();
                });
            }
        }
    }

    @FXML
    public void onUpgradeNameActionPerformed(ActionEvent event) {
        // An upgrade is created only once both its type and its name are chosen.
        if (cb_upgrade.getSelectionModel().getSelectedIndex() >= 0
                && cb_upgrade_name.getSelectionModel().getSelectedIndex() >= 0) {

            boolean domestic = true;

            String d = (String) cb_upgrade.getSelectionModel().getSelectedItem();
            if (d.equals("International")) {
                domestic = false;
            }

            boolean added = addShippingUpgrade(new EtsyShippingUpgrade(
                    (String) cb_upgrade_name.getSelectionModel().getSelectedItem(),
                    domestic));
            if (added) {
                parent.selectCustomShippingProfileAfterChanges();
                shipping_profile_id = -1;
            }
        }
    }

    /**
     * Clearing the name lets the user pick the same name again for the other type and still get a
     * name action.
     */
    @FXML
    public void onUpgradeActionPerformed(ActionEvent event) {
        if (cb_upgrade.getSelectionModel().getSelectedIndex() >= 0) {
            cb_upgrade_name.getSelectionModel().clearSelection();
        }
    }

    @FXML
    public void onProcessingTimeFromActionPerformed(ActionEvent event) {

        // Index 0 is the blank entry, so it neither changes the "to" list nor marks the profile
        // custom.
        if (cb_processing_time_from.getSelectionModel().getSelectedIndex() > 0) {
            cb_processing_time_from.getStyleClass().remove("combobox_error");
            int selected_value = Integer.parseInt((String) cb_processing_time_from.getSelectionModel().getSelectedItem());

            // The "to" list is rebuilt from the chosen value up to 10 after a blank, for example
            // "from" 3 gives "", "3" to "10".
            ArrayList<String> al = new ArrayList<>();
            al.add("");
            for (int i = selected_value; i <= 10; i++) {
                al.add("" + i);
            }
            ObservableList<String> options = FXCollections.observableArrayList(al);
            cb_processing_time_to.getItems().setAll(options);

            // The focus test limits the custom switch to user picks, so the programmatic selection
            // in setData leaves the profile id alone.
            if (cb_processing_time_from.isFocused()) {
                parent.selectCustomShippingProfileAfterChanges();
                shipping_profile_id = -1;
            }

        }
    }

    @FXML
    public void onProcessingTimeToActionPerformed(ActionEvent event) {
        // Same focus guard as the "from" handler, and the blank entry at index 0 is ignored.
        if (cb_processing_time_to.getSelectionModel().getSelectedIndex() > 0 && cb_processing_time_to.isFocused()) {
            parent.selectCustomShippingProfileAfterChanges();
            shipping_profile_id = -1;
            cb_processing_time_to.getStyleClass().remove("combobox_error");
        }
    }

    @FXML
    public void onProcessingTimeRadioButtonActionPerformed(ActionEvent event) {
        parent.selectCustomShippingProfileAfterChanges();
        shipping_profile_id = -1;
    }

    /**
     * Removes a destination row unless its country equals the chosen origin, so the origin's own
     * row cannot be removed.
     */
    public void removeDestination(EtsyShippingDestination l) {
        boolean deletable = true;

        if (l.destination_country != null
                && cb_origin.getSelectionModel().getSelectedItem() != null
                && l.destination_country.equals(cb_origin.getSelectionModel().getSelectedItem())) {
            deletable = false;
        }

        if (deletable) {
            // The index found by equals in destinations selects the matching controller and panel
            // child, so the three lists stay aligned.
            int i = destinations.indexOf(l);
            if (i != -1) {
                destination_controllers.remove(i);
                destinations_panel.getChildren().remove(i);
                destinations.remove(l);

                parent.selectCustomShippingProfileAfterChanges();
                shipping_profile_id = -1;
            }
        }
    }

    /**
     * Finds the row by comparing u with what each upgrade row currently shows, then drops the
     * panel child, data entry and controller at that index.
     */
    public void removeUpgrade(EtsyShippingUpgrade u) {

        int i = indexOfUpgrade(u);
        if (i >= 0) {
            upgrades_panel.getChildren().remove(i);
            upgrades.remove(i);
            upgrade_controllers.remove(i);
            parent.selectCustomShippingProfileAfterChanges();
            shipping_profile_id = -1;
        }

    }

    /**
     * Linear scan that returns the index of the first item whose lower-cased name starts with k,
     * or -1 when none does, in which case the caller does not scroll.
     */
    private int findPositionOfLetterInEtsyLocationCombobox(ComboBox cb, String k) {
        for (int i = 0; i < cb.getItems().size(); i++) {
            // Every item in both location combos, separators included, is a Location, so this cast
            // holds for them.
            Location el = (Location) cb.getItems().get(i);
            if (el.name.toLowerCase().startsWith(k)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches against each row's current view data rather than the upgrades vector, so edits made
     * inside a row count when spotting duplicates.
     */
    private int indexOfUpgrade(EtsyShippingUpgrade u) {

        int i = 0;
        for (ShippingUpgradeController uc : upgrade_controllers) {
            if (u.equals(uc.getShippingUpgradeBasicInfoFromView())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Adds a row only when no equal destination exists; the origin code is "" when no origin is
     * chosen yet.
     */
    private boolean addShippingDestination(EtsyShippingDestination l) {
        if (!destinations.contains(l)) {
            try {

                FXMLLoader fxmlLoader = new FXMLLoader(ShippingViewController.class.getResource("ShippingDestination.fxml"));
                VBox vb = fxmlLoader.load();
                ShippingDestinationController controller = fxmlLoader.getController();
                String code = "";
                if (cb_origin.getSelectionModel().getSelectedIndex() != -1) {
                    Location origin = (Location) cb_origin.getSelectionModel().getSelectedItem();
                    code = origin.code;
                }
                controller.setData(this, code, l);

                // The three lists are only extended after loading and setData succeed, so a
                // failure leaves them aligned and returns false.
                destination_controllers.add(controller);
                destinations_panel.getChildren().add(vb);
                destinations.add(l);
                return true;
            } catch (Exception ex) {
                System.out.println("Exception in EtsyListingShippingViewController:showShippingDestinations: " + ex);
                return false;
            }
        }
        return false;
    }

    /**
     * triggered_once is cleared only by the listing view once it has uploaded the custom profile, so
     * postal-code and row edits switch to the custom profile once per stored profile.
     */
    public void triggerCustomShippingProfileAfterChanges(){
        // Only the first call since triggered_once was last cleared reaches the parent; later
        // calls do nothing.
        if (!triggered_once){
            parent.selectCustomShippingProfileAfterChanges();
            shipping_profile_id = -1;
            triggered_once = true;
        }
    }
    
    /**
     * Mirrors addShippingDestination, but duplicates are found through indexOfUpgrade.
     */
    private boolean addShippingUpgrade(EtsyShippingUpgrade l) {
        if (indexOfUpgrade(l) == -1) {
            try {

                FXMLLoader fxmlLoader = new FXMLLoader(ShippingViewController.class.getResource("ShippingUpgrade.fxml"));
                VBox vb = fxmlLoader.load();
                ShippingUpgradeController controller = fxmlLoader.getController();
                String code = "";
                if (cb_origin.getSelectionModel().getSelectedIndex() != -1) {
                    Location origin = (Location) cb_origin.getSelectionModel().getSelectedItem();
                    code = origin.code;
                }

                //Inicializar view con origen y destino.
                controller.setData(this, code, l);

                upgrade_controllers.add(controller);
                upgrades_panel.getChildren().add(vb);
                upgrades.add(l);
                return true;
            } catch (Exception ex) {
                System.out.println("Exception in EtsyListingShippingViewController:addShippingUpgrades: " + ex);
                return false;
            }
        }
        return false;

    }

    public EtsyShippingProfile getData() {
        // The id is -1 whenever any edit has been made since the stored profile was loaded.
        EtsyShippingProfile temp = new EtsyShippingProfile(shipping_profile_id);

        if (checkShippingData()) {
            String min_p = (String) cb_processing_time_from.getSelectionModel().getSelectedItem();
            String max_p = (String) cb_processing_time_to.getSelectionModel().getSelectedItem();

            // checkShippingData has ensured both indexes are at least 1, so these are the digit
            // strings "1" to "10".
            int min_days = Integer.parseInt(min_p);
            int max_days = Integer.parseInt(max_p);

            if (rb_weeks.isSelected()) {
                temp.processing_time_unit = "weeks";
            } else {
                temp.processing_time_unit = "business_days";
            }

            temp.min_processing = min_days;
            temp.max_processing = max_days;

            temp.origin_country = (Location) cb_origin.getSelectionModel().getSelectedItem();

            for (ShippingDestinationController esdvc : destination_controllers) {
                // Each row controller turns its current widgets into a data object, so row edits
                // count even though the destinations vector is never updated.
                temp.destinations.add(esdvc.getShippingDestionFromView());
            }

            for (ShippingUpgradeController esuvc : upgrade_controllers) {
                temp.upgrades.add(esuvc.getShippingUpgradeFromView());
                esuvc.getShippingUpgradeFromView().printInfo();
            }

            temp.postal_code = tf_postal_code.getText();

            return temp;
        }
        // Null means validation failed; error_message then holds the reason.
        return null;
    }

    /**
     * Every check runs even after one has failed, so all invalid widgets get the "combobox_error"
     * style together, and each row controller marks its own fields.
     */
    public boolean checkShippingData() {
        boolean clean = true;

        if (cb_processing_time_from.getSelectionModel().getSelectedIndex() < 1) {
            cb_processing_time_from.getStyleClass().add("combobox_error");
            clean = false;
        } else {
            cb_processing_time_from.getStyleClass().remove("combobox_error");
        }

        if (cb_processing_time_to.getSelectionModel().getSelectedIndex() < 1) {
            cb_processing_time_to.getStyleClass().add("combobox_error");
            clean = false;
        } else {
            cb_processing_time_to.getStyleClass().remove("combobox_error");
        }

        if (cb_origin.getSelectionModel().getSelectedIndex() == -1) {
            cb_origin.getStyleClass().add("combobox_error");
            clean = false;
        } else {
            cb_origin.getStyleClass().remove("combobox_error");
        }

        for (ShippingDestinationController esdvc : destination_controllers) {
            if (!esdvc.checkShippingDestinationData()) {
                clean = false;
            }
        }

        for (ShippingUpgradeController esuvc : upgrade_controllers) {
            if (!esuvc.checkShippingUpgradeData()) {
                clean = false;
            }
        }

        // error_message is set here on failure and is not reset on success.
        if (!clean) {
            error_message = "Incorrect shipping information.";
        }

        return clean;
    }

}
