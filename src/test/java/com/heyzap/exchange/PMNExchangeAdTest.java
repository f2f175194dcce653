/*
 * Checks how PMNExchangeAd reads an exchange answer. It copies out the id, URLs, bid id and price;
 * its load completes fetchListener with success; pmnId, impressionUrl and clickUrl are each
 * required; and price falls back to the ad's score when missing or zero. Each test uses its own ad
 * built with nothing but an exchange URL.
 */
package com.heyzap.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PMNExchangeAdTest {
    private static final String ANSWER = "{\"pmnId\":\"stand_in_network\",\"impressionUrl\":\"http://127.0.0.1/impression\","
            + "\"clickUrl\":\"http://127.0.0.1/click\",\"bidId\":\"bid-7\",\"price\":2.5}";

    /**
     * Every constructor argument after the URL is null, so parsing and loading run here with no
     * context or request params.
     */
    private final PMNExchangeAd ad = new PMNExchangeAd("http://127.0.0.1/exchange", null, null, null, null, null);

    @Test
    public void loadsTheExchangeAnswerAndCompletesItsFetch() throws Exception {
        ad.loadPmnDataFromJsonResponse(ANSWER);
        assertEquals("stand_in_network", ad.pmnId);
        assertEquals("http://127.0.0.1/impression", ad.impressionUrl);
        assertEquals("http://127.0.0.1/click", ad.clickUrl);
        assertEquals("bid-7", ad.bidId);
        assertEquals(2.5, ad.price, 0);

        // load is called only after the answer is parsed, then the fetch listener is given up to
        // one second to report success.
        ad.load();
        assertTrue(ad.fetchListener.get(1, TimeUnit.SECONDS).success);
    }

    @Test
    public void aMissingRequiredFieldThrows() throws JSONException {
        // Each loop starts again from the full answer, so exactly one required field is missing
        // per attempt, and the field name labels the failing assertion.
        for (String field : new String[]{"pmnId", "impressionUrl", "clickUrl"}) {
            JSONObject answer = new JSONObject(ANSWER);
            answer.remove(field);
            assertThrows(field, JSONException.class, () -> ad.loadPmnDataFromJsonResponse(answer.toString()));
        }
    }

    @Test
    public void aMissingOrZeroPriceFallsBackToTheScore() throws JSONException {
        // The score is set before parsing because the fallback reads it while the answer is
        // loaded. Both a removed price and a price of 0 give 1.25.
        ad.score = 1.25;
        JSONObject answer = new JSONObject(ANSWER);
        answer.remove("price");
        ad.loadPmnDataFromJsonResponse(answer.toString());
        assertEquals(1.25, ad.price, 0);

        answer.put("price", 0);
        ad.loadPmnDataFromJsonResponse(answer.toString());
        assertEquals(1.25, ad.price, 0);
    }
}
