/* Stand-in for the Paystack Android SDK (billing): charges are never paid here; see PaystackSdk. */
package co.paystack.android.model;

public class Charge {
    private Card card;
    private String email;
    private int amount;

    public void setCard(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
