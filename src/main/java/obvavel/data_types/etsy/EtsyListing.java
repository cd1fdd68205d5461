/*
 * Holds one Etsy listing as public fields, where -1, -1f and empty strings or vectors mean the
 * value is not set. The listing_type string drives isPhysical and isDigital, and "both" makes both
 * of them true. Each static helper compares one aspect of an old listing o with a new listing n
 * and reports whether it is unchanged. copyEtsyListing builds a new listing from an old one.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

public class EtsyListing {
    public static String LISTING_TYPE_PHYSICAL = "physical";
    public static String LISTING_TYPE_DIGITAL = "download";
    public static String LISTING_TYPE_BOTH = "both";

    public long listing_id = -1;
    public long listed = -1;
    public long expires = -1;
    public String state = "";
    public long taxonomy_id = -1;
    public String title = "";
    public String description = "";
    public float price = -1f;
    public String currency_code = "";
    public int quantity = -1;
    public Vector<String> skus = new Vector<String>(0);
    public Vector<String> tags = new Vector<String>(0);
    public Vector<String> materials = new Vector<String>(0);
    public Vector<String> taxonomy_path = new Vector<String>(0);
    public long shop_section_id = -1;
    public String url = "";
    /**
     * who, what and when start as null, and isWhoSame, isWhatSame, isWhenSame and myToString2 call
     * methods on them, so they must be set before those run.
     */
    public EtsyWho who;
    public EtsyWhat what;
    public EtsyWhen when;
    private boolean is_digital = false;

    /**
     * Empty by default, in which case isPhysical and isDigital both return false; set it through
     * setPhysical, setDigital or setBoth.
     */
    public String listing_type = "";

    // for both physical and digital listings
    public boolean has_variations = false;
    public boolean should_auto_renew = false;
    public Vector<EtsyImage> images = new Vector<EtsyImage>(0);
    public Vector<EtsyPropertyValue> attributes = new Vector<EtsyPropertyValue>();
    public Vector<EtsyProduct> products = new Vector<EtsyProduct>();
    public Vector<Long> price_on_property = new Vector<Long>(0);
    public Vector<Long> quantity_on_property = new Vector<Long>(0);
    public Vector<Long> sku_on_property = new Vector<Long>(0);

    /**
     * Built with -1L so that shipping_profile is never null on a new listing.
     */
    public EtsyShippingProfile shipping_profile = new EtsyShippingProfile(-1L);

    // physical listing
    public EtsyReturnPolicy return_policy = new EtsyReturnPolicy();

    // digital listing
    public Vector<EtsyListingFile> files = new Vector<EtsyListingFile>(0);
    public Vector<EtsyListingVideo> videos = new Vector<EtsyListingVideo>(0);
    public Vector<EtsyVariationImageVerlinkung> variation_images = new Vector<EtsyVariationImageVerlinkung>();

    public Vector<EtsyListingTranslation> translations = new Vector<EtsyListingTranslation>();

    public EtsyListing() {

    }

    public EtsyListing(long id) {
        listing_id = id;
    }

    /**
     * A null who, what or when prints as "null" through string concatenation.
     */
    public String myToString() {
        return when + " " + who + " " + what;
    }

    public void myToString2() {
        System.out.println("listing_id " + listing_id);
        System.out.println("state " + state);
        System.out.println("title " + title);
        System.out.println("description " + description);
        System.out.println("is_supply " + what.getOriginal());
        System.out.println("when " + when);
        System.out.println("who " + who);

        System.out.println("taxonomy_path " + taxonomy_path);
        System.out.println("taxonomy_id " + taxonomy_id);
        System.out.println("materials " + materials);
        System.out.println("tags " + tags);
        System.out.println("shop_section_id " + shop_section_id);
        System.out.println("price " + price);
        System.out.println("quantity " + quantity);
        System.out.println("sku " + skus);
    }

    public boolean equals(Object o) {
        return false;
    }

    /**
     * True for "physical" or "both", so "download" or an empty type gives false; isDigital does
     * the same with "download" in place of "physical".
     */
    public boolean isPhysical() {
        if (!(listing_type.equals(LISTING_TYPE_PHYSICAL)) && !(listing_type.equals(LISTING_TYPE_BOTH)))
            return false;
        return true;
    }

    public boolean isDigital() {
        if (!(listing_type.equals(LISTING_TYPE_DIGITAL)) && !(listing_type.equals(LISTING_TYPE_BOTH)))
            return false;
        return true;
    }

    public void setPhysical() {
        listing_type = LISTING_TYPE_PHYSICAL;
    }

    public void setDigital() {
        listing_type = LISTING_TYPE_DIGITAL;
    }

    public void setBoth() {
        listing_type = LISTING_TYPE_BOTH;
    }

    // ----------------------------------------------------------
    // static methods
    // ----------------------------------------------------------
    public static boolean isTitleSame(EtsyListing o,EtsyListing n) {
        if (n.title.equals(o.title))
            return true;
        return false;
    }

    public static boolean isDescriptionSame(EtsyListing o,EtsyListing n) {
        if (n.description.equals(o.description))
            return true;
        return false;
    }

    public static boolean isCategorySame(EtsyListing o,EtsyListing n) {
        if (n.taxonomy_id == o.taxonomy_id)
            return true;
        return false;
    }

    /**
     * Vector equality depends on order, so tags [red, blue] and [blue, red] count as changed; the
     * same holds for materials and SKUs.
     */
    public static boolean areTagsSame(EtsyListing o,EtsyListing n) {
        if (n.tags.equals(o.tags))
            return true;
        return false;
    }

    public static boolean areMaterialsSame(EtsyListing o,EtsyListing n) {
        if (n.materials.equals(o.materials))
            return true;
        return false;
    }

    public static boolean areSKUsSame(EtsyListing o,EtsyListing n) {
        if (n.skus.equals(o.skus))
            return true;
        return false;
    }

    public static boolean isShopSectionSame(EtsyListing o,EtsyListing n) {
        if (n.shop_section_id == o.shop_section_id)
            return true;
        return false;
    }

    public static boolean isWhoSame(EtsyListing o,EtsyListing n) {
        if (n.who.equals(o.who))
            return true;
        return false;
    }

    public static boolean isWhatSame(EtsyListing o,EtsyListing n) {
        if (n.what.equals(o.what))
            return true;
        return false;
    }

    public static boolean isWhenSame(EtsyListing o,EtsyListing n) {
        if (n.when.equals(o.when))
            return true;
        return false;
    }

    public static boolean isRenewSame(EtsyListing o,EtsyListing n) {
        if (n.should_auto_renew == o.should_auto_renew)
            return true;
        return false;
    }

    /**
     * Images are paired by position. An old image with an id must keep that id, while an old image
     * at -1 must have a real id in the new list. For example, old ids [5, -1] against new [5, -1]
     * give false, and against new [5, 12] give true.
     */
    public static boolean areImagesSame(EtsyListing o,EtsyListing n) {
        if (o.images.size() != n.images.size())
            return false;
        for (int i=0;i<o.images.size();i++) {
            // be careful that if the old one is new and the new one is not, we are not saying they are still the same
            if (o.images.get(i).image_id != -1) {
                if (o.images.get(i).image_id != n.images.get(i).image_id)
                    return false;
            }
            else {
                if (o.images.get(i).image_id == n.images.get(i).image_id)
                    return false;
            }
        }
        return true;
    }

    /**
     * Videos are paired by position, and both the id and the filename must match, so reordering
     * counts as a change.
     */
    public static boolean areVideosSame(EtsyListing o,EtsyListing n) {
        if (o.videos.size() != n.videos.size())
            return false;
        for (int i=0;i<o.videos.size();i++) {
            if (o.videos.get(i).video_id != n.videos.get(i).video_id)
                return false;
            if (!o.videos.get(i).filename.equals(n.videos.get(i).filename))
                return false;
        }
        return true;
    }

    /**
     * Paired by position like videos, needing both listing_file_id and filename to match.
     */
    public static boolean areFilesSame(EtsyListing o,EtsyListing n) {
        if (o.files.size() != n.files.size())
            return false;
        for (int i=0;i<o.files.size();i++) {
            if (o.files.get(i).listing_file_id != n.files.get(i).listing_file_id)
                return false;
            if (!o.files.get(i).filename.equals(n.files.get(i).filename))
                return false;
        }
        return true;
    }

    /**
     * Each new attribute is found among the old ones with indexOf, so order is ignored. The pair
     * must then have the same scale_id and the same number of values, with every new value present
     * among the old ones.
     */
    public static boolean areAttributesSame(EtsyListing o,EtsyListing n) {
        if (o.attributes.size() != n.attributes.size())
            return false;
        for (EtsyPropertyValue epv: n.attributes) {
            int p = o.attributes.indexOf(epv);
            if (p == -1)
                return false;

            // need to check the actual actual values and/or values_ids
            EtsyPropertyValue o_epv = o.attributes.get(p);
            if (o_epv.scale_id != epv.scale_id)
                return false;

            if (o_epv.values.size() != epv.values.size())
                return false;

            for (String s: epv.values) {
                if (!o_epv.values.contains(s))
                    return false;
            }
        }
        return true;
    }

    /**
     * Order is ignored: the counts must be equal and every new product must be found in the old
     * list through EtsyProduct.equals.
     */
    public static boolean isInventorySame(EtsyListing o,EtsyListing n) {
        if (o.products.size() != n.products.size())
            return false;
        for (EtsyProduct ep: n.products) {
            if (!o.products.contains(ep))
                return false;
        }
        return true;
    }

    /**
     * Order is ignored here in the same way as for products.
     */
    public static boolean areVariationImagesSame(EtsyListing o,EtsyListing n) {
        if (o.variation_images.size() != n.variation_images.size())
            return false;
        for (EtsyVariationImageVerlinkung eviv:n.variation_images) {
            if (!o.variation_images.contains(eviv))
                return false;
        }
        return true;
    }

    /**
     * Compares the processing fields and list sizes first. It then finds each old destination and
     * upgrade in the new profile with indexOf and asks isSameAs to compare the matched pair, so
     * order is ignored.
     */
    public static boolean isShippingSame(EtsyListing o,EtsyListing n) {
        if (o.shipping_profile.min_processing != n.shipping_profile.min_processing)
            return false;

        if (o.shipping_profile.max_processing != n.shipping_profile.max_processing)
            return false;

        if (!o.shipping_profile.processing_time_unit.equals(n.shipping_profile.processing_time_unit))
            return false;

        if (o.shipping_profile.destinations.size() != n.shipping_profile.destinations.size())
            return false;

        if (o.shipping_profile.upgrades.size() != n.shipping_profile.upgrades.size())
            return false;

        // origin countries are only compared when both are set
        if (o.shipping_profile.origin_country != null && n.shipping_profile.origin_country != null) {
            if (!o.shipping_profile.origin_country.equals(n.shipping_profile.origin_country))
                return false;
        }

        for (EtsyShippingDestination el:o.shipping_profile.destinations) {
            int i = n.shipping_profile.destinations.indexOf(el);
            if (i != -1) {
                EtsyShippingDestination temp_d = n.shipping_profile.destinations.get(i);
                if (!temp_d.isSameAs(el))
                    return false;
            }
            else
                return false;
        }
        for (EtsyShippingUpgrade eu:o.shipping_profile.upgrades) {
            int i = n.shipping_profile.upgrades.indexOf(eu);
            if (i!= -1) {
                EtsyShippingUpgrade temp_u = n.shipping_profile.upgrades.get(i);
                if (!temp_u.isSameAs(eu))
                    return false;
            }
            else
                return false;
        }
        return true;
    }

    public static boolean areTranslationsSame(EtsyListing o,EtsyListing n) {
        // we need to special case for the one that begins with 'en-'
        int pos = -1;
        for (EtsyListingTranslation elt:o.translations) {
            if (elt.language_code.startsWith("en-"))
                pos = o.translations.indexOf(elt);
        }
        // Removal waits until after the loop because removing from a Vector inside its for-each
        // loop would throw ConcurrentModificationException. The entry is removed from o's own
        // list, so this call changes o.
        if (pos != -1)
            o.translations.remove(pos);

        if (o.translations.size() != n.translations.size())
            return false;
        // Each remaining new translation must find a partner in o through indexOf that has an
        // identical title, description and tags.
        for (EtsyListingTranslation elt:n.translations) {
            int i = o.translations.indexOf(elt);
            if (i == -1)
                return false;
            EtsyListingTranslation temp = o.translations.get(i);
            if (!elt.title.equals(temp.title))
                return false;
            if (!elt.description.equals(temp.description))
                return false;
            if (!elt.tags.equals(temp.tags))
                return false;
        }
        return true;
    }

    /**
     * Builds a new listing with fresh vectors that hold the same element objects. who, what, when
     * and shipping_profile are shared by reference, so changing a shared object through the copy
     * also changes the old listing.
     */
    public static EtsyListing copyEtsyListing(EtsyListing old) {
        EtsyListing el = new EtsyListing();

        el.listing_id = old.listing_id;
        el.shop_section_id = old.shop_section_id;
        el.state = old.state;
        el.taxonomy_id = old.taxonomy_id;
        el.title = old.title;
        el.description = old.description;
        el.what = old.what;
        el.when = old.when;
        el.who = old.who;

        el.listing_type = old.listing_type;
        el.should_auto_renew = old.should_auto_renew;

        el.tags.addAll(old.tags);
        el.materials.addAll(old.materials);

        el.price = old.price;
        el.quantity = old.quantity;

        el.listing_type = old.listing_type;
        el.has_variations = old.has_variations;
        el.products.addAll(old.products);

        el.price_on_property.addAll(old.price_on_property);
        el.quantity_on_property.addAll(old.quantity_on_property);
        el.sku_on_property.addAll(old.sku_on_property);

        el.shipping_profile = old.shipping_profile;

        if (old.images.size() > 0 )
            el.images.addAll(old.images);

        if (old.videos.size() > 0 )
            el.videos.addAll(old.videos);

        if (old.attributes.size() > 0 )
            el.attributes.addAll(old.attributes);

        if (old.files.size() > 0 )
            el.files.addAll(old.files);

        if (old.variation_images.size() > 0 )
            el.variation_images.addAll(old.variation_images);

        el.translations.addAll(old.translations);

        return el;
    }
}
