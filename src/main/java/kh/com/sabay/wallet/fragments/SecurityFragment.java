/*
 * Drives a PIN keypad. Ten digit buttons, the backspace button and the go button all report to one
 * click handler, which builds a code of at most four digits in an EditText. While the lock icon is
 * still visible, a press on any button except backspace fades the icon out and fades in the input
 * row, with a new hint. The views are looked up in onViewCreated and kept in fields. addNumber,
 * removeNumber and onClick read those fields, so they can only work after onViewCreated has run.
 */
package kh.com.sabay.wallet.fragments;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import app.util.ViewAnimations;

import kh.com.sabay.wallet.R;

public class SecurityFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SecurityFragment.class.getSimpleName();

    /**
     * These fields are assigned in onViewCreated and stay null until then.
     */
    public LinearLayout  security_input_container;
    public EditText      security_code_field;
    public ImageButton   btn_go;
    public IconicsImageView lock_icon;
    public TextView      txt_security_hint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_security, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout toolbar = (LinearLayout) view.findViewById(R.id.topDisplayGroup);

        // Set up the elevation with no animation
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));
        lock_icon         = (IconicsImageView)view.findViewById(R.id.lock_icon);
        txt_security_hint = (TextView)view.findViewById(R.id.txt_security_hint);

        security_input_container = (LinearLayout) view.findViewById(R.id.security_input_container);
        security_code_field      = (EditText)view.findViewById(R.id.security_code_field);
        // Each focus change, gained or lost, puts the cursor after the last digit.
        security_code_field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The cast holds because this listener is only attached to security_code_field.
                EditText focusField = (EditText) view;

                focusField.setSelection(security_code_field.getText().length());
            }
        });

        // Set go icon
        IconicsDrawable right_arrow = new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_arrow_right_bold_circle);
        // The go arrow is drawn at 36 dp in the accent colour and the backspace icon at 32 dp in
        // white.
        right_arrow.sizeDp(36);
        right_arrow.color(ContextCompat.getColor(getActivity(), R.color.myAccentColor));
        btn_go = (ImageButton)view.findViewById(R.id.ok);
        btn_go.setImageDrawable(right_arrow);
        // The go button shares the fragment's click handler. The switch has no case for its id, so
        // a press only starts the lock-icon fade if the icon is still shown.
        btn_go.setOnClickListener(this);

        // Set backspace icon
        IconicsDrawable backspaceIcon = new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_backspace);
        backspaceIcon.sizeDp(32);
        backspaceIcon.color(Color.WHITE);

        ImageButton btn_backspace = (ImageButton) view.findViewById(R.id.btn_backspace);
        btn_backspace.setImageDrawable(backspaceIcon);
        btn_backspace.setOnClickListener(this);

        Button btn_one   = (Button) view.findViewById(R.id.one);
        btn_one.setOnClickListener(this);
        Button btn_two   = (Button) view.findViewById(R.id.two);
        btn_two.setOnClickListener(this);
        Button btn_three = (Button) view.findViewById(R.id.three);
        btn_three.setOnClickListener(this);
        Button btn_four  = (Button) view.findViewById(R.id.four);
        btn_four.setOnClickListener(this);
        Button btn_five  = (Button) view.findViewById(R.id.five);
        btn_five.setOnClickListener(this);
        Button btn_six   = (Button) view.findViewById(R.id.six);
        btn_six.setOnClickListener(this);
        Button btn_seven = (Button) view.findViewById(R.id.seven);
        btn_seven.setOnClickListener(this);
        Button btn_eight = (Button) view.findViewById(R.id.eight);
        btn_eight.setOnClickListener(this);
        Button btn_nine  = (Button) view.findViewById(R.id.nine);
        btn_nine.setOnClickListener(this);
        Button btn_zero  = (Button) view.findViewById(R.id.zero);
        btn_zero.setOnClickListener(this);
    }

    /**
     * Appends one digit while the field holds fewer than 4 characters. For example, "123" plus a
     * press of 7 gives "1237". A fifth press leaves the text as it is, shakes the input row for
     * 700 ms and focuses the field. The go button is made visible on every call, including a
     * rejected press.
     */
    private void addNumber(int number) {

        btn_go.setVisibility(View.VISIBLE);
        String securityCode = security_code_field.getText().toString();

        if (securityCode.length() < 4) {
            // String concatenation turns the int into its decimal digit, so 0 appends "0".
            securityCode += number;

            security_code_field.setText(securityCode);
        }
        else {
            ViewAnimations.shake(security_input_container, 700);
            security_code_field.requestFocus();
        }
    }

    /**
     * Drops the last character, so "1237" becomes "123". The go button is hidden only when
     * backspace is pressed on a field that is already empty. Deleting the last digit therefore
     * leaves the button visible until one more backspace press.
     */
    private void removeNumber() {
        if (security_code_field.getText().toString().length() > 0) {
            String cleanNumber = security_code_field.getText().toString();
            cleanNumber = cleanNumber.substring(0, cleanNumber.length() - 1);

            security_code_field.setText(cleanNumber);
        }
        else {
            btn_go.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Backspace is left out here, so pressing it never reveals the input row while the lock
        // icon is still shown.
        if (view.getId() != R.id.btn_backspace) {
            if (lock_icon.getVisibility() == View.VISIBLE) {
                ViewAnimations.fadeOut(lock_icon, 100, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE takes the icon out of the layout so the input row can use its
                        // space. The row is made VISIBLE before fadeIn so that the 200 ms
                        // animation has something to show.
                        lock_icon.setVisibility(View.GONE);
                        security_input_container.setVisibility(View.VISIBLE);
                        ViewAnimations.fadeIn(security_input_container, 200);
                        txt_security_hint.setText(R.string.security_set_pin_hint);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
        // The digit is stored at once, even before the fade started above has finished. Ids with
        // no case, such as the go button, do nothing here.
        switch (view.getId()) {
            case R.id.one:addNumber(1);break;
            case R.id.two:addNumber(2);break;
            case R.id.three:addNumber(3);break;
            case R.id.four:addNumber(4);break;
            case R.id.five:addNumber(5);break;
            case R.id.six:addNumber(6);break;
            case R.id.seven:addNumber(7);break;
            case R.id.eight:addNumber(8);break;
            case R.id.nine:addNumber(9);break;
            case R.id.zero:addNumber(0);break;
            case R.id.btn_backspace:removeNumber();break;
        }
    }
}
