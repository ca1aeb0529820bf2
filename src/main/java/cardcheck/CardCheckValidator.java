package cardcheck;

import java.util.Calendar;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardCheck;

/**
 * Checks card data on the device before it goes to the gateway.
 */
public final class CardCheckValidator {

    private CardCheckValidator() {
    }

    /**
     * True for a 13-19 digit number that passes the Luhn check, an expiry "MM/YY" not yet past and
     * a CVC of 3 or 4 digits.
     */
    public static Boolean validate(CardCheck card) {
        String number = card.getNumber().replace(" ", "");
        if (!number.matches("\\d{13,19}") || !card.getCvc().matches("\\d{3,4}")
                || !card.getExpiry().matches("(0[1-9]|1[0-2])/\\d\\d")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        Calendar now = Calendar.getInstance();
        int month = Integer.parseInt(card.getExpiry().substring(0, 2));
        int year = 2000 + Integer.parseInt(card.getExpiry().substring(3));
        int current = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        return sum % 10 == 0 && year * 12 + month >= current;
    }
}
