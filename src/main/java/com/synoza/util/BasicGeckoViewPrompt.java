/*
 * Implements GeckoView's prompt delegate so the page's alert and confirm appear as AlertDialogs on
 * the given activity. Each handler returns a pending GeckoResult at once and completes it from the
 * dialog's dismiss listener, so the page waits until the dialog closes by any means.
 */
package com.synoza.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.synoza.appdialog.R;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

/** The page's alert() and confirm() as the app's dialogs. */
public class BasicGeckoViewPrompt implements GeckoSession.PromptDelegate {
    private final Activity activity;
    public int filePickerRequestCode = 1;

    public BasicGeckoViewPrompt(Activity activity) {
        this.activity = activity;
    }

    @Override
    public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
        GeckoResult<PromptResponse> result = new GeckoResult<>();
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.myAlertDialogStyle)
                .setTitle(prompt.title)
                .setMessage(prompt.message)
                .setPositiveButton(R.string.OK_btn, null)
                .create();
        // Completing on dismiss covers the OK button as well as back or outside taps.
        dialog.setOnDismissListener(d -> result.complete(prompt.dismiss()));
        dialog.show();
        return result;
    }

    @Override
    public GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
        GeckoResult<PromptResponse> result = new GeckoResult<>();
        // Held in an array so the button lambda can change it; it stays NEGATIVE unless OK was
        // pressed, so Cancel, back or an outside tap all count as cancel.
        int[] button = {ButtonPrompt.Type.NEGATIVE};
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.myAlertDialogStyle)
                .setTitle(prompt.title)
                .setMessage(prompt.message)
                .setPositiveButton(R.string.OK_btn, (d, which) -> button[0] = ButtonPrompt.Type.POSITIVE)
                .setNegativeButton(R.string.cancel_btn, null)
                .create();
        // The dialog dismisses after the button's click handler runs, so button[0] already holds
        // the choice here.
        dialog.setOnDismissListener(d -> result.complete(prompt.confirm(button[0])));
        dialog.show();
        return result;
    }
}
