/*
 * Builds a destination row from a destination and a currency code, and its cb_options choice
 * decides through a listener which fields are enabled. Callers read the choice through index tests
 * and the values through getters that parse the text fields, with -1 for anything unreadable. The
 * row writes into its destination only when getEtsyShippingDestination is called with "add"
 * chosen, and otherwise hands it back as received.
 */
package obvavel.views.etsy;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import obvavel.data_types.etsy.EtsyShippingDestination;

import util.RemoveOptionClickedEvent;

/**
 * One destination row of the shipping edit view, built in code: whether the destination is added,
 * edited or removed, and the values for it. Its remove control fires a RemoveOptionClickedEvent at
 * the row.
 */
public class ShippingEditEntryHBox extends HBox {
    // "add", "edit", "remove"
    ComboBox<String> cb_options = new ComboBox<>();
    // "" for no change, then "set to", "increase by", "reduce by"
    ComboBox<String> cb_price_primary = new ComboBox<>();
    /**
     * Same items in the same order as cb_price_primary, so the index tests below work alike for
     * both.
     */
    ComboBox<String> cb_price_secondary = new ComboBox<>();
    TextField tf_primary_cost = new TextField();
    TextField tf_secondary_cost = new TextField();
    /**
     * The edit fields hold the amount of the price change picked in the combos, while the cost
     * fields hold the full costs of an added destination.
     */
    TextField tf_edit_primary = new TextField();
    TextField tf_edit_secondary = new TextField();
    TextField tf_delivery_min = new TextField();
    TextField tf_delivery_max = new TextField();

    EtsyShippingDestination destination;

    public ShippingEditEntryHBox(EtsyShippingDestination d, String currency_code) {
        // The destination is kept by reference, so getEtsyShippingDestination changes the caller's
        // object.
        destination = d;
        setSpacing(6);
        setAlignment(Pos.CENTER_LEFT);
        cb_options.getItems().setAll("add", "edit", "remove");
        cb_price_primary.getItems().setAll("", "set to", "increase by", "reduce by");
        cb_price_secondary.getItems().setAll("", "set to", "increase by", "reduce by");
        tf_primary_cost.setPromptText("one item");
        tf_secondary_cost.setPromptText("additional item");
        tf_edit_primary.setPromptText("one item");
        tf_edit_secondary.setPromptText("additional item");
        tf_delivery_min.setPromptText("min days");
        tf_delivery_max.setPromptText("max days");
        for (TextField tf : new TextField[] {tf_primary_cost, tf_secondary_cost, tf_edit_primary, tf_edit_secondary, tf_delivery_min, tf_delivery_max}) {
            tf.setPrefColumnCount(6);
        }
        Button remove = new Button("x");
        // The row does not remove itself; removal is left to whatever handles the event on the row
        // or its parents.
        remove.setOnAction(e -> fireEvent(new RemoveOptionClickedEvent()));
        // The listener is attached before select(0), so that first selection already runs
        // showFieldsOfOption and the row starts in the "add" state.
        cb_options.valueProperty().addListener((o, old_value, new_value) -> showFieldsOfOption());
        cb_options.getSelectionModel().select(0);
        // The order of children is the column order of the row: name, option, add costs, both
        // price changes, delivery days, currency, remove.
        getChildren().addAll(new Label(d.name), cb_options, tf_primary_cost, tf_secondary_cost,
                cb_price_primary, tf_edit_primary, cb_price_secondary, tf_edit_secondary,
                tf_delivery_min, tf_delivery_max, new Label(currency_code), remove);
    }

    /**
     * Costs serve "add", price changes serve "edit"; "remove" needs no values.
     */
    private void showFieldsOfOption() {
        tf_primary_cost.setDisable(!isAddSelected());
        tf_secondary_cost.setDisable(!isAddSelected());
        cb_price_primary.setDisable(!isEditSelected());
        tf_edit_primary.setDisable(!isEditSelected());
        cb_price_secondary.setDisable(!isEditSelected());
        tf_edit_secondary.setDisable(!isEditSelected());
        // Delivery days serve both "add" and "edit", so only "remove" disables them.
        tf_delivery_min.setDisable(isRemoveSelected());
        tf_delivery_max.setDisable(isRemoveSelected());
    }

    /**
     * The row's destination. For "add" it takes the costs and delivery days of the row, so a new
     * destination reaches the profile with them.
     */
    public EtsyShippingDestination getEtsyShippingDestination() {
        if (isAddSelected()) {
            // Nothing is checked here, so an empty or unreadable field is stored as -1.
            destination.setCosts(getPrimaryCost(), getSecondaryCost());
            destination.min_delivery_days = getDeliveryTimeMin();
            destination.max_delivery_days = getDeliveryTimeMax();
        }
        return destination;
    }

    public boolean isAddSelected() {
        // Indices follow the items set in the constructor, 0 add, 1 edit, 2 remove; with no
        // selection the index is -1 and all three tests are false.
        return cb_options.getSelectionModel().getSelectedIndex() == 0;
    }

    public boolean isEditSelected() {
        return cb_options.getSelectionModel().getSelectedIndex() == 1;
    }

    public boolean isRemoveSelected() {
        return cb_options.getSelectionModel().getSelectedIndex() == 2;
    }

    public boolean isPrimarySetSelected() {
        // Index 0 is the blank "no change" item, so 1, 2 and 3 mean set, increase and reduce.
        return cb_price_primary.getSelectionModel().getSelectedIndex() == 1;
    }

    public boolean isPrimaryIncreaseSelected() {
        return cb_price_primary.getSelectionModel().getSelectedIndex() == 2;
    }

    public boolean isPrimaryReduceSelected() {
        return cb_price_primary.getSelectionModel().getSelectedIndex() == 3;
    }

    public boolean isSecondarySetSelected() {
        return cb_price_secondary.getSelectionModel().getSelectedIndex() == 1;
    }

    public boolean isSecondaryIncreaseSelected() {
        return cb_price_secondary.getSelectionModel().getSelectedIndex() == 2;
    }

    public boolean isSecondaryReduceSelected() {
        return cb_price_secondary.getSelectionModel().getSelectedIndex() == 3;
    }

    /**
     * Each value below is -1 when its field is empty or holds no number.
     */
    public float getPrimaryCost() {
        // For example " 2.5 " gives 2.5 and "abc" gives -1; a typed -1 can't be told apart from a
        // bad field.
        return ShippingDestinationController.readCost(tf_primary_cost);
    }

    public float getSecondaryCost() {
        return ShippingDestinationController.readCost(tf_secondary_cost);
    }

    public float getEditCostPrimary() {
        return ShippingDestinationController.readCost(tf_edit_primary);
    }

    public float getEditCostSecondary() {
        return ShippingDestinationController.readCost(tf_edit_secondary);
    }

    public int getDeliveryTimeMin() {
        // Parsed as an integer, so "3.5" gives -1 while " 4 " gives 4.
        return ShippingDestinationController.readDays(tf_delivery_min);
    }

    public int getDeliveryTimeMax() {
        return ShippingDestinationController.readDays(tf_delivery_max);
    }
}
