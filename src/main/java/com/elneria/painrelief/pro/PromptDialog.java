package com.elneria.painrelief.pro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks the user to confirm a settings change. OK and Cancel hand the flag and the code the prompt
 * was built with back to its listener, which tells the prompts apart by the code.
 */
public class PromptDialog extends DialogFragment {

    public interface DialogListener {
        void onDialogResult(boolean confirm, int identifier);

        void onDialogCancelled(boolean confirm, int identifier);
    }

    private final DialogListener listener;
    private final String message;
    private final int code;
    private final boolean flag;

    public PromptDialog(DialogListener listener, String message, int code, boolean flag) {
        this.listener = listener;
        this.message = message;
        this.code = code;
        this.flag = flag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogResult(flag, code);
            }
        });
        builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogCancelled(flag, code);
            }
        });
        // Like the hours picker, the prompt closes only through its buttons, so every prompt gets
        // an answer.
        setCancelable(false);
        return builder.create();
    }
}
