// Stand-in for Play services' dialog listener base: told when a dialog is cancelled.
package dialog;

import android.content.DialogInterface;

public abstract class DialogListenerBase implements DialogInterface.OnCancelListener {
}
