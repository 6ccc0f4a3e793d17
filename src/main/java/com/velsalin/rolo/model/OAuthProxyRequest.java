package com.velsalin.rolo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call of a social network's API that Rolo's server makes for the app through its OAuth proxy:
 * the API url, method, parameters and body, signed with the user's token and secret.
 */
public class OAuthProxyRequest {
    private String url;
    private String token;
    private String method;
    private String secret;
    private String params;
    private String body;
    private String network;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    /** The request as the proxy takes it. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("token", token);
        json.put("method", method);
        json.put("secret", secret);
        json.put("params", params);
        json.put("body", body);
        json.put("network", network);
        return json;
    }
}
