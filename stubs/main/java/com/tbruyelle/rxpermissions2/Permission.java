// Stand-in for com.github.tbruyelle:rxpermissions (Permission), which no registry here serves.
// A small replacement written from the app's calls (SnoppaActivity reads name, granted and
// shouldShowRequestPermissionRationale of the combined answer).
package com.tbruyelle.rxpermissions2;

import java.util.List;

/** The user's answer for one permission, or the combined answer for several. */
public class Permission {
    public final String name;
    public final boolean granted;
    /** True when the permission was denied but the system may still ask again ("ask again" not ticked). */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted) {
        this(name, granted, false);
    }

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    /** Granted only if every one is granted; rationale if any denied one still shows rationale. */
    static Permission combine(List<Permission> permissions) {
        StringBuilder names = new StringBuilder();
        boolean allGranted = true;
        boolean anyRationale = false;
        for (Permission p : permissions) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(p.name);
            allGranted &= p.granted;
            anyRationale |= !p.granted && p.shouldShowRequestPermissionRationale;
        }
        return new Permission(names.toString(), allGranted, anyRationale);
    }

    @Override
    public String toString() {
        return "Permission{" +
                "name='" + name + '\'' +
                ", granted=" + granted +
                ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale +
                '}';
    }
}
