package obvavel.data_types.woo;

import obvavel.data_types.Shop;

/**
 * A WooCommerce shop. The REST API key and secret are kept private and reached only through the
 * accessors below.
 */
public class WooShop extends Shop {
    private String key = "";
    private String secret = "";

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }
}
