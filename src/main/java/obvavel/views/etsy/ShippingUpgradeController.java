package obvavel.views.etsy;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import obvavel.data_types.etsy.EtsyShippingUpgrade;

/**
 * FXML Controller class of one upgrade row in the shipping view. The row is a destination row
 * with a name; whether it is domestic is shown and fixed.
 */
public class ShippingUpgradeController extends ShippingDestinationController {

    @FXML
    TextField tf_name;

    EtsyShippingUpgrade upgrade = null;

    public void setData(ShippingViewController parent, String origin_country_code, EtsyShippingUpgrade u) {
        this.parent = parent;
        upgrade = u;
        tf_name.setText(u.name);
        label_name.setText(u.domestic ? "Domestic" : "International");
        showTerms(u.getPrimaryCost(), u.getSecondaryCost(), u.min_delivery_days, u.max_delivery_days);
        showCarriers(origin_country_code, u.shipping_carrier_id, u.mail_class);
        triggerCustomProfileOnEdits(tf_name, tf_primary_cost, tf_secondary_cost, tf_min_delivery_days, tf_max_delivery_days);
    }

    @Override
    boolean isDomestic() {
        return upgrade.domestic;
    }

    /**
     * Name and domestic flag as shown, which identify the upgrade in the shipping view.
     */
    public EtsyShippingUpgrade getShippingUpgradeBasicInfoFromView() {
        return new EtsyShippingUpgrade(tf_name.getText().trim(), upgrade.domestic);
    }

    public EtsyShippingUpgrade getShippingUpgradeFromView() {
        EtsyShippingUpgrade u = getShippingUpgradeBasicInfoFromView();
        u.id = upgrade.id;
        u.shipping_profile_id = upgrade.shipping_profile_id;
        u.setCosts(readCost(tf_primary_cost), readCost(tf_secondary_cost));
        u.shipping_carrier_id = getSelectedCarrierId();
        u.mail_class = getSelectedMailClass();
        u.min_delivery_days = readDays(tf_min_delivery_days);
        u.max_delivery_days = readDays(tf_max_delivery_days);
        return u;
    }

    /**
     * The destination rules plus a name.
     */
    public boolean checkShippingUpgradeData() {
        return checkShippingDestinationData() & mark(tf_name, "textfield_error", !tf_name.getText().trim().equals(""));
    }

    @FXML
    @Override
    void onRemoveActionPerformed(ActionEvent event) {
        parent.removeUpgrade(getShippingUpgradeBasicInfoFromView());
    }
}
