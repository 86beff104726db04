package app.vpn;

import android.content.DialogInterface;

import com.torletra.skyline.MainActivity;
import kotlin.text.Charsets;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Kinds 0 and 1 both dismiss the dialog; kind 1 serves as the Cancel button of the
 * storage-permission dialog. Any other kind leaves the dialog open.
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                {
                    AtomicInteger bindRetryTotal = MainActivity.bindRetryTotal;
                    dialog.dismiss();
                    return;
                }
            case 1:
                {
                    AtomicInteger bindRetryTotal = MainActivity.bindRetryTotal;
                    dialog.dismiss();
                    return;
                }
            default:
                {
                    Charset charset = Charsets.UTF_8;
                    return;
                }
        }
    }
}
