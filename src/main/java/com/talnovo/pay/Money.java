/*
 * Formats and parses Brazilian-real amounts held as long cents, and turns ISO-style timestamps
 * into display text or epoch milliseconds. Both date methods try the same four patterns in order
 * with strict parsing, and the first match wins.
 */
package com.talnovo.pay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Money {
    private static final Locale PT_BR = new Locale("pt", "BR");

    private Money() {
    }

    static String format(long cents) {
        // The scale of 2 turns cents into reais, so 12345 becomes 123.45 and is formatted in pt-BR
        // style as R$ 123,45.
        return NumberFormat.getCurrencyInstance(PT_BR).format(BigDecimal.valueOf(cents, 2));
    }

    static long parseCents(String raw) {
        if (raw == null) return 0L;
        String clean = raw.trim().replace("R$", "").replace(" ", "");
        // comma is the decimal separator; dots are thousands separators
        if (clean.contains(",")) {
            clean = clean.replace(".", "").replace(',', '.');
        } else if (clean.matches("\\d{1,3}(\\.\\d{3})+")) {
            clean = clean.replace(".", "");
        }
        if (clean.isEmpty()) return 0L;
        try {
            // "1.234,567" becomes "1234.567", rounds to 1234.57 and yields 123457. Text that is
            // not a number, or a result too big for a long, falls back to 0.
            return new BigDecimal(clean).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    static String date(String raw) {
        if (Ui.isBlank(raw)) return "—";
        // Zoned patterns come first. parse() does not need to consume the whole string, so a
        // zoneless pattern would otherwise accept the input and drop its offset.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat input = new SimpleDateFormat(pattern, Locale.US);
                input.setLenient(false);
                Date parsed = input.parse(raw);
                return new SimpleDateFormat("dd/MM/yyyy • HH:mm", PT_BR).format(parsed);
            } catch (Exception ignored) {
            }
        }
        // Text that no pattern matches is shown unchanged.
        return raw;
    }

    static long millis(String raw) {
        if (Ui.isBlank(raw)) return 0L;
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat input = new SimpleDateFormat(pattern, Locale.US);
                input.setLenient(false);
                Date parsed = input.parse(raw);
                if (parsed != null) return parsed.getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }
}
