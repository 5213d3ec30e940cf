/* Stand-in for Stripe's bad-key error (a billing service). */
package com.stripe.exception;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
