/*
 * Records the hint of an EditText child as it is added, then, on the first draw after layout,
 * clears the layout's hint and sets it again. The EditText's hint at that moment wins if
 * non-empty; otherwise the hint captured in addView is used.
 */
package kh.com.sabay.wallet.views;

import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Keeps the EditText's hint and reapplies it to the layout once, on the first draw where
 * ViewCompat.isLaidOut(this) holds.
 */
public class CustomTextInputLayout extends TextInputLayout {

    /**
     * Set in addView, possibly replaced in onDraw by a non-empty EditText hint.
     */
    public CharSequence hintText;
    public boolean hintInitialized;

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextInputLayout(Context context) {
        super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            hintText = ((EditText) child).getHint();
        }

        super.addView(child, index, params);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The stored hint is applied only once
        if (hintInitialized) {
            return;
        }

        // Before the first layout nothing changes and hintInitialized stays false, so later draws
        // try again.
        if (ViewCompat.isLaidOut(this)) {
            setHint(null);
            CharSequence hintToKeep = getEditText().getHint();
            // Example: hint "Phone" captured at add time and empty at draw time gives the layout
            // the hint "Phone".
            if (hintToKeep != null && hintToKeep.length() > 0) {
                hintText = hintToKeep;
            }

            setHint(hintText);
            hintInitialized = true;
        }
    }
}
