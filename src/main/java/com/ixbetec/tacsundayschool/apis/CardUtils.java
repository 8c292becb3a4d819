package com.ixbetec.tacsundayschool.apis;

/**
 * Card number and expiry helpers for the payment form.
 */
public final class CardUtils {

    public enum CardType {
        AMEX_CARD, VISA_CARD, MASTER_CARD, VERVE_CARD, UNKNOWN_CARD
    }

    private CardUtils() {
    }

    /**
     * Keeps the digits (at most 15 for Amex, 16 otherwise) and groups them as
     * "XXXX XXXXXX XXXXX" for Amex and in fours for other cards.
     */
    public static String formatCardNumber(String input) {
        String digits = digitsOf(input);
        CardType type = detectCardType(digits);
        boolean amex = type == CardType.AMEX_CARD;
        int max = getCardLength(type);
        if (digits.length() > max) {
            digits = digits.substring(0, max);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            boolean groupStart = amex ? (i == 4 || i == 10) : (i > 0 && i % 4 == 0);
            if (groupStart) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    public static CardType detectCardType(String digits) {
        String d = digitsOf(digits);
        if (d.startsWith("34") || d.startsWith("37")) {
            return CardType.AMEX_CARD;
        }
        if (d.startsWith("506") || d.startsWith("507") || d.startsWith("650")) {
            return CardType.VERVE_CARD;
        }
        if (d.startsWith("4")) {
            return CardType.VISA_CARD;
        }
        if (d.length() >= 2) {
            int two = Integer.parseInt(d.substring(0, 2));
            if (two >= 51 && two <= 55) {
                return CardType.MASTER_CARD;
            }
        }
        if (d.length() >= 4) {
            int four = Integer.parseInt(d.substring(0, 4));
            if (four >= 2221 && four <= 2720) {
                return CardType.MASTER_CARD;
            }
        }
        return CardType.UNKNOWN_CARD;
    }

    public static int getCardLength(CardType type) {
        if (type == CardType.AMEX_CARD) {
            return 15;
        }
        return 16;
    }

    /**
     * Builds the expiry text from the typed month and year digits: the month alone while no year
     * digit is typed ("0", "07"), then "MM/Y" and "MM/YY". Extra year digits are dropped, so a
     * complete expiry is always 5 characters long.
     */
    public static String formatExpiry(String month, String year) {
        String mm = digitsOf(month);
        String yy = digitsOf(year);
        if (mm.length() > 2) {
            mm = mm.substring(0, 2);
        }
        if (yy.length() > 2) {
            yy = yy.substring(0, 2);
        }
        if (yy.isEmpty()) {
            return mm;
        }
        return mm + "/" + yy;
    }

    private static String digitsOf(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
