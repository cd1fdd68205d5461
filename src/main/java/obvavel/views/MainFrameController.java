/*
 * Keeps the shops vector and the rows of lv_shops in step by index, so a selected row index picks
 * the matching Shop. Selection changes and the hiding of any child window both run
 * showShippingProfiles, which refills the profile list from the selected Etsy shop. Adding a shop
 * takes two presses: the add button puts the sign-in link in tf_link, then connect exchanges the
 * pasted code, fetches user id, shop id and shop info, and writes the preferences before the shop
 * joins the list. The edit screen replaces a profile by uploading an edited copy first and
 * deleting the old one only after an id comes back.
 */
package obvavel.views;

import java.io.IOException;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import obvavel.Main;
import obvavel.data_types.Shop;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.views.etsy.EtsyListingViewController;
import obvavel.views.etsy.ShippingEditViewController;

/**
 * FXML Controller class of the main frame: the saved shops, each by name and type, the shipping
 * profiles of the selected Etsy shop, adding an Etsy shop, and the two shipping screens.
 */
public class MainFrameController {

    @FXML
    ListView<String> lv_shops;
    @FXML
    ListView<EtsyShippingProfile> lv_profiles;
    @FXML
    TextField tf_link;
    @FXML
    TextField tf_code;
    @FXML
    Label label_message;

    /**
     * Row i of lv_shops is the label of shops.get(i); adding to one without the other makes
     * getSelectedEtsyShop return the wrong shop.
     */
    Vector<Shop> shops = new Vector<>();
    Stage stage = null;

    public void setData(Vector<Shop> shops, Stage stage) {
        this.shops = shops;
        this.stage = stage;
        for (Shop s : shops) {
            lv_shops.getItems().add(s.shop_name + " (" + s.type + ")");
        }
        // A cleared selection gives index -1, for which getSelectedEtsyShop returns null and the
        // profile list is emptied.
        lv_shops.getSelectionModel().selectedIndexProperty().addListener((o, old_index, new_index) -> showShippingProfiles());
    }

    /**
     * The selected shop when it is an Etsy shop, else null.
     */
    private EtsyShop getSelectedEtsyShop() {
        int i = lv_shops.getSelectionModel().getSelectedIndex();
        // The index is checked first, so shops.get is never called with -1.
        if (i >= 0 && shops.get(i) instanceof EtsyShop) {
            return (EtsyShop) shops.get(i);
        }
        return null;
    }

    private void showShippingProfiles() {
        EtsyShop es = getSelectedEtsyShop();
        // setAll replaces the rows, so repeated calls never duplicate profiles; the empty vector
        // covers no selection and non-Etsy shops.
        lv_profiles.getItems().setAll(es == null ? new Vector<EtsyShippingProfile>() : es.shipping_templates);
    }

    @FXML
    void onAddEtsyShopActionPerformed(ActionEvent event) {
        tf_link.setText(Main.etsy_connect.getAuthenticationLink());
        label_message.setText("Open the link in a browser, allow the access, then paste the code and press Connect.");
    }

    /**
     * Signs in with the pasted code and saves the shop under the keys that Main.getData reads.
     */
    @FXML
    void onConnectActionPerformed(ActionEvent event) {
        EtsyShop es = Main.etsy_connect.authenticate(tf_code.getText().trim());
        if (es == null) {
            label_message.setText("The code was not accepted. Press Add Etsy shop to try again.");
            return;
        }
        Main.etsy_connect.getUserAndShopID(es);
        Main.etsy_connect.getShopsBasicInfo(es);
        // Shop fields start as "", so an empty name means the info call filled nothing; the name
        // is also the preference node name and can't be empty here.
        if (es.shop_name.equals("")) {
            label_message.setText("No shop was found for this Etsy account.");
            return;
        }
        try {
            // The node is keyed by shop name, so connecting a shop with a name already saved
            // overwrites its keys.
            Preferences p = Preferences.userRoot().node("/shopster").node(es.shop_name);
            p.put("type", es.type);
            p.put("shop_name", es.shop_name);
            p.put("user_id", es.user_id);
            p.put("shop_id", es.shop_id);
            p.put("currency_code", es.currency_code);
            p.put("access_token", es.getAccessToken());
            p.put("refresh_token", es.getRefreshToken());
            p.put("expires_on", es.getTokenExpiresOn().toString());
            // If flush fails the method returns before shops.add, so the list only gains shops
            // whose keys were written.
            p.flush();
        } catch (BackingStoreException ex) {
            label_message.setText("The shop could not be saved: " + ex.getMessage());
            return;
        }
        shops.add(es);
        lv_shops.getItems().add(es.shop_name + " (" + es.type + ")");
        // selectLast changes the selected index and so fires the listener from setData, showing
        // the new shop's profiles.
        lv_shops.getSelectionModel().selectLast();
        tf_link.clear();
        tf_code.clear();
        label_message.setText(es.shop_name + " was added.");
    }

