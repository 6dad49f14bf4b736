/*
 * Maps each permission kind to its Android permission string and to message resources through
 * parallel arrays indexed by ordinal(). Lookups work both ways: find turns a string back into a
 * type, and getPermissionStrings turns a set of types into a request array. Each array must list
 * its entries in the order of the constants. A new constant needs an entry in every array, or its
 * lookups throw ArrayIndexOutOfBoundsException.
 */
package com.bralelio.appimage.permissions;

import android.Manifest;

import com.bralelio.appimage.R;

import java.util.HashSet;
import java.util.Set;

public enum PermissionType {

    CONTACTS,
    PHONE,
    STORAGE,
    NPAM_DUID;

    /**
     * Entries follow the declaration order of the constants, because getPermissionString indexes
     * by ordinal().
     */
    private static String[] sPermission = new String[] {
            Manifest.permission.GET_ACCOUNTS, // CONTACTS
            Manifest.permission.READ_PHONE_STATE, // PHONE
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // STORAGE
            "com.draratro.snei.np.android.account.provider.permission.DUID_READ_PROVIDER" // NPAM_DUID
    };

    private static int[] sPermissionRes = new int[] {
            R.string.permission_sign_in_out, // CONTACTS
            R.string.permission_sign_in_out, // PHONE
            R.string.permission_storage_open_save, // STORAGE
            R.string.permission_sign_in_out, // NPAM_DUID
    };

    private static int[] sPermissionIsRequiredRes = new int[] {
            R.string.permission_contacts_is_required, // CONTACTS
            R.string.permission_phone_is_required, // PHONE
            R.string.permission_storage_is_required, // STORAGE
            R.string.permission_duid_is_required, // NPAM_DUID
    };

    String getPermissionString() {
        return sPermission[ordinal()];
    }

    int getPermissionRes() {
        return sPermissionRes[ordinal()];
    }

    int getPermissionIsRequiredRes() {
        return sPermissionIsRequiredRes[ordinal()];
    }

    /**
     * Every type shares the same title resource.
     */
    int getPermissionTitleRes() {
        return R.string.permission_needs_title;
    }

    /**
     * Linear scan that returns null when no constant matches. p must be non-null, because equals
     * is called on it.
     */
    static PermissionType find(final String p) {
        for (final PermissionType t : PermissionType.values()) {
            if (p.equals(t.getPermissionString())) {
                return t;
            }
        }
        return null;
    }

    /**
     * A null set means all four types. Output order follows HashSet iteration, not declaration
     * order, and the array length equals the set size.
     */
    static String[] getPermissionStrings(Set<PermissionType> types) {
        if (types == null) { // fails safe by adding all permissions to be checked
            types = getAllTypes();
        }
        final String[] permissions = new String[types.size()];
        int count = 0;
        for (final PermissionType t : types) {
            permissions[count++] = t.getPermissionString();
        }
        return permissions;
    }

    private static Set<PermissionType> getAllTypes() {
        final Set<PermissionType> allTypes = new HashSet<>();
        for (final PermissionType t : PermissionType.values()) {
            allTypes.add(t);
        }
        return allTypes;
    }
}
