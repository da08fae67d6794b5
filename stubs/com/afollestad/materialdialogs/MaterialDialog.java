/*
 * Stand-in for the material-dialogs library (its AAR needs support libraries that aren't served):
 * a progress dialog handing on to android.app.ProgressDialog.
 */
package com.afollestad.materialdialogs;

import android.app.ProgressDialog;
import android.content.Context;

public class MaterialDialog {
    private final ProgressDialog dialog;

    MaterialDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void setContent(CharSequence content) {
        dialog.setMessage(content);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final ProgressDialog dialog;

        public Builder(Context context) {
            dialog = new ProgressDialog(context);
        }

        public Builder title(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder content(CharSequence content) {
            dialog.setMessage(content);
            return this;
        }

        /** The platform dialog keeps the activity's theme. */
        public Builder theme(Theme theme) {
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            dialog.setIndeterminate(indeterminate);
            // Always horizontal here, even when indeterminate; the library shows an indeterminate
            // dialog as a circular spinner unless asked for a horizontal bar.
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(max);
            return this;
        }

        public MaterialDialog show() {
            dialog.show();
            return new MaterialDialog(dialog);
        }
    }
}
