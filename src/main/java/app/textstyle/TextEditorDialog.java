package app.textstyle;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.editor.featuresfoto.addtext.CustomEditText;

/**
 * Full-screen text entry over the editor. Typing writes into the style and reports onTextEdited;
 * Done hands the style on through onDone; closing any other way reports onCancel.
 */
public class TextEditorDialog extends DialogFragment {
    private static final String TAG = "TextEditorDialog";
    private TextStyle textStyle;
    private TextEditorListener listener;
    private View keyboardSpace;
    private int keyboardHeight;
    private boolean done;

    /**
     * Shows the dialog editing the given style.
     */
    public static TextEditorDialog newInstance(AppCompatActivity activity, TextStyle style) {
        TextEditorDialog dialog = new TextEditorDialog();
        dialog.textStyle = style;
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    /**
     * Shows the dialog with a new default style.
     */
    public static TextEditorDialog create(AppCompatActivity activity) {
        return newInstance(activity, TextStyle.createDefault());
    }

    public void setListener(TextEditorListener listener) {
        this.listener = listener;
    }

    /**
     * The keyboard's height; the controls are kept above it.
     */
    public void setCoins(int height) {
        keyboardHeight = height;
        if (keyboardSpace != null) {
            ViewGroup.LayoutParams params = keyboardSpace.getLayoutParams();
            params.height = height;
            keyboardSpace.setLayoutParams(params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if (textStyle == null) {
            textStyle = TextStyle.createDefault();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.text_editor_dialog, container, false);
        CustomEditText editText = view.findViewById(R.id.add_text_edit_text);
        editText.setDialogFragment(this);
        if (textStyle.getText() != null) {
            editText.setText(textStyle.getText());
            editText.setSelection(editText.length());
        }
        editText.setTextColor(textStyle.getTextColor());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                textStyle.setText(s.toString());
                if (listener != null) {
                    listener.onTextEdited();
                }
            }
        });
        view.findViewById(R.id.add_text_done_tv).setOnClickListener(v -> {
            String text = editText.getText() == null ? "" : editText.getText().toString().trim();
            if (!text.isEmpty()) {
                textStyle.setText(text);
                done = true;
                if (listener != null) {
                    listener.onDone(textStyle);
                }
            }
            dismiss();
        });
        keyboardSpace = view.findViewById(R.id.keyboard_space);
        setCoins(keyboardHeight);
        editText.requestFocus();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!done && listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Every event has an empty default, so a caller overrides only those it needs.
     */
    public interface TextEditorListener {
        default void onCancel() {
        }

        default void onDone(TextStyle textStyle) {
        }

        default void onTextEdited() {
        }
    }
}
