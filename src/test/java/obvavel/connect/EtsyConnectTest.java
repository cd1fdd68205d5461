/*
 * Exercises EtsyConnect end to end against the Etsy server that StandIns starts from its seed
 * data. signIn runs once before all tests, signs in and loads the shop's basic info. Every test
 * then shares that one EtsyShop and Main.etsy_connect, so listings, images, files and profiles
 * made by one test stay on the server for the others, and most checks find items by title or id.
 * Results are read from fields that the calls fill on the shop or listing objects, and the outcome
 * of the last request from response_code, response_message and checkResponse.
 */
package obvavel.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvavel.Main;
import obvavel.StandIns;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyListingFile;
import obvavel.data_types.etsy.EtsyListingTranslation;
import obvavel.data_types.etsy.EtsyListingVideo;
import obvavel.data_types.etsy.EtsyOffering;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsyShippingCarrier;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShippingUpgrade;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyTaxonomyProperty;
import obvavel.data_types.etsy.EtsyVariationImageVerlinkung;

class EtsyConnectTest {
    /**
     * The same object as Main.etsy_connect, shared by all tests.
     */
    static EtsyConnect ec;
    /**
     * The signed-in shop; the listing fetches fill its active, draft, inactive, expired and
     * sold-out vectors.
     */
    static EtsyShop es;

    @BeforeAll
    static void signIn() throws Exception {
        es = StandIns.signIn();
        ec = Main.etsy_connect;
        ec.getShopsBasicInfo(es);
    }

    static EtsyListing active(String title) {
        // Fetches the first 100 active listings again on every call, so it sees changes made
        // earlier in the same test; get throws if no listing has this title.
        ec.getActiveItemsFromTo(es, 1, 100);
        return es.active_listings.stream().filter(l -> l.title.equals(title)).findFirst().get();
    }

    /**
     * Maps each entry through the given function, keeping the order, so lists of ids can be
     * compared.
     */
    static List<Long> ids(Vector<?> entries, java.util.function.Function<Object, Long> id) {
        return entries.stream().map(id).collect(Collectors.toList());
    }

    @Test
    void signInGivesAShopWithTokensAndItsIds() throws Exception {
        // A second sign-in kept apart from es, so the shared shop's tokens are left as they were.
        EtsyShop shop = ec.authenticate(StandIns.codeFor(ec.getAuthenticationLink()));

        assertFalse(shop.getAccessToken().isEmpty());
        assertFalse(shop.getRefreshToken().isEmpty());
        assertFalse(shop.hasTokenExpired());
        // authenticate gives the tokens; the user and shop ids are filled in by this separate
        // call.
        ec.getUserAndShopID(shop);
        assertEquals("51234", shop.user_id);
        assertEquals("61234", shop.shop_id);
    }

    @Test
    void aCodeOfAnEarlierLinkFailsTheVerifierCheck() throws Exception {
        // Asking for a second link makes the code of the first link fail the verifier check, so
        // authenticate returns null instead of a shop.
        String code = StandIns.codeFor(ec.getAuthenticationLink());
        ec.getAuthenticationLink();

        assertNull(ec.authenticate(code));
    }

    @Test
    void whoWhatAndWhenAreLookedUpByKeyOrShownText() {
        // Each lookup accepts either the key or the shown text: toString gives the text and
        // getOriginal gives the key. A key with no entry, such as "2030s", gives null.
        assertEquals("I did", ec.getWhos("i_did").toString());
        assertEquals("collective", ec.getWhos("A member of my shop").getOriginal());
        assertEquals("2010-2019", ec.getWhens("2010_2019").toString());
        assertEquals("A supply or tool to make things", ec.getWhats("true").toString());
        assertNull(ec.getWhens("2030s"));
    }

