// Stand-in for the sign-in service, which is not rebuilt here: the token and account ids are set by its user.
package com.calbeto.authentication.token.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calbeto.authentication.token.api.listener.IdentityChangeListener;

/**
 * An authorization header factory whose token and account ids are set by its user; the listeners
 * are told when they change.
 */
public class StaticAuthorizationHeaderFactory implements AuthorizationHeaderFactory {
    private final List<IdentityChangeListener> listeners = new CopyOnWriteArrayList<IdentityChangeListener>();
    private volatile String token;
    private volatile String[] accountIds;

    public StaticAuthorizationHeaderFactory(String token, String... accountIds) {
        this.token = token;
        this.accountIds = accountIds;
    }

    public String getAuthorizationHeader() {
        return "Bearer " + token;
    }

    public String[] getAccountIds() {
        return accountIds;
    }

    public String getToken() {
        return token;
    }

    public void addIdentityChangeListener(IdentityChangeListener listener) {
        listeners.add(listener);
    }

    public void setIdentity(String token, String... accountIds) {
        this.token = token;
        this.accountIds = accountIds;
        for (IdentityChangeListener listener : listeners) {
            listener.identityChanged();
        }
    }
}
