package obvavel.views.etsy;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;

/**
 * FXML Controller class of the listing view. It hosts the shipping view and shows which shipping
 * profile the form holds.
 */
public class EtsyListingViewController {

    @FXML
    Label label_shipping_profile;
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
}
