package com.heyzap.mediation.pmn;

public class PMNNetworkInfo {
    public final String network;
    public final String placementId;

    public PMNNetworkInfo(String network, String placementId) {
        this.network = network;
        this.placementId = placementId;
    }

    /**
     * The form that the exchange request sends: a JSON object with network and placement_id.
     */
    @Override
    public String toString() {
        // quote adds the surrounding quotes and escapes the value, so a quote or backslash in a
        // name still gives valid JSON.
        return "{\"network\":" + org.json.JSONObject.quote(network) + ",\"placement_id\":" + org.json.JSONObject.quote(placementId) + "}";
    }
}
