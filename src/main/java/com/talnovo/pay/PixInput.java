package com.talnovo.pay;

import java.util.Locale;

/**
 * Detecta o tipo provável de uma chave Pix para auto-preencher campos.
 *
 * Tipos suportados:
 *   - brcode:   BR Code copia-e-cola
 *   - email:    formato local@dominio.ext
 *   - random:   chave aleatória no formato UUID (36 chars com hifens)
 *   - cpf:      11 dígitos com validação de dígitos verificadores
 *   - cnpj:     14 dígitos com validação de dígitos verificadores
 *   - phone:    com "+" ou 10/11 dígitos nacionais ou 12/13 dígitos começando com 55
 *
 * Detecção é conservadora: prefere descartar do que retornar categoria errada.
 */
final class PixInput {

    static final String BR_CODE = "brcode";

    static final class Detected {
        /** Input original, sem alterações. */
        final String raw;
        /** Valor normalizado da chave. */
        final String value;
        /** Tipo detectado: brcode | email | random | cpf | cnpj | phone */
        final String type;
        /** Tipo legível pro usuário. */
        final String label;
        /** True quando o tipo precisa passar pela leitura completa de BR Code. */
        final boolean brCode;

        Detected(String raw, String value, String type, String label, boolean brCode) {
            this.raw = raw;
            this.value = value;
            this.type = type;
            this.label = label;
            this.brCode = brCode;
        }
    }

    /**
     * Tenta detectar o tipo da chave Pix no input. Retorna null se nenhum
     * padrão reconhecido.
     */
    static Detected detect(String input) {
        // Strips CR, LF and tabs anywhere in the input, so a BR Code pasted across several lines
        // is rejoined. Spaces survive here and are removed only in trimmed.
        String s = clean(input);
        if (s.isEmpty()) return null;

        // BR Code is tested first, on the cleaned text with its spaces, because a copy-and-paste
        // payload can contain digits or an @ that would match the checks below.
        if (PixBrCode.looksLikePix(s)) {
            return new Detected(input, s, BR_CODE, "PIX Copia e Cola", true);
        }

        // Digits are taken from s, so punctuation is ignored: "(11) 3456-7890" yields 10 digits
        // and "123.456.789-09" yields 11.
        String digits = digits(s);
        String trimmed = s.replace(" ", "");

        // E-mail
        if (looksLikeEmail(trimmed)) {
            return new Detected(input, trimmed.toLowerCase(Locale.ROOT),
                    "email", "E-mail", false);
        }

        // Chave aleatória (36 chars com hifens, formato UUID)
        if (trimmed.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            return new Detected(input, trimmed.toLowerCase(Locale.ROOT),
                    "random", "Chave aleatória", false);
        }

        // CPF (11 dígitos + verificação)
        if (digits.length() == 11 && isCpf(digits)) {
            return new Detected(input, digits, "cpf", "CPF", false);
        }

        // CNPJ (14 dígitos + verificação)
        if (digits.length() == 14 && isCnpj(digits)) {
            return new Detected(input, digits, "cnpj", "CNPJ", false);
        }

        // Telefone — começa com + OU 10/11/12/13 dígitos (E.164 sem +)
        if (looksLikePhone(s, digits)) {
            return new Detected(input, normalizePhone(s, digits),
                    "phone", "Telefone", false);
        }

        return null;
    }

    /** Quick heuristic do que vale tentar resolver. Não garante válido. */
    static boolean looksLikeCandidate(String input) {
        return detect(input) != null;
    }

    /**
     * Valida um E-MAIL com gate mais restritivo. Tem que ter @ no meio,
     * domínio com pelo menos um ponto, e tamanho mínimo/máximo razoável.
     */
    private static boolean looksLikeEmail(String s) {
        if (s.length() < 5 || s.length() > 254) return false;
        int at = s.indexOf('@');
        if (at <= 0 || at != s.lastIndexOf('@')) return false;
        if (at >= s.length() - 3) return false;          // domínio curto demais
        int dot = s.indexOf('.', at + 2);
        if (dot <= at + 1 || dot >= s.length() - 1) return false;
        return true;
    }