    private Stage showWindow(String title, Parent root) {
        Stage s = new Stage();
        s.setTitle(title);
        s.initOwner(stage);
        s.setScene(new Scene(root));
        // Each child window refreshes lv_profiles when hidden, which is how a profile swapped in
        // by the edit screen shows up.
        s.setOnHidden(e -> showShippingProfiles());
        s.show();
        return s;
    }

    /**
     * Opens the listing's shipping screen with the selected profile, or a new one.
     */
    @FXML
    void onListingShippingActionPerformed(ActionEvent event) throws IOException {
        EtsyShop es = getSelectedEtsyShop();
        if (es == null) {
            label_message.setText("Choose an Etsy shop.");
            return;
        }
        EtsyShippingProfile profile = lv_profiles.getSelectionModel().getSelectedItem();
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("views/etsy/EtsyListingView.fxml"));
        Parent root = loader.load();
        ((EtsyListingViewController) loader.getController()).setData(es, profile == null ? new EtsyShippingProfile() : profile);
        showWindow("Listing shipping", root);
    }

    /**
     * Opens the edit screen for the selected profile. Apply uploads the edited copy as a new
     * profile and, once it has an id, deletes the old one and puts the new one in its place.
     */
    @FXML
    void onEditShippingProfileActionPerformed(ActionEvent event) throws IOException {
        EtsyShop es = getSelectedEtsyShop();
        EtsyShippingProfile profile = lv_profiles.getSelectionModel().getSelectedItem();
        if (es == null || profile == null) {
            label_message.setText("Choose an Etsy shop and one of its shipping profiles.");
            return;
        }
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("views/etsy/ShippingEditView.fxml"));
        Parent view = loader.load();
        ShippingEditViewController edit = loader.getController();
        edit.setData(es);
        Button apply = new Button("Apply");
        apply.setId("bt_apply");
        Label error = new Label();
        error.setId("label_error");
        // Apply and the error label are built here, beneath the loaded edit view, because the edit
        // flow below needs the profile and the window.
        VBox root = new VBox(8, view, new HBox(8, apply, error));
        root.setPadding(new Insets(8));
        root.setPrefSize(1150, 450);
        Stage s = showWindow("Edit shipping profile " + profile.title, root);
        apply.setOnAction(e -> {
            if (!edit.isDataCorrect()) {
                error.setText(edit.error_message);
                return;
            }
            // The edit is applied to a copy, so the stored profile stays unchanged in
            // es.shipping_templates when the upload fails.
            EtsyShippingProfile updated = edit.getUpdatedShippingTemplate(EtsyShippingProfile.copyShippingProfile(profile));
            long id = Main.etsy_connect.createShippingProfile(updated, es);
            if (id == -1) {
                error.setText("The profile was not saved: " + Main.etsy_connect.response_message);
                return;
            }
            // Reached only once createShippingProfile returned an id other than -1, so a failed
            // upload never removes the old profile.
            Main.etsy_connect.deleteShippingProfile(es, profile.id);
            updated.id = id;
            // indexOf finds the old profile and set puts the new one at the same position; closing
            // the window then refreshes lv_profiles through showWindow's hidden handler.
            es.shipping_templates.set(es.shipping_templates.indexOf(profile), updated);
            s.close();
        });
    }
}
