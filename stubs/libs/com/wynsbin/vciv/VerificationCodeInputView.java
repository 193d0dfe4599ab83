// Stand-in for VerificationCodeInputView of the VerificationCodeInputView library
// (com.wynsbin.vciv), written from the app's callers.
package com.wynsbin.vciv;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A digit code field: one EditText (its only child) limited to the code length, 6 unless the
 * layout sets app:vciv_et_number. Each change short of the full length calls onInput; reaching
 * the full length calls onComplete with the code.
 */
public class VerificationCodeInputView extends LinearLayout {

    public interface OnInputListener {
        void onComplete(String code);

        void onInput();
    }

    private final EditText editText;
    private OnInputListener listener;

    public VerificationCodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int length = 6;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("vciv_et_number".equals(attrs.getAttributeName(i))) length = attrs.getAttributeIntValue(i, length);
        }
        final int codeLength = length;
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
        editText.setSingleLine();
        editText.setGravity(Gravity.CENTER);
        editText.setLetterSpacing(0.8f);
        editText.setTextSize(24);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener == null) return;
                if (s.length() >= codeLength) listener.onComplete(s.toString());
                else listener.onInput();
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnInputListener(OnInputListener l) {
        listener = l;
    }

    public void clearCode() {
        editText.setText("");
    }
}
