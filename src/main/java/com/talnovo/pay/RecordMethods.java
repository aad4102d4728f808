/*
 * Helpers for record-like classes. One combines field values with the owner class into a hash; the
 * other renders fields as Owner[name=value, …].
 */
package com.talnovo.pay;

import java.util.Arrays;

public final class RecordMethods {
    public static int hash(Class<?> owner, Object[] fields) {
        return Arrays.hashCode(fields) * 31 + owner.hashCode();
    }

    public static String describe(Object[] fields, Class<?> owner, String names) {
        // Names are separated by semicolons and matched to fields by position. Empty names give
        // "Owner[]".
        String[] parts = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder out = new StringBuilder();
        out.append(owner.getSimpleName()).append("[");
        for (int i = 0; i < parts.length; i++) {
            out.append(parts[i]).append("=").append(fields[i]);
            if (i != parts.length - 1) out.append(", ");
        }
        return out.append("]").toString();
    }
}
