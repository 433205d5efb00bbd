/*
 * Holds one EditText and one listener. Each time Android finishes a change to that field's text,
 * afterTextChanged passes the field itself to the listener, so a single listener can serve several
 * fields and tell them apart by the view it gets.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Tells the listener which field changed, after each change of its text.
 */
public class FieldTextWatcher implements TextWatcher {

    public EditText view;
    public TextChangeListener listener;

    public interface TextChangeListener {
        void onFieldTextChanged(View v);
    }

    public FieldTextWatcher(EditText view, TextChangeListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // The listener is called without a null check, so it must be set before the field is
        // edited.
        listener.onFieldTextChanged(view);
    }
}
