package p7;

import java.util.Currency;
import java.util.Locale;

/**
 * Stand-in for the Tune attribution SDK's currency mapper (not the real SDK): maps a currency
 * name or symbol as the site writes it to its ISO 4217 code.
 */
public class CurrencyCodeMapper {

    /**
     * @param currency a currency code or symbol, e.g. "usd" or "$"
     * @return the ISO 4217 code, or the input upper-cased when it is none, or null for null
     */
    public static String getCurrencyCode(String currency) {
        if (currency == null) {
            return null;
        }
        String value = currency.trim();
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (c.getCurrencyCode().equalsIgnoreCase(value) || c.getSymbol(Locale.US).equals(value)) {
                return c.getCurrencyCode();
            }
        }
        return value.toUpperCase(Locale.US);
    }
}
