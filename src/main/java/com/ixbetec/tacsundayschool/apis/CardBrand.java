package com.ixbetec.tacsundayschool.apis;

/**
 * The card brand as far as the payment form needs it: the CVV length.
 */
public final class CardBrand {
    private final CardUtils.CardType type;

    private CardBrand(CardUtils.CardType type) {
        this.type = type;
    }

    public static CardBrand fromCardNumber(String number) {
        return new CardBrand(CardUtils.detectCardType(number));
    }

    public int getCvvLength() {
        return type == CardUtils.CardType.AMEX_CARD ? 4 : 3;
    }
}
