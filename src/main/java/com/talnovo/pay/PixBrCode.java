/*
 * Turns a pasted PIX copy-and-paste string into an immutable Parsed record. parse normalizes
 * whitespace, checks size and prefix, and verifies the trailing CRC. It then splits the payload
 * into TLV fields, checks format, currency and country, and takes the first template in ids 26–51
 * whose sub-field 00 names PIX. Key, dynamic URL, amount, name, city and txid are read from these
 * fields. Every failure is an IllegalArgumentException carrying a Portuguese message for the user,
 * while looksLikePix is a non-throwing prefix and size check.
 */
package com.talnovo.pay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Parses and validates Brazilian PIX EMV (BR Code) payloads. */
final class PixBrCode {
    /**
     * Absent text fields are empty strings, not null, because they pass through clean().
     * amountCents is 0 when there is no positive amount.
     */
    static final class Parsed {
        final String raw;
        /**
         * True when the PIX template carries a non-empty sub-field 25.
         */
        final boolean dynamic;
        final String dynamicUrl;
        final String pixKey;
        final String pixKeyType;
        final String recipientName;
        /**
         * Digits of the key, filled in only when the key is classified as cpf or cnpj.
         */
        final String recipientDocument;
        final String merchantCity;
        final String txid;
        final long amountCents;
        /**
         * True exactly when amountCents is positive.
         */
        final boolean amountLocked;

        Parsed(String raw, boolean dynamic, String dynamicUrl, String pixKey, String pixKeyType,
               String recipientName, String recipientDocument, String merchantCity,
               String txid, long amountCents, boolean amountLocked) {
            this.raw = raw; this.dynamic = dynamic; this.dynamicUrl = dynamicUrl;
            this.pixKey = pixKey; this.pixKeyType = pixKeyType;
            this.recipientName = recipientName; this.recipientDocument = recipientDocument;
            this.merchantCity = merchantCity; this.txid = txid; this.amountCents = amountCents;
            this.amountLocked = amountLocked;
        }
    }

    private PixBrCode() {}

    /**
     * Checks only normalization, the prefix and a size of 40 to 4096 UTF-8 bytes. The CRC and TLV
     * structure are not validated here.
     */
    static boolean looksLikePix(String value) {
        if (value == null) return false;
        String normalized = normalize(value);
        int bytes = normalized.getBytes(StandardCharsets.UTF_8).length;
        return normalized.startsWith("000201") && bytes >= 40 && bytes <= 4096;
    }

    static Parsed parse(String value) {
        String raw = normalize(value);
        if (raw.isEmpty()) throw new IllegalArgumentException("Cole um código PIX válido.");
        if (raw.getBytes(StandardCharsets.UTF_8).length > 4096)
            throw new IllegalArgumentException("O código PIX informado é muito grande.");
        if (!raw.startsWith("000201"))
            throw new IllegalArgumentException("Este conteúdo não parece ser um PIX Copia e Cola.");
        // The CRC is checked before splitting fields, so a corrupted payload is reported as
        // corrupted rather than as a structure error.
        validateCrc(raw);
        // The map holds every top-level field, including the trailing CRC field. If an id repeats,
        // the later value replaces the earlier one.
        Map<String, String> root = parseTlv(raw);
        // The 000201 prefix reads as id 00, length 02, value 01, which is the value expected here.
        if (!"01".equals(root.get("00")))
            throw new IllegalArgumentException("Formato BR Code não suportado.");
        String currency = root.get("53");
        // Currency and country are optional and are rejected only when present with another value.
        if (currency != null && !"986".equals(currency))
            throw new IllegalArgumentException("O QR Code não utiliza BRL.");
        String country = root.get("58");
        if (country != null && !"BR".equalsIgnoreCase(country))
            throw new IllegalArgumentException("O QR Code não pertence ao arranjo PIX brasileiro.");

        Map<String, String> merchant = null;
        // Ids are zero-padded to two digits. Templates that are not valid TLV are skipped, and the
        // first one identified as PIX wins.
        for (int i = 26; i <= 51; i++) {
            String candidate = root.get(String.format(Locale.ROOT, "%02d", i));
            if (candidate == null) continue;
            try {
                Map<String, String> parsed = parseTlv(candidate);
                String gui = parsed.get("00");
                if (gui != null && "BR.GOV.BCB.PIX".equalsIgnoreCase(gui.trim())) {
                    merchant = parsed;
                    break;
                }
            } catch (IllegalArgumentException ignored) {}
        }
        if (merchant == null)
            throw new IllegalArgumentException("Não foi possível localizar os dados PIX dentro do QR Code.");

        String key = clean(merchant.get("01"));
        String dynamicUrl = clean(merchant.get("25"));
        boolean dynamic = !dynamicUrl.isEmpty();
        // keyType throws on an unrecognized key. A missing key, as in a payload with only a URL,
        // gives an empty type.
        String keyType = key.isEmpty() ? "" : keyType(key);
        long amount = parseAmount(root.get("54"));
        String name = clean(root.get("59"));
        String city = clean(root.get("60"));
        String txid = "";
        String additional = root.get("62");
        if (additional != null) {
            // txid is sub-field 05 of field 62. A malformed field 62 leaves txid empty instead of
            // failing the whole parse.
            try { txid = clean(parseTlv(additional).get("05")); }
            catch (IllegalArgumentException ignored) {}
        }
        String document = ("cpf".equals(keyType) || "cnpj".equals(keyType)) ? digits(key) : "";
        return new Parsed(raw, dynamic, dynamicUrl, key, keyType, name, document, city, txid,
                amount, amount > 0);
    }

