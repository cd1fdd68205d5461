/*
 * Holds one price, quantity and enabled flag for an Etsy offering.
 */
package obvavel.data_types.etsy;

public class EtsyOffering {
    public long offering_id = -1;
    public float price = -1f;
    public String currency_code = "";
    public int quantity = -1;
    public boolean is_enabled = false;

    public EtsyOffering() {

    }

    public EtsyOffering(float price,int quantity,boolean is_enabled) {
        this.price = price;
        this.quantity = quantity;
        this.is_enabled = is_enabled;
    }

    /**
     * Only price, quantity and is_enabled are compared, so offerings that differ in offering_id or
     * currency_code but match on those three are equal.
     */
    public boolean equals(Object o) {
        EtsyOffering eo = (EtsyOffering) o;
        if (price == eo.price && quantity == eo.quantity && is_enabled == eo.is_enabled)
            return true;

        return false;
    }

    public String toString() {
        return price + " " + quantity + " " + is_enabled;
    }
}
