package app.net.request;

import org.json.JSONObject;

import java.util.Map;

/**
 * Turns the request parameters into the text posted as the JsonData part.
 */
public class RequestSigner {

    /**
     * The map as JSON object text, e.g. {"funcid":"100","nonce":"a1B2c3"}.
     */
    public String sign(Map<String, String> map) {
        return new JSONObject(map).toString();
    }
}