    @Test
    void constantsHoldCountriesRegionsAndTheTaxonomyTree() {
        // The entry for DE, made with the same display name, code and flag, must already be in the
        // list from the call in StandIns.start.
        assertTrue(EtsyConnect.countries.contains(new Location(new Locale("", "DE").getDisplayCountry(), "DE", true)));
        assertEquals("eu", ec.regions_map.get("eu").code);
        ec.setEtsyConstants();
        // After setEtsyConstants runs again the list still has one entry for each ISO country, so
        // a repeated call must not add duplicates.
        assertEquals(Locale.getISOCountries().length, EtsyConnect.countries.size());
        assertEquals(3, EtsyConnect.regions.size());
        assertEquals(List.of("Home & Living", "Art & Collectibles"),
                ec.taxonomy.children.stream().map(t -> t.name).collect(Collectors.toList()));
        // path lists the ids from the top node down to the node itself, here "1" to "11" to "111".
        assertEquals(List.of("1", "11", "111"), ec.taxonomy_map.get("111").path);
        assertEquals("Kitchen & Dining", ec.taxonomy_map.get("111").parent.name);

        Vector<EtsyTaxonomyProperty> properties = ec.getTaxonomyNodeProperties(111);
        // indexOf with a new EtsyTaxonomyProperty(200) finds the loaded property with id 200,
        // which needs equality to depend on that id.
        EtsyTaxonomyProperty color = properties.get(properties.indexOf(new EtsyTaxonomyProperty(200)));
        assertEquals("Primary color", color.display_name);
        assertTrue(color.supports_variations);
        assertEquals(2, color.possible_values.size());
        assertEquals("Red", color.selected_values.get(0).name);
        EtsyTaxonomyProperty capacity = properties.get(properties.indexOf(new EtsyTaxonomyProperty(100)));
        assertTrue(capacity.is_required);
        assertFalse(capacity.is_multivalued);
        assertEquals("Milliliters", capacity.scales.get(0).display_name);
        // An id with no node gives an empty vector, not null.
        assertTrue(ec.getTaxonomyNodeProperties(-1).isEmpty());

        // printTaxonomy prints each node on its own line, indented one space for each level below
        // the top.
        assertTrue(printed(() -> ec.printTaxonomy(ec.taxonomy)).startsWith("Home & Living\n Kitchen & Dining\n  Mugs\n  Bowls\nArt & Collectibles\n"));
    }

    static String printed(Runnable r) {
        // Swaps System.out for a buffer and puts the old stream back in finally, even if r throws,
        // so later tests still print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // UTF-8 on both sides so that the "ü" in the printed grades survives the round trip.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aScoreBetweenTwoWholeNumberBandsFallsInTheLowerBand() {
        String grades = printed(() -> {
            // Each score lies half a point above a band edge and must land in the lower band;
            // 100.5 is above the top and is printed as an error.
            for (float score : new float[] {49.5f, 59.5f, 74.5f, 88.5f, 100.5f}) {
                ec.printFachnote(score);
            }
        });

        // One line for each score, in the order given.
        assertEquals("nicht bestanden\nausreichend\nbefriedigend\ngut\nfehler: ungültige Punktezahl\n", grades);
    }

    @Test
    void moneyIsReadWithItsCents() {
        // Prices keep their cents: 24.50 reads as 24.5f, not as 24 or 2450.
        assertEquals(24.5f, active("Red clay mug & saucer").price);
        ec.getShopShippingProfiles(es);
        EtsyShippingProfile standard = es.shipping_templates.stream().filter(p -> p.title.equals("Standard")).findFirst().get();
        // Destination costs 4.90 and 1.50 and upgrade costs 6.50 and 14.25 must keep their
        // fractions as well.
        assertEquals(4.9f, standard.destinations.get(0).getPrimaryCost());
        assertEquals(1.5f, standard.destinations.get(0).getSecondaryCost());
        assertEquals(6.5f, standard.upgrades.get(0).getPrimaryCost());
        assertEquals(14.25f, standard.upgrades.get(1).getPrimaryCost());
    }

    @Test
    void aListingNotListedAsDraftIsActivated() {
        // With the draft flag false the new listing is expected among the active listings straight
        // away.
        long id = ec.listItem(es, newListing("Planter"), false);

        ec.getActiveItemsFromTo(es, 1, 100);
        assertTrue(es.active_listings.stream().anyMatch(l -> l.listing_id == id));
    }

