/*
 * A Dialog subclass that forwards its content to an AlertController and inflates its layout in
 * onCreate. Builder collects the title, message, view, buttons, cancel listener and theme choice.
 * create passes them to a new dialog before it is shown, so the controller stores them and binds
 * them when onCreate installs the layout.
 */
package com.ixlalor.lib.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * The library's alert dialog: a title, a message or a custom view, and a positive and a
 * negative button. A button press calls its listener, then closes the dialog. Built with
 * {@link Builder}.
 */
public class AlertDialog extends Dialog {

    private static final int THEME_LIGHT = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    private static final int THEME_DARK = android.R.style.Theme_DeviceDefault_Dialog_Alert;

    /**
     * Package-private so Builder can set buttons on the controller directly, since the dialog has
     * no public setButton.
     */
    final AlertController mAlert;

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Removes the window's own title bar because the layout has its own title view; Android
        // requires this before content is set, which happens later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert = new AlertController(this);
    }

    /**
     * The button for BUTTON_POSITIVE or BUTTON_NEGATIVE, or null before the dialog is shown.
     */
    public Button getButton(int whichButton) {
        return mAlert.getButton(whichButton);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The super call keeps the window title in step, while the controller fills the layout's
        // title view.
        super.setTitle(title);
        mAlert.setTitle(title);
    }

    public void setMessage(CharSequence message) {
        mAlert.setMessage(message);
    }

    public void setView(View view) {
        mAlert.setView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates and binds the layout after the framework's onCreate; the parts set by create
        // are applied here.
        mAlert.installContent();
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        /**
         * Read only when no theme resource was given.
         */
        private boolean mDarkMode;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveButtonText;
        private DialogInterface.OnClickListener mPositiveButtonListener;
        private CharSequence mNegativeButtonText;
        private DialogInterface.OnClickListener mNegativeButtonListener;
        private DialogInterface.OnCancelListener mOnCancelListener;

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * A theme given here is used as it is; with 0 the dark flag picks the default theme.
         */
        public Builder(Context context, int themeResId) {
            mContext = context;
            mTheme = themeResId;
        }

        /**
         * Picks the dark variant of the default theme.
         */
        public Builder setDarkMode(boolean darkMode) {
            mDarkMode = darkMode;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            // Resource ids are resolved at once with the builder's context.
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveButtonText = mContext.getText(textId);
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeButtonText = mContext.getText(textId);
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            // For example, theme 0 with dark mode picks Theme_DeviceDefault_Dialog_Alert; any
            // nonzero theme wins over the dark flag.
            int theme = mTheme != 0 ? mTheme : (mDarkMode ? THEME_DARK : THEME_LIGHT);
            AlertDialog dialog = new AlertDialog(mContext, theme);
            // A null title is skipped, so the title view stays hidden.
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            // Message and view are passed even when null, which hides their parts.
            dialog.setMessage(mMessage);
            dialog.setView(mView);
            // BUTTON_POSITIVE and BUTTON_NEGATIVE come from DialogInterface through Dialog, so
            // they need no qualifier here; a button with no text stays hidden.
            dialog.mAlert.setButton(BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonListener);
            dialog.mAlert.setButton(BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonListener);
            dialog.setOnCancelListener(mOnCancelListener);
            return dialog;
        }
    }
}
