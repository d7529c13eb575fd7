/*
 * Dialog listener whose cancel callback does nothing, so cancelling triggers no action.
 */
package app.push;

import android.content.DialogInterface;

import dialog.DialogListenerBase;

public class CancelDialogListener extends DialogListenerBase {

    @Override
    public final void onCancel(final DialogInterface dialog) {}
}