    @Test
    void listingsOfEachStateAreParsedWhole() {
        EtsyListing mug = active("Red clay mug & saucer");

        assertEquals("Hand thrown.\nFood safe glaze.", mug.description);
        assertEquals(List.of("mug", "clay cup", "gift"), mug.tags);
        assertEquals(List.of("stoneware", "glaze"), mug.materials);
        assertEquals(List.of("1", "11", "111"), mug.taxonomy_path);
        // The section id and the taxonomy path come from the seed; the path has the same form as
        // in taxonomy_map.
        assertEquals(8001, mug.shop_section_id);
        assertEquals("I did", mug.who.toString());
        // what keeps the key "false", the same key getWhats takes.
        assertEquals("false", mug.what.getOriginal());
        assertEquals("2020-2023", mug.when.toString());
        assertEquals("returns only, 30 days", mug.return_policy.label);
        assertEquals(2, mug.images.size());
        // Fetching listings also caches a 75x75 thumbnail in Main.image_cache, named after the
        // image id.
        assertTrue(new File(Main.image_cache, "il_75x75_" + mug.images.get(0).image_id + ".jpg").exists());
        assertEquals(1, mug.videos.size());
        assertEquals("Standard", mug.shipping_profile.title);
        assertEquals(3, mug.shipping_profile.destinations.size());
        assertEquals(2, mug.products.size());
        // Holds property ids; 200 is the "Primary color" property read in the taxonomy test.
        assertEquals(List.of(200L), mug.price_on_property);
        assertEquals("Roter Tonbecher", mug.translations.get(0).title);

        ec.getInactiveItemsFromTo(es, 1, 10);
        // isDigital must be true for the glaze set, whose file is listed in
        // filesAreListedUploadedAndDeleted.
        assertTrue(es.inactive_listings.stream().anyMatch(l -> l.title.equals("Glaze sample set") && l.isDigital()));
        ec.getExpiredItemsFromTo(es, 1, 10);
        assertEquals("Holiday ornament", es.expired_listings.get(0).title);
        ec.getSoldoutItemsFromTo(es, 1, 10);
        // state keeps the server's own text, here "sold_out".
        assertEquals("sold_out", es.soldout_listings.get(0).state);
    }

    static EtsyListing newListing(String title) {
        // Fills the fields a new listing is sent with; who, when and what are looked up by key so
        // that each carries both its key and its text.
        EtsyListing el = new EtsyListing();
        el.title = title;
        el.description = "Made for a test.";
        el.who = ec.getWhos("i_did");
        el.when = ec.getWhens("made_to_order");
        el.what = ec.getWhats("false");
        el.taxonomy_id = 111;
        el.price = 15.5f;
        el.quantity = 3;
        el.tags.add("test");
        return el;
    }

    @Test
    void aRangeOverOneHundredIsFetchedInPages() {
        // 101 new drafts make a range of 1 to 200 need more than one page of 100; each listItem
        // must return an id other than -1.
        for (int i = 0; i < 101; i++) {
            assertNotEquals(-1, ec.listItem(es, newListing("Draft " + i), true));
        }

        // Returns the number of listings fetched, which must match the vector size.
        int total = ec.getDraftItemsFromTo(es, 1, 200);

        assertTrue(total > 101);
        assertEquals(total, es.draft_listings.size());
        // No id may appear twice, as it would if two pages overlapped.
        assertEquals(total, new HashSet<>(ids(es.draft_listings, l -> ((EtsyListing) l).listing_id)).size());
        assertTrue(es.draft_listings.stream().allMatch(l -> l.state.equals("draft")));
        // "Speckled vase" is a draft from the seed, so seeded drafts are fetched along with the
        // new ones.
        assertTrue(es.draft_listings.stream().anyMatch(l -> l.title.equals("Speckled vase")));
    }

    @Test
    void aListingIsCreatedAsDraftThenActivatedAndUpdated() {
        EtsyListing el = newListing("Celadon dip dish & spoon");
        // The umlaut, ampersand, comma and plus check that text is encoded on the way out and
        // decoded on the way back without change.
        el.description = "Für Tee & Kaffee, 300 ml.";
        el.tags.add("dip dish");
        el.materials.add("stoneware & glaze");
        el.skus.add("DIP-CEL+02 & lid");
        el.listing_id = ec.listItem(es, el, true);
        ec.getDraftItemsFromTo(es, 1, 200);
        EtsyListing draft = es.draft_listings.stream().filter(l -> l.listing_id == el.listing_id).findFirst().get();
        assertEquals("Celadon dip dish & spoon", draft.title);
        assertEquals("Für Tee & Kaffee, 300 ml.", draft.description);
        assertEquals(List.of("test", "dip dish"), draft.tags);
        assertEquals(List.of("stoneware & glaze"), draft.materials);
        assertEquals(List.of("DIP-CEL+02 & lid"), draft.skus);

        // Activation is a request of its own, separate from creating the draft.
        assertTrue(ec.updateListingState(es, el, "active"));
        EtsyListing old = active("Celadon dip dish & spoon");
        // A copy, so old keeps the values as sent for the comparison below.
        EtsyListing changed = EtsyListing.copyEtsyListing(old);
        changed.title = "Celadon dip dish & spoon, large";
        changed.shop_section_id = 8002;
        // Only the changed title and section follow state, each after '&' and form-encoded: '&'
        // becomes %26, ',' becomes %2C and a space becomes '+'.
        assertEquals("&state=active&title=Celadon+dip+dish+%26+spoon%2C+large&shop_section_id=8002", ec.getParametersForUpdateEtsyListing(old, changed));
        assertTrue(ec.updateListing(es, changed, old));

        EtsyListing now = active("Celadon dip dish & spoon, large");
        assertEquals(8002, now.shop_section_id);
        // The description was not among the parameters and stays as it was.
        assertEquals("Für Tee & Kaffee, 300 ml.", now.description);
    }

