/*
 * Draws a payment card whose front face holds the card number and expiry and whose back face holds
 * the CVV. Both faces are built in code as two full-size LinearLayouts stacked inside this
 * FrameLayout. init has to run before any setter, because the setters write to the TextViews it
 * creates. Each setter keeps the raw value for its getter and shows a placeholder while that value
 * is empty, and flipping toggles which face is visible, the back's visibility being what isFlipped
 * reports.
 */
package com.ixbetec.tacsundayschool.apis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A drawn card on the payment form. The front shows the number and expiry, the back the CVV.
 * All children are built in code with plain colours; flipping just swaps the visible face.
 */
public class CreditCardView extends FrameLayout {
    private static final int CARD_COLOR = Color.rgb(13, 44, 84);
    private static final int STRIPE_COLOR = Color.rgb(20, 20, 20);
    private static final String NUMBER_PLACEHOLDER = "XXXX XXXX XXXX XXXX";
    private static final String EXPIRY_PLACEHOLDER = "MM/YY";
    private static final String CVV_PLACEHOLDER = "XXX";

    private LinearLayout front;
    private LinearLayout back;
    private TextView numberView;
    private TextView expiryView;
    private TextView cvvView;
    /**
     * These hold the raw values last set and are what the getters return; they stay "" while the
     * view shows its placeholders, so callers never read placeholder text back.
     */
    private String cardNumber = "";
    private String expiry = "";
    private String cvv = "";

    public CreditCardView(Context context) {
        super(context);
        init(context);
    }

    public CreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(CARD_COLOR);
        // 180dp goes through dp, which scales by the display density, so on a 2.0-density screen
        // this is 360 px.
        setMinimumHeight(dp(180));
        int pad = dp(16);

        front = new LinearLayout(context);
        front.setOrientation(LinearLayout.VERTICAL);
        front.setGravity(Gravity.CENTER_VERTICAL);
        front.setPadding(pad, pad, pad, pad);
        numberView = text(context, NUMBER_PLACEHOLDER, 20);
        numberView.setTypeface(Typeface.MONOSPACE);
        front.addView(numberView);
        TextView validLabel = text(context, "VALID THRU", 10);
        validLabel.setPadding(0, dp(16), 0, 0);
        front.addView(validLabel);
        expiryView = text(context, EXPIRY_PLACEHOLDER, 16);
        expiryView.setTypeface(Typeface.MONOSPACE);
        front.addView(expiryView);

        back = new LinearLayout(context);
        back.setOrientation(LinearLayout.VERTICAL);
        back.setPadding(0, pad, 0, pad);
        View stripe = new View(context);
        stripe.setBackgroundColor(STRIPE_COLOR);
        // A full-width band, 40dp tall, across the top of the back face.
        back.addView(stripe, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        TextView cvvLabel = text(context, "CVV", 10);
        // The label is MATCH_PARENT wide, so END gravity moves its text to the right edge of the
        // card rather than moving the view itself.
        cvvLabel.setGravity(Gravity.END);
        cvvLabel.setPadding(pad, dp(16), pad, 0);
        back.addView(cvvLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        cvvView = text(context, CVV_PLACEHOLDER, 18);
        cvvView.setTypeface(Typeface.MONOSPACE);
        cvvView.setGravity(Gravity.END);
        cvvView.setPadding(pad, 0, pad, 0);
        back.addView(cvvView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The back starts GONE so only the front shows, and isFlipped reports false until
        // flipToBack runs.
        back.setVisibility(GONE);

        // Both faces fill the card and overlap in the FrameLayout, so the one that is VISIBLE is
        // the one seen.
        addView(front, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(back, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCardNumber(String number) {
        // Null is kept as "", so getCardNumber never returns null and clearing the number brings
        // the placeholder back.
        cardNumber = number == null ? "" : number;
        numberView.setText(cardNumber.isEmpty() ? NUMBER_PLACEHOLDER : cardNumber);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardExpiry(String value) {
        expiry = value == null ? "" : value;
        expiryView.setText(expiry.isEmpty() ? EXPIRY_PLACEHOLDER : expiry);
    }

    public String getExpiry() {
        return expiry;
    }

    public void setCVV(String value) {
        cvv = value == null ? "" : value;
        cvvView.setText(cvv.isEmpty() ? CVV_PLACEHOLDER : cvv);
    }

    public String getCVV() {
        return cvv;
    }

    public CardUtils.CardType getCardType() {
        // The type is detected afresh on each call from the stored text; CardUtils keeps only the
        // digits, so spaces added by formatting don't matter, and "" gives UNKNOWN_CARD.
        return CardUtils.detectCardType(cardNumber);
    }

    public boolean isFlipped() {
        return back.getVisibility() == VISIBLE;
    }

    public void flipToBack() {
        // Hiding one face while showing the other keeps exactly one face visible, which isFlipped
        // relies on.
        front.setVisibility(GONE);
        back.setVisibility(VISIBLE);
    }

    public void flipToFront() {
        back.setVisibility(GONE);
        front.setVisibility(VISIBLE);
    }

    private TextView text(Context context, String value, int sp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        // The size is in sp, so it follows the user's font scale as well as the screen density.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return view;
    }

    private int dp(int value) {
        // The result is rounded to whole pixels: 16dp at density 1.5 is 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
