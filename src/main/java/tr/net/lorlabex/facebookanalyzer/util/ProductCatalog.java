/*
 * Holds the fixed list of in-app product ids and maps an id to a price tier string.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class ProductCatalog {

    /**
     * Filled once by the static block when the class loads. The list is public and mutable, so
     * changes made by other code alter what isKnownProduct accepts.
     */
    public static List<String> productIds = new ArrayList<>();

    private static final Gson gson = new GsonBuilder().create();

    static {
        productIds.add("facebook_remove_ads_monthly");
        productIds.add("facebook_remove_ads_3_months_new");
        productIds.add("facebook_remove_ads_6_months");
        productIds.add("facebook_remove_ads_yearly");
        productIds.add("facebook_premium_monthly");
        productIds.add("facebook_premium_3_months");
        productIds.add("facebook_premium_6_months");
        productIds.add("facebook_premium_yearly");
    }

    public static String getPriceTier(String productId) {
        // Matching is by substring, so any id containing premium gets P5, listed or not, and every
        // other id, including unknown ones, gets P10. A null id throws.
        if (productId.contains("premium")) {
            return "P5";
        } else {
            return "P10";
        }
    }

    public static boolean isKnownProduct(String productId) {
        // This is an exact, case-sensitive match against the list.
        return productIds.contains(productId);
    }


}
