/*
 * Inflates a password field layout into this LinearLayout and wires its three child views: a
 * TextInputLayout that holds the hint, the EditText, and a toggle TextView. A text watcher shows
 * the toggle only while the field holds text, and clicking it switches the EditText between masked
 * and plain text while swapping the label. The hint can come from the first styled attribute given
 * in XML or from the setHint overloads; the setters ignore null.
 */
package kh.com.sabay.wallet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import kh.com.sabay.wallet.R;

/**
 * This field treat as regular EditText, with a toggle to show or hide the password.
 */
public class MyPasswordInputField extends LinearLayout {

	public Context context;

	public TextInputLayout inputLayout;
	public EditText editText;
	public TextView toggleView;

	/**
	 * Starts false; the click handler reads it before flipping it, so false means the next click
	 * reveals the text.
	 */
	public boolean passwordVisible;

	public MyPasswordInputField(Context context) {
		this(context, null);
	}

	public MyPasswordInputField(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.mypasswordinputfield, this, true);

		inputLayout = (TextInputLayout) findViewById(R.id.txt_password_main);
		toggleView = (TextView) findViewById(R.id.tv_show_password);
		editText = (EditText) findViewById(R.id.txt_password);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only show toggle view, if there is password text
				if (TextUtils.isEmpty(s)) {
					toggleView.setVisibility(GONE);
				} else {
					toggleView.setVisibility(VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		toggleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle show password
				editText.setTransformationMethod((passwordVisible) ? new PasswordTransformationMethod() : null);
				// Puts the cursor after the last character so typing continues at the end after
				// the transformation changes.
				editText.setSelection(editText.getText().length());

				toggleView.setText((passwordVisible) ? getContext().getString(R.string.show) : getContext().getString(R.string.hide));

				passwordVisible = !passwordVisible;
			}
		});

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyPasswordInputField);
		try {
			// getIndex(0) is the first attribute actually present in the XML, not necessarily
			// styleable entry 0; any exception here is printed and leaves the hint unset, and
			// recycle always runs in finally.
			String hint = typedArray.getString(typedArray.getIndex(0));
			if (!TextUtils.isEmpty(hint)) setHint(hint);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * Resolves the resource to a string and delegates to the String overload.
	 */
	public void setHint(int resId) {
		this.setHint(context.getString(resId));
	}

	/**
	 * A null text leaves the current text unchanged; an empty string clears it.
	 */
	public void setText(String text) {
		if (text != null) {
			editText.setText(text);
		}
	}

	public void setHint(String hint) {
		if (hint != null) {
			inputLayout.setHint(hint);
		}
	}

	public String getText() {
		return editText.getText().toString();
	}

	/**
	 * Added watchers run alongside the internal one that controls the toggle's visibility; null is
	 * ignored.
	 */
	public void addTextWatcher(TextWatcher watcher) {
		if (watcher != null) {
			editText.addTextChangedListener(watcher);
		}
	}
}
