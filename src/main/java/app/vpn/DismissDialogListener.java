/*
 * Dialog button handler that dismisses the dialog when kind is 0 or 1 and does nothing for any
 * other kind.
 */
package app.vpn;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. VpnChannelHandler passes 1 for the negative button of the
     * storage-permission dialog.
     */
    public final int kind;

    public DismissDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                {
                    dialog.dismiss();
                    return;
                }
            case 1:
                {
                    dialog.dismiss();
                    return;
                }
            default:
                {
                    return;
                }
        }
    }
}
