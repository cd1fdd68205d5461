package obvavel.views.etsy;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import obvavel.Main;
import obvavel.data_types.etsy.EtsyShippingCarrier;
import obvavel.data_types.etsy.EtsyShippingCarrierMailClass;
import obvavel.data_types.etsy.EtsyShippingDestination;

/**
 * FXML Controller class of one destination row in the shipping view: costs, carrier and mail
 * class, or delivery days when no carrier is chosen.
 */
public class ShippingDestinationController {

    @FXML
    Label label_name;
    @FXML
    TextField tf_primary_cost;
    @FXML
    TextField tf_secondary_cost;
    @FXML
    ComboBox cb_carrier;
    @FXML
    ComboBox cb_mail_class;
    @FXML
    TextField tf_min_delivery_days;
    @FXML
    TextField tf_max_delivery_days;

    ShippingViewController parent = null;
    EtsyShippingDestination destination = null;
    String origin_country_code = "";

    public void setData(ShippingViewController parent, String origin_country_code, EtsyShippingDestination d) {
        this.parent = parent;
        destination = d;
        label_name.setText(d.name);
        showTerms(d.getPrimaryCost(), d.getSecondaryCost(), d.min_delivery_days, d.max_delivery_days);
        showCarriers(origin_country_code, d.shipping_carrier_id, d.mail_class);
        triggerCustomProfileOnEdits(tf_primary_cost, tf_secondary_cost, tf_min_delivery_days, tf_max_delivery_days);
    }

    /**
     * Called once the row shows its values, so that only later edits of these fields, the carrier
     * or the mail class make the form's profile custom.
     */
    void triggerCustomProfileOnEdits(TextField... fields) {
        ChangeListener<Object> edit = (value, old_value, new_value) -> parent.triggerCustomShippingProfileAfterChanges();
        cb_carrier.valueProperty().addListener(edit);
        cb_mail_class.valueProperty().addListener(edit);
        for (TextField tf : fields) {
            tf.textProperty().addListener(edit);
        }
    }

    /**
     * Reloads the carriers of a new origin; the chosen carrier and mail class stay where the new
     * origin offers them too.
     */
    public void updateShippingCarrierInfo(String origin_country_code) {
        showCarriers(origin_country_code, getSelectedCarrierId(), getSelectedMailClass());
    }

    /**
     * Domestic mail classes are offered when the destination is the origin country.
     */
    boolean isDomestic() {
        return destination.destination_country != null && destination.destination_country.code.equals(origin_country_code);
    }

    void showTerms(float primary_cost, float secondary_cost, int min_delivery_days, int max_delivery_days) {
        tf_primary_cost.setText("" + primary_cost);
        tf_secondary_cost.setText("" + secondary_cost);
        tf_min_delivery_days.setText("" + min_delivery_days);
        tf_max_delivery_days.setText("" + max_delivery_days);
    }

    /**
     * The blank first carrier stands for "no carrier": delivery days are sent instead.
     */
    void showCarriers(String origin_country_code, int carrier_id, String mail_class) {
        this.origin_country_code = origin_country_code;
        cb_carrier.getItems().setAll(new EtsyShippingCarrier());
        if (!origin_country_code.equals("")) {
            cb_carrier.getItems().addAll(Main.etsy_connect.getEtsyShippingCarriers(origin_country_code));
        }
        cb_carrier.getSelectionModel().select(Math.max(cb_carrier.getItems().indexOf(new EtsyShippingCarrier(carrier_id)), 0));
        showMailClasses();
        for (Object o : cb_mail_class.getItems()) {
            if (((EtsyShippingCarrierMailClass) o).key.equals(mail_class)) {
                cb_mail_class.getSelectionModel().select(o);
            }
        }
    }

    @FXML
    void onCarrierActionPerformed(ActionEvent event) {
        showMailClasses();
    }

    private void showMailClasses() {
        cb_mail_class.getItems().clear();
        EtsyShippingCarrier c = (EtsyShippingCarrier) cb_carrier.getSelectionModel().getSelectedItem();
        if (c != null) {
            cb_mail_class.getItems().addAll(isDomestic() ? c.domestic_classes : c.international_classes);
        }
    }

    int getSelectedCarrierId() {
        EtsyShippingCarrier c = (EtsyShippingCarrier) cb_carrier.getSelectionModel().getSelectedItem();
        return c == null ? 0 : c.id;
    }

    String getSelectedMailClass() {
        EtsyShippingCarrierMailClass m = (EtsyShippingCarrierMailClass) cb_mail_class.getSelectionModel().getSelectedItem();
        return m == null ? "" : m.key;
    }

    /**
     * A copy of the destination with the values of the row.
     */
    public EtsyShippingDestination getShippingDestionFromView() {
        try {
            EtsyShippingDestination d = (EtsyShippingDestination) destination.clone();
            d.setCosts(readCost(tf_primary_cost), readCost(tf_secondary_cost));
            d.shipping_carrier_id = getSelectedCarrierId();
            d.mail_class = getSelectedMailClass();
            d.min_delivery_days = readDays(tf_min_delivery_days);
            d.max_delivery_days = readDays(tf_max_delivery_days);
            return d;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Every field is checked, so all bad fields are marked at once. Costs must be 0 or more; with
     * a carrier a mail class is needed, otherwise delivery days from 1 with max not below min.
     */
    public boolean checkShippingDestinationData() {
        boolean uses_carrier = getSelectedCarrierId() != 0;
        int min = readDays(tf_min_delivery_days);
        boolean clean = mark(tf_primary_cost, "textfield_error", readCost(tf_primary_cost) >= 0);
        clean &= mark(tf_secondary_cost, "textfield_error", readCost(tf_secondary_cost) >= 0);
        clean &= mark(cb_mail_class, "combobox_error", !uses_carrier || !getSelectedMailClass().equals(""));
        clean &= mark(tf_min_delivery_days, "textfield_error", uses_carrier || min >= 1);
        clean &= mark(tf_max_delivery_days, "textfield_error", uses_carrier || readDays(tf_max_delivery_days) >= Math.max(min, 1));
        return clean;
    }

    static boolean mark(Control c, String error_style, boolean ok) {
        c.getStyleClass().remove(error_style);
        if (!ok) {
            c.getStyleClass().add(error_style);
        }
        return ok;
    }

    /**
     * -1 when the field is empty or holds no number.
     */
    static float readCost(TextField tf) {
        try {
            return Float.parseFloat(tf.getText().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static int readDays(TextField tf) {
        try {
            return Integer.parseInt(tf.getText().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @FXML
    void onRemoveActionPerformed(ActionEvent event) {
        parent.removeDestination(destination);
    }
}
