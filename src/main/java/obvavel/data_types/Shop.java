package obvavel.data_types;

/**
 * Base of every shop kind. Each field mirrors a key of the shop's preference node under
 * "/shopster"; "" marks an unset value.
 */
public class Shop {
    public String shop_name = "";
    public String type = "";
    public String user_id = "";
    public String shop_id = "";
    public String currency_code = "";
    public String activation_key = "";
}
