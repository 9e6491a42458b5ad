/*
 * Parses Google Play's purchase JSON once, in the constructor, and keeps the raw text and the
 * signature as given so they can be sent on as the receipt. productId and purchaseToken become the
 * sku and the token, and a missing key gives an empty string. Text that is not a JSON object
 * throws JSONException, so no Purchase is created from it.
 */
package vn.caldaza.utils.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON data, item type and signature.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }
}
