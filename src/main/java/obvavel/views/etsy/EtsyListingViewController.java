package obvavel.views.etsy;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import obvavel.Main;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;

/**
 * FXML Controller class of the listing view. It hosts the shipping view and shows which shipping
 * profile the form holds.
 */
public class EtsyListingViewController {

    @FXML
    Label label_shipping_profile;
    @FXML
    Label label_error;
    // controller of the included ShippingView (fx:id shipping_view)
    @FXML
    ShippingViewController shipping_viewController;

    public EtsyShop etsy_shop = null;

    public void setData(EtsyShop shop, EtsyShippingProfile profile) {
        etsy_shop = shop;
        label_shipping_profile.setText(profile.id == -1 ? "custom" : profile.title);
        shipping_viewController.setData(this, profile);
    }

    /**
     * Called by the shipping view after every change: the form no longer holds a stored profile.
     */
    public void selectCustomShippingProfileAfterChanges() {
        label_shipping_profile.setText("custom");
    }

    /**
     * A custom profile is uploaded as a new profile of the shop; a stored one needs no upload and
     * keeps its title in the label. Once uploaded, the form holds a stored profile again, so the
     * next edit makes it custom again.
     */
    @FXML
    void onSaveActionPerformed(ActionEvent event) {
        EtsyShippingProfile p = shipping_viewController.getData();
        if (p == null) {
            label_error.setText(shipping_viewController.error_message);
            return;
        }
        if (p.id == -1) {
            p.title = shipping_viewController.template.title.equals("") ? "custom" : shipping_viewController.template.title + " (custom)";
            long id = Main.etsy_connect.createShippingProfile(p, etsy_shop);
            if (id == -1) {
                label_error.setText("The shipping profile was not saved: " + Main.etsy_connect.response_message);
                return;
            }
            p.id = id;
            etsy_shop.shipping_templates.add(p);
            shipping_viewController.shipping_profile_id = id;
            shipping_viewController.triggered_once = false;
            label_shipping_profile.setText(p.title);
        }
        label_error.setText("");
    }
}
