/*
 * Attaches a text watcher to a TextInputLayout's EditText so that an error shown on the layout
 * disappears on the next edit. Nothing is done when the layout has no EditText.
 */
package gs.util.text;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class TextInputs {

    /** Clears the layout's error as soon as the user changes its text. */
    public static void setUp(final TextInputLayout layout) {
        EditText editText = layout.getEditText();
        if (editText == null)
            return;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged acts; checking first avoids resetting the layout when no
                // error is shown.
                if (layout.getError() != null)
                    layout.setError(null);
            }
        });
    }

    private TextInputs() {
    }
}
