/* Stand-in for Stripe's client (a billing service): checks the key is given, and always answers unpaid. */
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.exception.AuthenticationException;

public class Stripe {

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new AuthenticationException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
    }

    public void createToken(Card card, TokenCallback callback) {
        callback.onError(new Exception(
                "Card payments are not available: the payment service is a stand-in that answers unpaid"));
    }
}
