// Stand-in for the outside sign-in token API, which can't be had here.
package com.calbeto.authentication.token.api;

import com.calbeto.authentication.token.api.listener.IdentityChangeListener;

/**
 * Gives the Authorization header and the account ids of the current identity.
 */
public interface AuthorizationHeaderFactory {
    String getAuthorizationHeader();

    String[] getAccountIds();

    String getToken();

    void addIdentityChangeListener(IdentityChangeListener listener);
}
