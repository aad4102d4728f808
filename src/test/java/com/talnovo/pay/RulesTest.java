/*
 * Checks the rules that the screen tests depend on. These cover BR Code parsing and its refusal
 * messages, PIX key detection and normalization, money parsing and formatting, timestamp parsing,
 * version comparison and how an API response is classified.
 */
package com.talnovo.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the PIX, wallet and update jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Checks both that parsing throws and the exact message, because the app shows these messages
     * as toasts, as PixTest asserts for the CRC text.
     */
    private static void assertRefused(String code, String message) {
        try {
            PixBrCode.parse(code);
            fail("accepted " + code);
        } catch (IllegalArgumentException error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test public void brCodeFieldsCrcAndAmount() {
        // Uses the same code that PixTest sends, so the two tests agree on its fields.
        PixBrCode.Parsed code = PixBrCode.parse(PixTest.COPIA_E_COLA);
        assertEquals("fornecedor@example.com", code.pixKey);
        assertEquals("email", code.pixKeyType);
        assertEquals("LOJA EXEMPLO", code.recipientName);
        assertEquals("SAO PAULO", code.merchantCity);
        assertEquals("PEDIDO42", code.txid);
        assertEquals(2_590, code.amountCents);
        // amountLocked is set because the code carries its own amount, which is why PixTest's
        // typed amount is ignored.
        assertTrue(code.amountLocked);

        // A static code with a punctuated CPF key, a lowercase GUI and no amount, pasted over lines.
        PixBrCode.Parsed staticCode = PixBrCode.parse("00020126360014br.gov.bcb.pix0114529.982.247-2553039865802BR\n"
                + "5913JOSE DA SILVA6006RECIFE63047c80");
        assertEquals("cpf", staticCode.pixKeyType);
        // The punctuated CPF key comes back as eleven bare digits.
        assertEquals("52998224725", staticCode.recipientDocument);
        // A code without an amount gives 0 cents and leaves the amount open for the user to type.
        assertEquals(0, staticCode.amountCents);
        assertFalse(staticCode.amountLocked);
    }

    @Test public void brCodeRefusals() {
        // Editing a field without redoing the checksum gives the CRC message, while cutting the
        // checksum field off entirely gives a different message.
        assertRefused(PixTest.COPIA_E_COLA.replace("LOJA EXEMPLO", "LOJA EXEMPLA"),
                "O código PIX foi alterado ou está corrompido (CRC inválido).");
        assertRefused(PixTest.COPIA_E_COLA.substring(0, PixTest.COPIA_E_COLA.length() - 8), "O código PIX não possui checksum válido.");
        assertRefused("0002015999AB6304E26B", "Código PIX truncado ou inválido.");
        // A code in any currency other than BRL is refused with its own message.
        assertRefused("00020126440014BR.GOV.BCB.PIX0122fornecedor@example.com53038405901X6001Y63048C15", "O QR Code não utiliza BRL.");
        // An amount written with a comma decimal inside the code is refused rather than parsed.
        assertRefused("00020126440014BR.GOV.BCB.PIX0122fornecedor@example.com54041,505901X6001Y6304DDF5",
                "O valor informado no QR Code PIX é inválido.");
        // The code is well formed, but its account block does not carry the PIX identifier, so no
        // PIX data is found.
        assertRefused("00020126260015COM.EXAMPLE.PAY0103abc5901X6001Y6304D27E",
                "Não foi possível localizar os dados PIX dentro do QR Code.");
        assertRefused("pix://qualquer", "Este conteúdo não parece ser um PIX Copia e Cola.");
    }

    @Test public void keyTypeDetection() {
        assertEquals("cpf", PixInput.detect("529.982.247-25").type);
        assertEquals("52998224725", PixInput.detect("529.982.247-25").value);
        assertEquals("cnpj", PixInput.detect("11.222.333/0001-81").type);
        assertEquals("email", PixInput.detect(" Loja@Example.COM ").type);
        assertEquals("loja@example.com", PixInput.detect(" Loja@Example.COM ").value);
        // Random keys are recognized even when written in upper case.
        assertEquals("random", PixInput.detect("123E4567-E89B-12D3-A456-426614174000").type);
        // Eleven digits that fail the CPF check are a national phone number; repeated digits too.
        assertEquals("+5511987654321", PixInput.detect("11987654321").value);
        assertEquals("phone", PixInput.detect("111.111.111-11").type);
        assertEquals("+5511987654321", PixInput.detect("+55 (11) 98765-4321").value);
        // With or without the plus sign, punctuation or the 55 prefix, the same number normalizes
        // to one +55 form.
        assertEquals("+5511987654321", PixInput.detect("5511987654321").value);
        assertTrue(PixInput.detect(PixTest.COPIA_E_COLA).brCode);
        // A CNPJ with one wrong check digit gives null, whereas a CPF that fails its check falls
        // back to phone.
        assertNull(PixInput.detect("11.222.333/0001-80"));
        assertNull(PixInput.detect("loja@"));
        assertNull(PixInput.detect("   "));
    }

    @Test public void moneyParsingAndFormatting() {
        assertEquals(123_456, Money.parseCents("R$ 1.234,56"));
        // A dot followed by three digits is read as a thousands separator, while 10.50 is read as
        // a decimal.
        assertEquals(123_400, Money.parseCents("1.234"));
        assertEquals(1_050, Money.parseCents("10.50"));
        // Extra decimals are rounded: 1,005 reais is 100.5 cents, which is stored as 101.
        assertEquals(101, Money.parseCents("1,005"));
        // Text that holds no number gives 0 rather than throwing.
        assertEquals(0, Money.parseCents("dez reais"));
        assertEquals(0, Money.parseCents(""));
        // format puts a non-breaking space after the currency sign, which is replaced here so the
        // expected text can use a plain space.
        assertEquals("R$ 1.234,56", Money.format(123_456).replace('\u00a0', ' '));
        assertEquals("-R$ 12,34", Money.format(-1_234).replace('\u00a0', ' '));
        assertEquals(1_797_478_906_000L, Money.millis("2026-12-17T03:41:46Z"));
        // millis accepts both a Z suffix and a numeric offset, and the same instant gives the same
        // value.
        assertEquals(Money.millis("2026-12-17T03:41:46Z"), Money.millis("2026-12-17T00:41:46.000-03:00"));
        // Text that is not a timestamp comes back unchanged, and blank text gives a dash.
        assertEquals("ontem", Money.date("ontem"));
        assertEquals("—", Money.date(" "));
    }

    @Test public void versionOrder() {
        // Versions compare part by part as numbers, so 25 beats 3 and 10 beats 9, and a leading v
        // is ignored.
        assertTrue(UpdateManager.isNewer("1.3.0", "1.2.25"));
        assertTrue(UpdateManager.isNewer("v1.10", "1.9.99"));
        assertFalse(UpdateManager.isNewer("1.2.25", "1.2.25"));
        assertFalse(UpdateManager.isNewer("1.2.3", "1.2.25"));
        // A trailing zero part does not make a version newer.
        assertFalse(UpdateManager.isNewer("1.2.25.0", "1.2.25"));
    }

    @Test public void responseOutcomeAndMessage() throws Exception {
        // Status 200 with success false is still a failure, and the server's own message is what
        // gets shown.
        ApiClient.Response refused = new ApiClient.Response(200, new JSONObject("{\"success\":false,\"message\":\"Limite diário atingido.\"}"),
                "", null, "");
        assertFalse(refused.ok());
        assertEquals("Limite diário atingido.", refused.message());
        // A 404 that returns HTML and fails JSON parsing is read as the mobile API missing on the
        // server.
        ApiClient.Response html = new ApiClient.Response(404, null, "<!DOCTYPE html><p>Not found", new org.json.JSONException("html"), "");
        assertTrue(html.serverApiMissing());
        assertTrue(html.message().contains("MOBILE_API_MISSING"));
        ApiClient.Response busy = new ApiClient.Response(503, new JSONObject(), "", null, "");
        // A 503 with an empty body gives a fixed unavailability message.
        assertEquals("O serviço está temporariamente indisponível.", busy.message());
        // 204 with an empty body counts as success.
        assertTrue(new ApiClient.Response(204, new JSONObject(), "", null, "").ok());
    }
}
