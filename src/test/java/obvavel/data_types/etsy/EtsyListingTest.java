/*
 * Checks the three static comparisons of EtsyListing (translations, inventory and variation
 * images) by building two listings that hold the same parts in another order or with other ids,
 * asserting they compare the same, and then changing one value so that the comparison must fail.
 */
package obvavel.data_types.etsy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EtsyListingTest {

    /**
     * Every translation built here carries the single tag "tag", so two of them can differ only in
     * language and title.
     */
    private static EtsyListingTranslation translation(String language, String title) {
        EtsyListingTranslation t = new EtsyListingTranslation(language);
        t.title = title;
        t.tags.add("tag");
        return t;
    }

    @Test
    void translationsArePairedByLanguageWhateverTheirOrder() {
        EtsyListing o = new EtsyListing();
        o.translations.add(translation("de", "Becher"));
        // Only the first listing has an en-US translation, yet the comparison is still expected to
        // hold, so a language present on one side alone does not count as a difference here.
        o.translations.add(translation("en-US", "Mug"));
        o.translations.add(translation("fr", "Tasse"));
        EtsyListing n = new EtsyListing();
        n.translations.add(translation("fr", "Tasse"));
        n.translations.add(translation("de", "Becher"));
        assertTrue(EtsyListing.areTranslationsSame(o, n));

        // Index 1 of the second listing is its de entry, so Krug now differs from the first
        // listing's Becher.
        n.translations.get(1).title = "Krug";
        assertFalse(EtsyListing.areTranslationsSame(o, n));
    }

    private static EtsyProduct product(long id, String sku, float price) {
        EtsyProduct p = new EtsyProduct();
        p.product_id = id;
        p.sku = sku;
        EtsyPropertyValue color = new EtsyPropertyValue(200, "Color", -1);
        color.values.add("Red");
        p.property_values.add(color);
        p.offerings.add(new EtsyOffering(price, 3, true));
        return p;
    }

    @Test
    void inventoryMatchesProductsByContentNotById() {
        EtsyListing o = new EtsyListing();
        o.products.add(product(11, "A", 9.5f));
        o.products.add(product(12, "B", 7f));
        EtsyListing n = new EtsyListing();
        // Product ids 11 and 12 against -1, and the swapped order, must both be ignored by the
        // comparison.
        n.products.add(product(-1, "B", 7f));
        n.products.add(product(-1, "A", 9.5f));
        assertTrue(EtsyListing.isInventorySame(o, n));

        // Only product A's price changes, from 9.5 to 9, and that alone must make the inventories
        // differ.
        n.products.set(1, product(-1, "A", 9f));
        assertFalse(EtsyListing.isInventorySame(o, n));
    }

    @Test
    void variationImagesMatchOnPropertyValueAndImage() {
        EtsyListing o = new EtsyListing();
        o.variation_images.add(new EtsyVariationImageVerlinkung(200, 1, "Red", 500, 2));
        EtsyListing n = new EtsyListing();
        // The first, second and fourth arguments match the first listing; the third ("" against
        // "Red") and the fifth (-1 against 2) differ but must not count.
        n.variation_images.add(new EtsyVariationImageVerlinkung(200, 1, "", 500, -1));
        assertTrue(EtsyListing.areVariationImagesSame(o, n));

        // Changing only the fourth argument, from 500 to 501, must break the match.
        n.variation_images.set(0, new EtsyVariationImageVerlinkung(200, 1, "Red", 501, 2));
        assertFalse(EtsyListing.areVariationImagesSame(o, n));
    }
}
