// Stand-in for com.github.tbruyelle:rxpermissions (RxPermissions), which no registry here serves.
// A small replacement written from the app's calls (SnoppaActivity.getPermission uses
// requestEachCombined): it asks the activity for the missing permissions through a headless
// fragment and emits one combined Permission on the main thread when the answer arrives.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class RxPermissions {
    static final String TAG = "RxPermissions";

    private final Activity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Requests the permissions that are not granted yet (granted ones raise no prompt) and emits
     * one Permission combining all of them, then completes. The answer is delivered later on the
     * main thread, never inside this call.
     */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("RxPermissions.requestEachCombined requires at least one input permission");
        }
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(ObservableEmitter<Permission> emitter) {
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (!isGranted(activity, permission)) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    emitter.onNext(PermissionsFragment.answer(activity, permissions, null, null));
                    emitter.onComplete();
                    return;
                }
                Log.d(TAG, "requesting " + missing);
                getFragment().request(permissions, missing.toArray(new String[0]), emitter);
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    static boolean isGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private PermissionsFragment getFragment() {
        FragmentManager fm = activity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * Headless fragment: the activity routes the result of a request made by it back to its
     * onRequestPermissionsResult.
     */
    public static class PermissionsFragment extends Fragment {
        private final SparseArray<String[]> requested = new SparseArray<>();
        private final SparseArray<ObservableEmitter<Permission>> emitters = new SparseArray<>();
        private int nextRequestCode = 1;

        public PermissionsFragment() {
        }

        void request(String[] all, String[] missing, ObservableEmitter<Permission> emitter) {
            int requestCode = nextRequestCode;
            nextRequestCode = nextRequestCode % 0xff + 1;
            requested.put(requestCode, all);
            emitters.put(requestCode, emitter);
            requestPermissions(missing, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            String[] all = requested.get(requestCode);
            ObservableEmitter<Permission> emitter = emitters.get(requestCode);
            requested.remove(requestCode);
            emitters.remove(requestCode);
            if (all == null || emitter == null) {
                Log.e(TAG, "onRequestPermissionsResult: no request " + requestCode);
                return;
            }
            emitter.onNext(answer(getActivity(), all, permissions, grantResults));
            emitter.onComplete();
        }

        /**
         * A permission counts as granted when the result says so or the activity holds it now
         * (an empty result means the request was cancelled).
         */
        static Permission answer(Activity activity, String[] all, String[] names, int[] results) {
            List<Permission> list = new ArrayList<>();
            for (String permission : all) {
                boolean granted = isGranted(activity, permission);
                for (int i = 0; names != null && results != null && i < names.length && i < results.length; i++) {
                    if (permission.equals(names[i]) && results[i] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    }
                }
                boolean rationale = !granted && activity.shouldShowRequestPermissionRationale(permission);
                list.add(new Permission(permission, granted, rationale));
            }
            return Permission.combine(list);
        }
    }
}
