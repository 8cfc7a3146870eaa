// Stand-in for the outside sign-in token API, which can't be had here.
package com.calbeto.authentication.token.api.listener;

/**
 * Told when the identity or token behind an authorization header factory changes.
 */
public interface IdentityChangeListener {
    void identityChanged();
}