    /**
     * Telefone: aceita com "+" prefixando ou sem, desde que
     * o tamanho total seja 10, 11, 12 ou 13 dígitos (E.164 ou nacional).
     * Evita confundir com CPF (11 dígitos puros sem +).
     */
    private static boolean looksLikePhone(String raw, String digits) {
        // More than 13 digits is never a phone, so a 14-digit string that fails CNPJ ends with
        // null.
        if (digits.length() < 10 || digits.length() > 13) return false;
        // Se começa com +, é definitivamente telefone
        if (raw.trim().startsWith("+")) return true;
        // 12 ou 13 dígitos começando com 55 = Brasil internacional
        if ((digits.length() == 12 || digits.length() == 13) && digits.startsWith("55")) return true;
        // 10 ou 11 dígitos sem prefixo = número nacional (DDD + número)
        if (digits.length() == 10 || digits.length() == 11) {
            // Se for 11 dígitos e passar CPF, classifica como CPF mesmo (já foi)
            // Se NÃO for CPF e tem 10/11 dígitos, é telefone nacional
            return digits.length() == 10 || (digits.length() == 11 && !isCpf(digits));
        }
        return false;
    }

    /** Normaliza telefone para E.164 (+55...) quando possível. */
    private static String normalizePhone(String raw, String digits) {
        // Já começa com +: usa direto
        if (raw.trim().startsWith("+")) return "+" + digits;
        // 12/13 dígitos com 55 (internacional BR): só adiciona +
        if ((digits.length() == 12 || digits.length() == 13) && digits.startsWith("55")) {
            return "+" + digits;
        }
        // Nacional BR (10/11 dígitos): E.164 com +55
        return "+55" + digits;
    }

    // ───────── validação de documentos BR ─────────

    /**
     * Valida CPF: 11 dígitos com 2 dígitos verificadores calculados via
     * módulo 11.
     */
    private static boolean isCpf(String digits) {
        if (digits == null || !digits.matches("\\d{11}")) return false;
        // Repeated digits pass the arithmetic: for "00000000000" both sums are 0, giving 11 and
        // then 0. For "11111111111" the first sum is 54, and 54 % 11 = 10 gives 11 - 10 = 1. So
        // they must be rejected here.
        if (allSame(digits)) return false;
        int v1 = 0;
        for (int i = 0; i < 9; i++) {
            v1 += (digits.charAt(i) - '0') * (10 - i);
        }
        int r1 = 11 - (v1 % 11);
        // A result of 10 or 11 becomes check digit 0.
        if (r1 >= 10) r1 = 0;
        if (r1 != (digits.charAt(9) - '0')) return false;
        int v2 = 0;
        for (int i = 0; i < 10; i++) {
            v2 += (digits.charAt(i) - '0') * (11 - i);
        }
        int r2 = 11 - (v2 % 11);
        if (r2 >= 10) r2 = 0;
        return r2 == (digits.charAt(10) - '0');
    }

    /** Valida CNPJ: 14 dígitos com 2 dígitos verificadores (módulo 11). */
    private static boolean isCnpj(String digits) {
        if (digits == null || !digits.matches("\\d{14}")) return false;
        if (allSame(digits)) return false;
        int[] w1 = {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        int[] w2 = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        int v1 = 0;
        for (int i = 0; i < 12; i++) v1 += (digits.charAt(i) - '0') * w1[i];
        int r1 = v1 % 11;
        // Unlike CPF, remainders 0 and 1 map to 0, and any other remainder r gives 11 - r.
        r1 = (r1 < 2) ? 0 : (11 - r1);
        if (r1 != (digits.charAt(12) - '0')) return false;
        int v2 = 0;
        for (int i = 0; i < 13; i++) v2 += (digits.charAt(i) - '0') * w2[i];
        int r2 = v2 % 11;
        r2 = (r2 < 2) ? 0 : (11 - r2);
        return r2 == (digits.charAt(13) - '0');
    }

    private static boolean allSame(String s) {
        for (int i = 1; i < s.length(); i++) if (s.charAt(i) != s.charAt(0)) return false;
        return true;
    }

    private static String digits(String s) {
        return s != null ? s.replaceAll("\\D", "") : "";
    }

    private static String clean(String s) {
        return s != null ? s.trim().replace("\r", "").replace("\n", "").replace("\t", "") : "";
    }
}
