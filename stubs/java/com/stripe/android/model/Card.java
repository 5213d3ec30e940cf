/* Stand-in for Stripe's card (a billing service): holds the entered card and checks number (Luhn), expiry and CVC. */
package com.stripe.android.model;

import java.time.DateTimeException;
import java.time.YearMonth;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc, String name,
                String addressLine1, String addressLine2, String addressCity, String addressState,
                String addressZip, String addressCountry) {
        // The name and address arguments are dropped in this stub, whereas Stripe's Card stores
        // them and returns them through its getters.
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public boolean validateNumber() {
        if (number == null) {
            return false;
        }
        String digits = number.replace(" ", "").replace("-", "");
        if (!digits.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        int year = expYear < 100 ? 2000 + expYear : expYear;
        try {
            return !YearMonth.of(year, expMonth).isBefore(YearMonth.now());
        } catch (DateTimeException e) {
            return false;
        }
    }

    public boolean validateCVC() {
        return cvc != null && cvc.matches("[0-9]{3,4}");
    }
}
