/*
 * Click handler for dialog buttons whose action depends on kind: 0 finishes the activity through
 * MainActivity.finishWithoutPrompt, 1 moves the task to the back, and any other value opens this
 * app's system details settings page.
 */
package app.vpn;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torletra.skyline.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                MainActivity.finishWithoutPrompt(activity);
                return;
            case 1:
                {
                    activity.moveTaskToBack(true);
                    return;
                }
            default:
                {
                    // Builds a package: URI from this app's own package name.
                    // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.fromParts("package", activity.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    return;
                }
        }
    }
}
