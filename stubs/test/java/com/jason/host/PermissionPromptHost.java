package com.jason.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the system's permission prompt. Robolectric only records the request an activity
 * (or its fragment) makes with requestPermissions; this answers the pending one as the user would:
 * grant, deny (the system may ask again: rationale shown) or deny for good ("don't ask again").
 */
public final class PermissionPromptHost {
    public static final int GRANT = 0;
    public static final int DENY = 1;
    public static final int DENY_FOR_GOOD = 2;

    private static final String ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private PermissionPromptHost() {
    }

    /** Answers the activity's pending permission request; false when there is none. */
    public static boolean answer(Activity activity, int answer) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        while (request != null && !ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            request = shadow.getNextStartedActivityForResult();
        }
        if (request == null) {
            return false;
        }
        String[] names = request.intent.getStringArrayExtra(EXTRA_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (answer == GRANT) {
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(activity.getApplication()).denyPermissions(names[i]);
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], answer == DENY);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results));
        return true;
    }
}
