package obvavel.connect;

/**
 * Client for WooCommerce shops. It has no requests of its own yet; the key server calls come from
 * Connect.
 */
public class WooConnect extends Connect {
}
