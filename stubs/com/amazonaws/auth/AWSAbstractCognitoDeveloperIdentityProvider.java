/* Stand-in for the AWS Android SDK (com.amazonaws, not served by the registry here): the developer-authenticated
 * identity provider that Rolo's CachedIdentityProvider extends. */
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

/** Holds the identity id and token an app's own backend hands out for a Cognito identity pool. */
public abstract class AWSAbstractCognitoDeveloperIdentityProvider {

    protected String identityId;
    protected String token;
    private final String accountId;
    private final String identityPoolId;
    private final Regions region;

    public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId, Regions region) {
        this.accountId = accountId;
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getToken() {
        return token;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** Stores the identity id and token the backend returned. */
    protected void update(String identityId, String token) {
        this.identityId = identityId;
        this.token = token;
    }

    public abstract String refresh();
}