    @Test
    void imagesAreCachedUploadedReusedAndDeleted() throws Exception {
        EtsyListing mug = active("Red clay mug & saucer");
        EtsyListing bowl = active("Blue bowl");
        // The id of the bowl's existing first image, expected to move behind the new upload.
        long first = bowl.images.get(0).image_id;
        ec.getAllListingImages(mug, es);
        // getAllListingImages downloads the full image to a file; ImageIO.read returning non-null
        // shows the file holds a readable image.
        File full = mug.images.get(0).getFullImageFile();
        assertNotNull(ImageIO.read(full));

        File upload = Files.createTempFile("new_image", ".jpg").toFile();
        Files.copy(full.toPath(), upload.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // An image with no id yet, only a local file to send.
        EtsyImage fresh = new EtsyImage(-1, "", "");
        fresh.setFullImageFile(upload);
        long new_id = ec.uploadImage(es, true, bowl.listing_id, fresh, 1);
        // Uploading an image that already has an id puts that image on the bowl at rank 3 and
        // returns the same id.
        assertEquals(mug.images.get(1).image_id, ec.uploadImage(es, true, bowl.listing_id, mug.images.get(1), 3));
        ec.getAllListingImages(bowl, es);
        // The order follows rank: the new image at 1, the bowl's old first image next, and the
        // reused mug image last.
        assertEquals(List.of(new_id, first, mug.images.get(1).image_id), ids(bowl.images, i -> ((EtsyImage) i).image_id));

        ec.deleteImage(es, bowl, new_id);
        ec.getAllListingImages(bowl, es);
        // After deletion the refetched list must no longer hold the new id.
        assertFalse(ids(bowl.images, i -> ((EtsyImage) i).image_id).contains(new_id));
    }

    @Test
    void videosAreDownloadedUploadedAgainAndDeleted() throws Exception {
        EtsyListing mug = active("Red clay mug & saucer");
        EtsyListing bowl = active("Blue bowl");
        // Returns how many videos the listing has and stores each with its downloaded file and a
        // cached thumbnail.
        assertEquals(1, ec.getAllListingVideos(es, mug));
        EtsyListingVideo video = mug.videos.get(0);
        assertEquals("mug turning on the wheel", Files.readString(video.file.toPath()));
        assertTrue(new File(Main.image_cache, video.getThumbnailFilename()).exists());

        // Sends the mug's downloaded video to the bowl; the server must give it an id different
        // from the mug's.
        long new_id = ec.uploadVideo(es, false, bowl.listing_id, video);
        assertNotEquals(video.video_id, new_id);
        ec.getAllListingVideos(es, bowl);
        assertEquals(new_id, bowl.videos.get(0).video_id);

        ec.deleteVideo(es, bowl, new_id);
        // With its only video deleted, the bowl's count is 0.
        assertEquals(0, ec.getAllListingVideos(es, bowl));
    }

    @Test
    void filesAreListedUploadedAndDeleted() throws Exception {
        ec.getInactiveItemsFromTo(es, 1, 10);
        EtsyListing glaze = es.inactive_listings.stream().filter(l -> l.title.equals("Glaze sample set")).findFirst().get();
        ec.getAllListingFiles(glaze, es);
        assertEquals("glaze_recipes.pdf", glaze.files.get(0).filename);

        EtsyListingFile notes = new EtsyListingFile();
        notes.filename = "notes.txt";
        // Files.writeString returns the path, which becomes the file to upload.
        notes.file = Files.writeString(Files.createTempFile("notes", ".txt"), "cone 6").toFile();
        // Rank 2 puts it after glaze_recipes.pdf in the listing.
        long id = ec.uploadFile(es, glaze.listing_id, notes, 2);
        notes.listing_file_id = id;
        // With listing_file_id set, uploading to another listing must return the same id rather
        // than make a new file.
        assertEquals(id, ec.uploadFile(es, active("Blue bowl").listing_id, notes, 1));
        ec.getAllListingFiles(glaze, es);
        assertEquals(List.of("glaze_recipes.pdf", "notes.txt"), glaze.files.stream().map(f -> f.filename).collect(Collectors.toList()));

        ec.deleteFile(es, glaze, id);
        ec.getAllListingFiles(glaze, es);
        // Only the seeded pdf remains after the delete.
        assertEquals(1, glaze.files.size());
    }

    @Test
    void propertiesAreReadSetAndDeleted() {
        EtsyListing mug = active("Red clay mug & saucer");
        ec.getEtsyListingProperties(es, mug);
        // The mug starts with the colour value Red as its first attribute.
        assertEquals(List.of("Red"), mug.attributes.get(0).values);

        // Property 100 with scale 5 reads back as Capacity in Milliliters.
        EtsyPropertyValue capacity = new EtsyPropertyValue(100, 5);
        capacity.values.add("350");
        capacity.values.add("400");
        ec.updateListingProperty(mug.listing_id, es, capacity);
        // Cleared before each refetch so the checks see only what the server returns.
        mug.attributes.clear();
        ec.getEtsyListingProperties(es, mug);
        // Index 1 because the colour stays at index 0.
        EtsyPropertyValue stored = mug.attributes.get(1);
        assertEquals("Capacity", stored.property_name);
        assertEquals("Milliliters", stored.scale_name);
        assertEquals(List.of("350", "400"), stored.values);

        ec.deleteListingProperty(es, mug.listing_id, capacity);
        mug.attributes.clear();
        ec.getEtsyListingProperties(es, mug);
        // Only the colour is left once the capacity is deleted.
        assertEquals(1, mug.attributes.size());
    }

    @Test
    void inventoryIsReadAndUploaded() {
        EtsyListing mug = active("Red clay mug & saucer");
        // A new draft with no inventory yet, to upload products into.
        EtsyListing cup = new EtsyListing(ec.listItem(es, newListing("Inventory cup"), true));
        ec.getListingInventory(es, mug);
        assertEquals(24.5f, mug.products.get(0).offerings.get(0).price);

        EtsyProduct blue = mug.products.get(1);
        // Adds Red beside Blue, with its value id, so this one product carries two values of the
        // property.
        blue.property_values.get(0).values.add("Red");
        blue.property_values.get(0).value_ids.add(1213L);
        // Replaces the first offering with a new EtsyOffering(29.75f, 8, true), which must read
        // back equal.
        blue.offerings.set(0, new EtsyOffering(29.75f, 8, true));
        Vector<EtsyProduct> products = new Vector<>(List.of(blue));
        assertTrue(ec.uploadListingInventory(cup.listing_id, es, products));
        // checkResponse is true here after a successful request, and false after the 404 in the
        // last test.
        assertTrue(ec.checkResponse());

        ec.getListingInventory(es, cup);
        assertEquals(1, cup.products.size());
        assertEquals(List.of("Blue", "Red"), cup.products.get(0).property_values.get(0).values);
        assertEquals(new EtsyOffering(29.75f, 8, true), cup.products.get(0).offerings.get(0));
        // After the upload, sku_on_property must name property 200.
        assertEquals(List.of(200L), cup.sku_on_property);
    }

    @Test
    void variationImagesAreReadAndReplaced() {
        EtsyListing mug = active("Red clay mug & saucer");
        ec.getEtsyListingVariationImages(mug, es);
        // The seed links value 1214 of property 200 to the mug's second image.
        assertEquals(new EtsyVariationImageVerlinkung(200, 1214, "", mug.images.get(1).image_id, -1), mug.variation_images.get(0));

        Vector<EtsyVariationImageVerlinkung> links = new Vector<>();
        links.add(new EtsyVariationImageVerlinkung(200, 1213, "Red", mug.images.get(0).image_id, 0));
        links.add(new EtsyVariationImageVerlinkung(200, 1214, "Blue", mug.images.get(1).image_id, 1));
        // Sends the whole set of links at once; reading back must give exactly these two links in
        // this order.
        ec.executeVariationImageUpdateRequest(es, mug.listing_id, links);

        EtsyListing again = active("Red clay mug & saucer");
        ec.getEtsyListingVariationImages(again, es);
        assertEquals(links, again.variation_images);
    }

    @Test
    void translationsAreCreatedUpdatedAndDeleted() {
        EtsyListing bowl = active("Blue bowl");
        EtsyListingTranslation fr = new EtsyListingTranslation("fr");
        fr.title = "Bol bleu";
        fr.description = "Für Tee & Kaffee, 300 ml.";
        // A tag with an accented letter and a space checks encoding in translations.
        fr.tags.add("bol à thé");
        fr.tags.add("bleu");
        ec.createListingTranslation(es, bowl.listing_id, fr);
        EtsyListingTranslation made = active("Blue bowl").translations.get(0);
        assertEquals(List.of("bol à thé", "bleu"), made.tags);
        assertEquals("Für Tee & Kaffee, 300 ml.", made.description);

        // The "+" and "%" must reach the server as literal text, not be read as encoding.
        fr.title = "Grand bol bleu + 100% fait main";
        ec.updateListingTranslation(es, bowl.listing_id, fr);
        EtsyListingTranslation updated = active("Blue bowl").translations.get(0);
        assertEquals("Grand bol bleu + 100% fait main", updated.title);
        // The description sent again with the update must come back unchanged.
        assertEquals("Für Tee & Kaffee, 300 ml.", updated.description);

        // Deleting by language code must leave the bowl with no translations.
        ec.deleteListingTranslation(es, bowl.listing_id, "fr");
        assertTrue(ec.checkResponse());
        assertTrue(active("Blue bowl").translations.isEmpty());
    }

    @Test
    void shippingProfilesAreCreatedWithDestinationsAndUpgradesAndDeleted() {
        // The carriers for a country come from the server, with their international mail classes.
        Vector<EtsyShippingCarrier> carriers = ec.getEtsyShippingCarriers("US");
        assertEquals("USPS", carriers.get(0).name);
        assertEquals("usps_priority_international", carriers.get(0).international_classes.get(0).key);
        // assertSame: a second call for the same country returns the same cached vector instead of
        // a new one.
        assertSame(carriers, ec.getEtsyShippingCarriers("US"));

        // A profile with a home destination, a destination for region "none" with a carrier and
        // mail class, and one upgrade; the ampersands check encoding.
        EtsyShippingProfile p = new EtsyShippingProfile("Post & Parcel");
        p.origin_country = ec.countries_map.get("DE");
        p.min_processing = 1;
        p.max_processing = 2;
        p.processing_time_unit = "weeks";
        EtsyShippingDestination home = new EtsyShippingDestination(p.origin_country, 12f, 4f);
        home.min_delivery_days = 2;
        home.max_delivery_days = 4;
        EtsyShippingDestination everywhere = new EtsyShippingDestination(ec.regions_map.get("none"), 40f, 10f);
        everywhere.shipping_carrier_id = 1;
        everywhere.mail_class = "dhl_paket_international";
        p.destinations.add(home);
        p.destinations.add(everywhere);
        p.upgrades.add(new EtsyShippingUpgrade("Express & insured", true, 30f, 0f));
        long id = ec.createShippingProfile(p, es);
        // -1 is what a failed creation returns.
        assertNotEquals(-1, id);

        ec.getShopShippingProfiles(es);
        // indexOf uses a profile made from the id alone, so profiles compare by id.
        EtsyShippingProfile stored = es.shipping_templates.get(es.shipping_templates.indexOf(new EtsyShippingProfile(id)));
        assertEquals("Post & Parcel", stored.title);
        assertEquals("weeks", stored.processing_time_unit);
        assertEquals(2, stored.destinations.size());
        assertEquals("dhl_paket_international", stored.destinations.get(1).mail_class);
        assertEquals("Express & insured", stored.upgrades.get(0).name);

        ec.deleteShippingProfile(es, id);
        // 204, the HTTP status for success with no content, is expected after deletion.
        assertEquals(204, ec.response_code);
        ec.getShopShippingProfiles(es);
        // The refetched profiles must no longer include the deleted id.
        assertFalse(es.shipping_templates.contains(new EtsyShippingProfile(id)));
    }

    @Test
    void aMissingListingLeavesTheServersErrorInTheResponse() {
        // Listing 999 is not in the seed data.
        ec.getListingInventory(es, new EtsyListing(999));

        assertEquals(404, ec.response_code);
        // response_message joins the HTTP reason phrase and the body the server sent.
        assertEquals("Not Found: {\"error\":\"Listing with listing_id 999 does not exist\"}", ec.response_message);
        assertFalse(ec.checkResponse());
    }
}
