/*
 * Drives MainActivity's user-facing screens through AppHost under Robolectric: the exit prompt,
 * the storage permission result and its denial dialog, the VPN consent refusal, the hardware id
 * call and argument checks. setUp resets the cached hardware id task and the DRM shadow's device
 * id before building a host. It then takes and clears the storage permission request that onCreate
 * launched, so later assertions see only what each test triggers. The helpers run the looper with
 * host.idle after acting, so dialog and result callbacks have run before anything is asserted.
 */
package com.torletra.skyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import app.vpn.AppSingletons;

import com.slpro.www.R;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, OrderedBroadcastShadow.class, DrmDeviceShadow.class, ProcessMemoryShadow.class})
public class ScreensTest {
    // Extra key holding the requested permission names; the faked result repeats the same names so
    // the launcher can match each grant to its permission.
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private AppHost host;
    private MainActivity activity;
    private Intent storageRequest;

    @Before
    public void setUp() {
        // Cleared so each test builds its hardware id afresh from the DRM shadow rather than
        // reusing one from an earlier test in the same JVM.
        AppSingletons.hardwareIdTask = null;
        DrmDeviceShadow.deviceId = DrmDeviceShadow.DEVICE_ID;
        host = new AppHost(line -> {});
        activity = host.activity.get();
        // The system's permission screen that onCreate opened for the storage permissions.
        storageRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
    }

    // host.idle runs whatever the click posted before the closed state is checked.
    private void pressOn(AlertDialog dialog, int button) {
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        host.idle();
        assertFalse(dialog.isShowing());
    }

    // finish shows the exit prompt instead of finishing, as exitPromptButtons confirms through
    // isFinishing; the helper checks the message and returns that dialog.
    private AlertDialog exitPrompt() {
        activity.finish();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    // Negative only closes, neutral moves the task to the back without finishing, and positive
    // finishes without starting another activity; each round opens a fresh prompt.
    @Test
    public void exitPromptButtons() {
        ShadowActivity shadow = shadowOf(activity);
        pressOn(exitPrompt(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertFalse(shadow.isTaskMovedToBack());

        pressOn(exitPrompt(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadow.isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        pressOn(exitPrompt(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadow.getNextStartedActivity());
    }

    /** The user's answer on the system's permission screen. */
    private void answerStorage(Intent request, int... grants) {
        // Grants pair with the names by position, so the two grant values answer the two requested
        // permissions in order.
        String[] names = request.getStringArrayExtra(NAMES);
        assertEquals(2, names.length);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
        host.idle();
    }

    // Granting both logs the message once, and launching with an empty array logs it again without
    // any dialog, which gives a count of two.
    @Test
    public void storagePermissionsGrantedOrNoneAskedOnlyLog() {
        answerStorage(storageRequest, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        activity.getStoragePermissionLauncher().launch(new String[0]);
        host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.equals("Storage permissions granted.")).count());
    }

    // One denial out of two is enough for the non-cancelable dialog. Negative just closes it,
    // while positive opens this app's detail settings in a new task and keeps the activity alive.
    @Test
    public void storagePermissionDeniedDialog() {
        answerStorage(storageRequest, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_denied_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        pressOn(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Asked again: a result is delivered once per launch.
        activity.getStoragePermissionLauncher().launch(storageRequest.getStringArrayExtra(NAMES));
        // The new request is the one answered, since the first request's result was already
        // consumed.
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        answerStorage(again, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        pressOn(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.torletra.skyline", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void vpnConsentDeniedRepliesE4001AndToasts() {
        // A non-null prepare result means consent is needed, so startVpn opens the consent screen
        // instead of starting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // The proxy records each Result method's name with its arguments, e.g. error with code,
        // message and null details.
        List<String> reply = new ArrayList<>();
        HashMap<String, Object> args = new HashMap<>();
        args.put("host", "203.0.113.7");
        // Dart's side of the call, whose reply waits for the consent screen.
        host.messenger().sendFromDart(AppHost.CHANNEL, new MethodCall("startVpn", args), (MethodChannel.Result) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MethodChannel.Result.class},
                (proxy, method, values) -> reply.add(method.getName() + " " + Arrays.toString(values))));
        // The reply list stays empty until the consent result arrives, showing the call is held
        // open rather than answered early.
        host.idle();
        assertTrue(reply.isEmpty());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling consent answers the held call once with E4001 and the denial text, toasts the
        // same text and drops the stored pending result.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        host.idle();
        String denied = activity.getString(R.string.vpn_permission_denied_message);
        assertEquals(Arrays.asList("error [E4001, " + denied + ", null]"), reply);
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertNull(activity.pendingStartResult);
    }

    @Test
    public void hardwareIdIsTheDrmDeviceIdBuiltOncePerProcess() {
        // Three bytes become six lowercase hex digits: 0x0a, 0xff, 0x10 give 0aff10. The second
        // call still returns that id after the device id changed, so the value is computed once
        // and kept.
        DrmDeviceShadow.deviceId = new byte[] {0x0a, (byte) 0xff, 0x10};
        assertEquals("success {\"drmId\":\"0aff10\"}", host.call("getHardwareId", null));
        DrmDeviceShadow.deviceId = new byte[] {0x01};
        assertEquals("success {\"drmId\":\"0aff10\"}", host.call("getHardwareId", null));
    }

    @Test
    public void hardwareIdUnavailableIsNull() {
        // A null device id yields a successful null reply, not an error.
        DrmDeviceShadow.deviceId = null;
        assertEquals("success null", host.call("getHardwareId", null));
    }

    @Test
    public void argumentsThatAreNoMapAreRefused() {
        // forceGC and an unknown method: AppStartTest; startVpn: VpnJobsTest.
        for (String method : new String[] {"stopVpn", "setMode", "switchNode"}) {
            assertEquals("error 1 Invalid arguments for " + method, host.call(method, "x"));
        }
    }
}
