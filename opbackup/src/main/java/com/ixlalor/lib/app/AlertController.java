/*
 * Keeps the dialog's content in fields and copies it into views found in the dialog's layout.
 * Setters may run before or after installContent. Before it the view fields are null and the bind
 * helpers do nothing, and installContent then binds every stored part. After it each setter
 * updates its view at once. Empty text or a null view hides that part.
 */
package com.ixlalor.lib.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlalor.resources.R;

/**
 * Holds the parts of an AlertDialog and binds them to the dialog's layout once it is created.
 * Parts set after that are shown at once.
 */
class AlertController {

    private final Dialog mDialog;

    private CharSequence mTitle;
    private CharSequence mMessage;
    private View mView;
    /**
     * Index 0 is the positive button and 1 the negative, as indexOf maps them.
     */
    private final CharSequence[] mButtonTexts = new CharSequence[2];
    private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[2];

    private TextView mTitleView;
    private TextView mMessageView;
    private FrameLayout mCustomPanel;
    private Button mButtonPositive;
    private Button mButtonNegative;

    AlertController(Dialog dialog) {
        mDialog = dialog;
    }

    void installContent() {
        // Runs from AlertDialog.onCreate; the lookups below need this layout in place, and the
        // no-title feature was requested earlier, as Android requires before content is set.
        mDialog.setContentView(R.layout.op_alert_dialog);
        mTitleView = mDialog.findViewById(android.R.id.title);
        mMessageView = mDialog.findViewById(android.R.id.message);
        mCustomPanel = mDialog.findViewById(android.R.id.custom);
        mButtonPositive = mDialog.findViewById(android.R.id.button1);
        mButtonNegative = mDialog.findViewById(android.R.id.button2);
        // Binds the parts that were set before the views existed.
        bindText(mTitleView, mTitle);
        bindText(mMessageView, mMessage);
        bindView();
        bindButton(mButtonPositive, DialogInterface.BUTTON_POSITIVE);
        bindButton(mButtonNegative, DialogInterface.BUTTON_NEGATIVE);
    }

    void setTitle(CharSequence title) {
        mTitle = title;
        bindText(mTitleView, title);
    }

    void setMessage(CharSequence message) {
        mMessage = message;
        bindText(mMessageView, message);
    }

    void setView(View view) {
        mView = view;
        bindView();
    }

    void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        // Every value other than BUTTON_POSITIVE lands in slot 1, and getButton returns null for
        // anything but the two named buttons, so only those two are ever shown.
        int index = indexOf(whichButton);
        mButtonTexts[index] = text;
        mButtonListeners[index] = listener;
        bindButton(getButton(whichButton), whichButton);
    }

    Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return mButtonPositive;
            case DialogInterface.BUTTON_NEGATIVE:
                return mButtonNegative;
            default:
                return null;
        }
    }

    private static int indexOf(int whichButton) {
        return whichButton == DialogInterface.BUTTON_POSITIVE ? 0 : 1;
    }

    private static void bindText(TextView textView, CharSequence text) {
        if (textView != null) {
            textView.setText(text);
            // Empty or null text hides the view instead of leaving a blank row.
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private void bindView() {
        if (mCustomPanel == null) {
            return;
        }
        // Clears any earlier view, so setView replaces rather than stacks.
        mCustomPanel.removeAllViews();
        if (mView != null) {
            // A view can have only one parent and addView throws if it still has one, so the view
            // is detached first.
            if (mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            mCustomPanel.addView(mView);
        }
        mCustomPanel.setVisibility(mView != null ? View.VISIBLE : View.GONE);
    }

    private void bindButton(Button button, final int whichButton) {
        if (button == null) {
            return;
        }
        final int index = indexOf(whichButton);
        button.setText(mButtonTexts[index]);
        // A button with no text is hidden.
        button.setVisibility(TextUtils.isEmpty(mButtonTexts[index]) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read from the array at click time; the dialog then closes
                // whether or not a listener is set.
                if (mButtonListeners[index] != null) {
                    mButtonListeners[index].onClick(mDialog, whichButton);
                }
                mDialog.dismiss();
            }
        });
    }
}