    private static String normalize(String value) {
        // Trims the ends and removes every CR, LF and tab anywhere in the string. Inner spaces are
        // kept.
        return value == null ? "" : value.trim().replace("\r", "").replace("\n", "").replace("\t", "");
    }

    /**
     * Each element is a two-digit id, a two-digit length, then that many bytes of value. For
     * example, 000201 becomes {00=01}. Lengths count UTF-8 bytes, not characters.
     */
    private static Map<String, String> parseTlv(String input) {
        byte[] data = input.getBytes(StandardCharsets.UTF_8);
        Map<String, String> out = new LinkedHashMap<>();
        int offset = 0;
        while (offset < data.length) {
            // Four bytes are needed for the id and length header. A shorter tail means the payload
            // was cut off.
            if (offset + 4 > data.length) throw new IllegalArgumentException("Código PIX incompleto.");
            String id = new String(data, offset, 2, StandardCharsets.US_ASCII);
            offset += 2;
            String lengthText = new String(data, offset, 2, StandardCharsets.US_ASCII);
            offset += 2;
            if (!digitsOnly(id) || !digitsOnly(lengthText))
                throw new IllegalArgumentException("Estrutura BR Code inválida.");
            int length;
            try { length = Integer.parseInt(lengthText); }
            catch (NumberFormatException error) { throw new IllegalArgumentException("Estrutura BR Code inválida."); }
            if (length < 0 || offset + length > data.length)
                throw new IllegalArgumentException("Código PIX truncado ou inválido.");
            out.put(id, new String(data, offset, length, StandardCharsets.UTF_8));
            offset += length;
        }
        return out;
    }

    /**
     * The last eight bytes must be id 63 with length 04 followed by four hex digits. The CRC
     * covers everything up to and including that 6304 header. Because the received value is
     * uppercased first, the comparison ignores case.
     */
    private static void validateCrc(String raw) {
        byte[] data = raw.getBytes(StandardCharsets.UTF_8);
        if (data.length < 8) throw new IllegalArgumentException("O código PIX não possui checksum válido.");
        String crcId = new String(data, data.length - 8, 4, StandardCharsets.US_ASCII);
        if (!"6304".equals(crcId)) throw new IllegalArgumentException("O código PIX não possui checksum válido.");
        String received = new String(data, data.length - 4, 4, StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT);
        if (!received.matches("[0-9A-F]{4}")) throw new IllegalArgumentException("Checksum PIX inválido.");
        String expected = String.format(Locale.ROOT, "%04X",
                crc16CcittFalse(java.util.Arrays.copyOf(data, data.length - 4)));
        if (!received.equals(expected))
            throw new IllegalArgumentException("O código PIX foi alterado ou está corrompido (CRC inválido).");
    }

    /**
     * CRC-16/CCITT-FALSE: start value 0xFFFF, polynomial 0x1021, most significant bit first, with
     * no reflection and no final XOR.
     */
    private static int crc16CcittFalse(byte[] data) {
        int crc = 0xFFFF;
        for (byte value : data) {
            crc ^= (value & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
                // The left shift can push past 16 bits; masking keeps the register at 16 bits.
                crc &= 0xFFFF;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * The amount is rounded half-up to two decimals and converted to cents, so 10.005 becomes
     * 10.01 and then 1001. Zero or negative amounts mean no amount. Non-numeric text, or cents too
     * large for a long, throw.
     */
    private static long parseAmount(String amount) {
        if (amount == null || amount.trim().isEmpty()) return 0L;
        try {
            BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
            if (value.signum() <= 0) return 0L;
            return value.movePointRight(2).longValueExact();
        } catch (Exception error) {
            throw new IllegalArgumentException("O valor informado no QR Code PIX é inválido.");
        }
    }

    /**
     * Checked in order cpf, cnpj, email, phone, random. For example, 123.456.789-09 has 11 digits
     * and only dots and a dash as separators, so it is cpf. A + followed by 10 to 13 digits is
     * phone.
     */
    private static String keyType(String value) {
        String trimmed = value.trim();
        String digits = digits(trimmed);
        if (digits.length() == 11 && trimmed.replaceAll("[.\\- ]", "").matches("\\d{11}")) return "cpf";
        if (digits.length() == 14 && trimmed.replaceAll("[./\\- ]", "").matches("\\d{14}")) return "cnpj";
        int at = trimmed.indexOf('@');
        // Email needs an @ that is neither the first nor the last character.
        if (trimmed.contains("@") && at > 0 && at < trimmed.length() - 1) return "email";
        if (trimmed.startsWith("+") && digits.length() >= 10 && digits.length() <= 13) return "phone";
        if (trimmed.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
            return "random";
        throw new IllegalArgumentException("A chave PIX contida no QR Code não pôde ser identificada.");
    }

    /**
     * Strips every non-digit character; null becomes an empty string.
     */
    private static String digits(String value) { return value == null ? "" : value.replaceAll("\\D", ""); }
    private static boolean digitsOnly(String value) { return value != null && value.matches("\\d+"); }
    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
