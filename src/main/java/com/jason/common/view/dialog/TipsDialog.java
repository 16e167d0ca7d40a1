/*
 * Shows a dialog with a message and two buttons, configured through a Builder that holds every
 * setting and keeps the dialog it last showed. createDialog dismisses any earlier dialog of the
 * same builder, then builds and shows a new one. onCreate reads the builder's fields into the
 * layout's three text views. Each button runs its given listener, or just dismisses the dialog
 * when that listener is missing.
 */
package com.jason.common.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jason.common.R;
import com.jason.common.base.BaseDialog;

/**
 * A message with a positive and a negative button (layout alter_tips_dialog), made through
 * its Builder.
 */
public class TipsDialog extends BaseDialog {
    private static final String TAG = "TipsDialog";

    /**
     * The dialog reads its texts and listeners from this builder only in onCreate, so builder
     * changes made after that are not shown.
     */
    private final Builder builder;

    private TipsDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alter_tips_dialog);
        setCancelable(builder.cancelable);
        // One flag governs both the back key and touches outside the dialog.
        setCanceledOnTouchOutside(builder.cancelable);
        TextView message = findViewById(R.id.alter_tips_dialog_message_text);
        TextView positive = findViewById(R.id.alter_tips_dialog_continue_text);
        TextView negative = findViewById(R.id.alter_tips_dialog_cancel_text);
        String text = builder.message;
        if (!TextUtils.isEmpty(builder.title)) {
            // Title "Update" and message "Install now?" are joined with a line break between them;
            // with no message only the title is shown.
            text = TextUtils.isEmpty(text) ? builder.title : builder.title + "\n" + text;
        }
        message.setText(text);
        // A null button text keeps the text from the layout.
        if (builder.positiveText != null) positive.setText(builder.positiveText);
        if (builder.negativeText != null) negative.setText(builder.negativeText);
        positive.setOnClickListener(clickOrDismiss(builder.positiveListener));
        negative.setOnClickListener(clickOrDismiss(builder.negativeListener));
    }

    // A button without a listener just closes the dialog.
    private View.OnClickListener clickOrDismiss(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A given listener replaces the dismiss, so it must close the dialog itself if
                // that is wanted.
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    dismiss();
                }
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final String title;
        private final boolean cancelable;
        private String message;
        private String positiveText;
        private String negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        /**
         * The dialog this builder last showed, or null after dismissDialog.
         */
        private TipsDialog dialog;

        private Builder(Context context, String title, boolean cancelable) {
            this.context = context;
            this.title = title;
            this.cancelable = cancelable;
        }

        /**
         * @param title      shown above the message; null for none
         * @param cancelable whether back or a touch outside closes the dialog
         */
        public static Builder createBuilder(Context context, String title, boolean cancelable) {
            return new Builder(context, title, cancelable);
        }

        public Builder setTipsRes(String message, String positiveText, String negativeText) {
            this.message = message;
            this.positiveText = positiveText;
            this.negativeText = negativeText;
            return this;
        }

        public Builder setTipsDialogListener(View.OnClickListener positive, View.OnClickListener negative) {
            this.positiveListener = positive;
            this.negativeListener = negative;
            return this;
        }

        /**
         * Builds the dialog and shows it.
         */
        public TipsDialog createDialog() {
            // Closes the earlier dialog first, so one builder never has two of its dialogs on
            // screen.
            dismissDialog();
            dialog = new TipsDialog(this);
            dialog.show();
            return dialog;
        }

        public void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                // Cleared so that a second call does nothing.
                dialog = null;
            }
        }
    }
}
