/*
 * Supplies Cognito developer-authenticated identity to the AWS SDK by taking a token, an identity
 * id and an expiry date from the app's sync manager instead of calling Cognito directly. refresh()
 * stores these values in the inherited fields and passes them on through update(). getIdentityId()
 * starts a refresh when no id is cached.
 */
package com.velsalin.rolo.aws;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.DateFormats;

public class CachedIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private long expiryMillis = 0;

    public CachedIdentityProvider(String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
    }

    @Override
    public String getIdentityId() {
        // When no id is cached, this call starts a refresh but still returns null; later calls
        // return the id that refresh stored.
        if (identityId == null) {
            refresh();
            return null;
        } else {
            return identityId;
        }
    }

    @Override
    public String refresh() {

        // The old token is cleared first, so when credentials are null or have fewer than three
        // entries, update() gets a null token along with whatever identity id was held before.
        setToken(null);
        String[] credentials = SyncManager.getInstance().getCognitoCredentials();

        // expected layout: token, identity id, expiry date
        if (credentials != null && credentials.length >= 3) {
            token = credentials[0];
            identityId = credentials[1];
            expiryMillis = DateFormats.parseGmailDate(credentials[2]).getTime();
        }

        update(identityId, token);
        return token;
    }
}
