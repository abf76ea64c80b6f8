package com.ralrelix.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfo {

    private Context context;
    public boolean debuggable;

    public AppInfo(Context applicationContext) {
        context = applicationContext;
        // Computed once here, so the flag reflects the signature read at construction.
        debuggable = isDebugBuild();
    }
    
    /*
     * Compares two dotted version strings field by field. Fields that are
     * not plain integers are compared with their non-digit characters removed.
     *
     * @return -1 if ver1 is null, otherwise the sign of the comparison.
     */
    public static Integer compareVersions(String ver1, String ver2) {
        /** Constant value returned if ver1 is null */
        final int LEFT_IS_NULL = -1;
        // ver2 is split without a null check, so only ver1 may be null.
        if (ver1 == null)
            return LEFT_IS_NULL;
        int result = 0;
        final String[] list1 = ver1.split("\\.");
        final String[] list2 = ver2.split("\\.");
        /* Iterate over the longer of the two field lists */
        final int length = Math.max(list1.length, list2.length);

        /* Compare each field in the release string */
        for (int i = 0; i < length; ++i) {
            /* Missing fields count as "0" */
            final String next1 = i < list1.length ? list1[i] : "0";
            final String next2 = i < list2.length ? list2[i] : "0";
            // Identical fields are skipped without parsing, so non-numeric but equal fields never
            // reach the fallback.
            if (!next1.equals(next2)) {
                try {
                    // Numeric comparison, so "10" sorts after "9", e.g. "1.10" vs "1.9" gives 1.
                    result = Integer.valueOf(next1).compareTo(Integer.valueOf(
                            next2));
                } catch (final NumberFormatException e) {
                    /* Not a number e.g. text. Strip chars and compare */
                    final String left = next1.replaceAll("[^\\d.]", "");
                    // Letters are dropped, so "3a" and "3b" both become "3" and compare equal,
                    // while "3-r1" becomes "31" and sorts after "3".
                    final String right = next2.replaceAll("[^\\d.]", "");
                    if ((left == null) && (right == null)) {
                        result = 0;
                    } else if (left == null) {
                        result = 1;
                    } else if (right == null) {
                        result = LEFT_IS_NULL;
                    } else {
                        /* Compare char by char, numbers as a whole */
                        final int length1 = left.length();
                        final int length2 = right.length();
                        int digitStart1 = 0;
                        int digitStart2 = 0;
                        while (digitStart1 < length1 && digitStart2 < length2) {
                            /* Check if both strings have a number at this position */
                            if (left.charAt(digitStart1) >= '0'
                                    && left.charAt(digitStart1) <= '9'
                                    && right.charAt(digitStart2) >= '0'
                                    && right.charAt(digitStart2) <= '9') {

                                // Digit runs are read as whole numbers, e.g. "12" vs "9" compares
                                // 12 with 9, not '1' with '9'.
                                long number1 = 0, number2 = 0;

                                while (digitStart1 < length1
                                        && left.charAt(digitStart1) >= '0'
                                        && left.charAt(digitStart1) <= '9') {
                                    number1 = 10 * number1
                                            + (left.charAt(digitStart1) - '0');
                                    ++digitStart1;
                                }

                                while (digitStart2 < length2
                                        && right.charAt(digitStart2) >= '0'
                                        && right.charAt(digitStart2) <= '9') {
                                    number2 = 10 * number2
                                            + (right.charAt(digitStart2) - '0');
                                    ++digitStart2;
                                }

                                if (number1 < number2) {
                                    result = -1;
                                    break;
                                } else if (number2 < number1) {
                                    result = 1;
                                    break;
                                }
                            } else {
                                /* Normal compare, case-insensitive */
                                final char one = Character
                                        .toLowerCase(left.charAt(digitStart1));
                                final char two = Character
                                        .toLowerCase(right
                                                .charAt(digitStart2));

                                if (one != two) {
                                    // Only the sign is returned below, so the raw character
                                    // difference needs no scaling.
                                    result = one - two;
                                    break;
                                } else {
                                    ++digitStart1;
                                    ++digitStart2;
                                }
                            }
                        }
                        /* Undecided: compare the lengths of the remaining parts */
                        if (result == 0)
                            result = (length1 - digitStart1)
                                    - (length2 - digitStart2);
                    }
                }
                /* If the fields are not equal, no need to bother with more */
                if (result != 0)
                    return Integer.signum(result);
            }
        }
        // Reached only when every field matched, e.g. "1.2" vs "1.2.0" is 0 because missing fields
        // count as "0".
        return result;
    }
    
    private boolean isDebugBuild() {
        try {
            PackageManager pm = context.getPackageManager();

            /* Check whether the first signing certificate is the debug certificate */
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // No signatures or an unknown package both report a non-debug build.
            if (pi.signatures != null && pi.signatures.length > 0)
                return new String(pi.signatures[0].toByteArray()).contains("Android Debug");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
