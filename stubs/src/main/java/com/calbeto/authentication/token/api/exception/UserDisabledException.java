// Stand-in for the outside sign-in token API, which can't be had here.
package com.calbeto.authentication.token.api.exception;

public class UserDisabledException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
