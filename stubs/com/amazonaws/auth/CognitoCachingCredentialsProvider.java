/* Stand-in for the AWS Android SDK (com.amazonaws, not served by the registry here): credentials from a Cognito
 * identity provider. */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/** Credentials taken from a developer identity provider: its token, fetched on first use. */
public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

    private final AWSAbstractCognitoDeveloperIdentityProvider provider;

    public CognitoCachingCredentialsProvider(Context context, AWSAbstractCognitoDeveloperIdentityProvider provider,
            Regions region) {
        this.provider = provider;
    }

    @Override
    public void refresh() {
        provider.refresh();
    }

    /** The identity the credentials belong to, or null when the backend gave none. */
    public String getIdentityId() {
        if (provider.getIdentityId() == null) {
            refresh();
        }
        return provider.getIdentityId();
    }
}
