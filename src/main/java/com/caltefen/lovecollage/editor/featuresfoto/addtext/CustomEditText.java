/*
 * Edit text that, when the Back key reaches it before the input method does, hides the soft
 * keyboard and dismisses the TextEditorDialog given through setDialogFragment.
 */
package com.caltefen.lovecollage.editor.featuresfoto.addtext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import app.textstyle.TextEditorDialog;

public class CustomEditText extends AppCompatEditText {


    private TextEditorDialog dialogFragment;

    public CustomEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);


            dialogFragment.dismiss();
        }
        // Returning false lets the key event carry on to the input method and normal handling.
        return false;
    }

    public void setDialogFragment(TextEditorDialog dialogFragment) {
        this.dialogFragment = dialogFragment;
    }
}
