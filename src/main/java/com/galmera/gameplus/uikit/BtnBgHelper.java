/*
 * Ties a button's enabled state to a set of EditTexts. One TextWatcher is added to every field,
 * and after any edit it rechecks all of them. The button is enabled only when no field is blank
 * after trimming. The check also runs once at setup, so the button starts in the matching state.
 * The one- and two-field overloads just wrap their fields in a list.
 */
package com.galmera.gameplus.uikit;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps a button enabled only while every one of its input fields holds text.
 */
public class BtnBgHelper {
    public static void setBtnBg(EditText edit, TextView button) {
        setBtnBg(Arrays.asList(edit), button);
    }

    public static void setBtnBg(EditText edit1, EditText edit2, TextView button) {
        setBtnBg(Arrays.asList(edit1, edit2), button);
    }

    public static void setBtnBg(final List<EditText> edits, final TextView button) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update(edits, button);
            }
        };
        // The shared watcher re-evaluates the whole list, so an edit in one field can disable the
        // button because of another.
        for (EditText edit : edits) {
            edit.addTextChangedListener(watcher);
        }
        update(edits, button);
    }

    private static void update(List<EditText> edits, TextView button) {
        boolean filled = true;
        for (EditText edit : edits) {
            // Text of only spaces counts as empty; with an empty list filled stays true and the
            // button is enabled.
            filled &= edit.getText().toString().trim().length() > 0;
        }
        button.setEnabled(filled);
    }
}
