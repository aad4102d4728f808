package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.app;
import static com.talnovo.pay.AppTestSupport.click;
import static com.talnovo.pay.AppTestSupport.field;
import static com.talnovo.pay.AppTestSupport.find;
import static com.talnovo.pay.AppTestSupport.idleUntil;
import static com.talnovo.pay.AppTestSupport.root;
import static com.talnovo.pay.AppTestSupport.signIn;
import static com.talnovo.pay.AppTestSupport.toast;
import static com.talnovo.pay.AppTestSupport.transferElsewhere;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.talnovo.pay.stub.StandInServer;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Jobs 4 and 5: send a PIX from the wallet, then share a movement's receipt. */
@RunWith(RobolectricTestRunner.class)
public class PixTest {
    /**
     * A Copia e Cola code that RulesTest reads back as an email key, recipient, city, txid and a
     * locked amount of 2,590 cents. It ends in its checksum, so editing any field without
     * recomputing it makes parsing fail with the CRC message.
     */
    static final String COPIA_E_COLA = "00020126440014BR.GOV.BCB.PIX0122fornecedor@example.com520400005303986"
            + "540525.905802BR5912LOJA EXEMPLO6009SAO PAULO62120508PEDIDO4263047BE0";

    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private View wallet;

    @Before public void signInWithLockedDevice() throws Exception {
        server = StandInServer.start();
        controller = signIn(server);
        wallet = root(controller.get());
        // With a secure keyguard the confirm tap opens the device-unlock prompt. The refusal test
        // turns this off later to reach the no-lock message.
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    private void fillForm(String key, String amount) {
        // After a refusal the form stays open, so the PIX button is tapped only when the amount
        // field is missing, and repeated calls within one test reuse the open form.
        if (field(wallet, "Valor (R$)") == null) click(wallet, "Enviar PIX");
        field(wallet, "Chave PIX ou código Copia e Cola").setText(key);
        field(wallet, "Valor (R$)").setText(amount);
        click(wallet, "Continuar");
    }

    private void confirmWithDeviceUnlock() {
        click(wallet, "Confirmar e enviar");
        // Passes the prompt opened by the tap as a successful unlock, which lets the app go on to
        // send the transfer.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    @Test public void sendsAPixToAKey() {
        click(wallet, "Enviar PIX");
        field(wallet, "Chave PIX ou código Copia e Cola").setText("Fornecedor@Example.com");
        // Typing alone classifies the key: the E-mail label shows before Continuar is tapped.
        assertNotNull(find(wallet, "E-mail"));
        fillForm("Fornecedor@Example.com", "12,34");
        // The confirm screen shows the email lowercased, and 12,34 has become 1,234 cents.
        assertNotNull(find(wallet, "E-mail: fornecedor@example.com"));
        assertNotNull(find(wallet, Money.format(1_234)));
        confirmWithDeviceUnlock();

        idleUntil("the wallet after the transfer", () -> find(wallet, "PIX enviado para fornecedor@example.com") != null);
        assertEquals("PIX enviado com sucesso.", toast());
        assertNull(find(wallet, "Confirmar PIX"));
        // The balance drops by exactly the sent amount: 250,000 − 1,234 = 248,766 cents.
        assertEquals(250_000 - 1_234, server.balanceCents());
        assertNotNull(find(wallet, Money.format(250_000 - 1_234)));
        Map<String, Object> transfer = server.transactions().get(0);
        assertEquals("email", transfer.get("key_type"));
        // The server records an outgoing transfer as a negative amount.
        assertEquals(-1_234L, transfer.get("amount_cents"));
    }

    @Test public void sendsACopiaEColaCodeWithItsLockedAmount() {
        click(wallet, "Enviar PIX");
        field(wallet, "Chave PIX ou código Copia e Cola").setText(COPIA_E_COLA);
        assertNotNull(find(wallet, "PIX Copia e Cola"));
        // The typed 1,00 is ignored: the code's locked 2,590 cents is what the confirm screen
        // shows and what the server charges.
        fillForm(COPIA_E_COLA, "1,00");
        assertNotNull(find(wallet, "LOJA EXEMPLO"));
        assertNotNull(find(wallet, Money.format(2_590)));
        confirmWithDeviceUnlock();

        idleUntil("the wallet after the transfer", () -> find(wallet, "PIX enviado para LOJA EXEMPLO") != null);
        Map<String, Object> transfer = server.transactions().get(0);
        // The transfer goes to the key and txid inside the code, not to the pasted text itself.
        assertEquals("fornecedor@example.com", transfer.get("pix_key"));
        assertEquals("PEDIDO42", transfer.get("txid"));
        assertEquals(-2_590L, transfer.get("amount_cents"));
        assertEquals(250_000 - 2_590, server.balanceCents());
    }

    @Test public void refusalsAreShownAndNothingIsSent() {
        fillForm("chave que não existe", "10,00");
        assertEquals("Chave PIX não reconhecida.", toast());
        // Changing the last character breaks the checksum. The CRC message, not an amount message,
        // is what appears, even though the amount is empty.
        fillForm(COPIA_E_COLA.substring(0, COPIA_E_COLA.length() - 1) + "1", "");
        assertEquals("O código PIX foi alterado ou está corrompido (CRC inválido).", toast());
        fillForm("+55 11 98765-4321", "0,00");
        assertEquals("Informe um valor maior que zero.", toast());

        // 9.999,99 is 999,999 cents, far above the 250,000-cent balance, so the app's own checks
        // pass and the server does the refusing.
        fillForm("+55 11 98765-4321", "9.999,99");
        assertNotNull(find(wallet, "Telefone: +5511987654321"));
        click(wallet, "Confirmar e enviar");
        // A cancelled prompt only shows its message and leaves the confirm screen in place, so the
        // next confirm can retry.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Autenticação cancelada.");
        assertEquals("Autenticação cancelada.", toast());
        confirmWithDeviceUnlock();
        idleUntil("the server's refusal", () -> "Saldo insuficiente.".equals(toast()));
        // After the server's refusal the confirm modal is still open for another try.
        assertNotNull(find(wallet, "Confirmar PIX"));

        // With no device lock, the confirm tap shows a refusal instead of opening a prompt.
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        click(wallet, "Confirmar e enviar");
        assertEquals("Este aparelho não possui PIN, senha ou padrão de bloqueio configurado.", toast());
        // Back closes the top modal first, then the form beneath it.
        controller.get().onBackPressed();
        assertNull(find(wallet, "Confirmar PIX"));
        assertNotNull(field(wallet, "Valor (R$)"));
        controller.get().onBackPressed();
        // The second back closes the form, and the activity keeps running, so back does not leave
        // the app while a modal or form is open.
        assertNull(field(wallet, "Valor (R$)"));
        assertFalse(controller.get().isFinishing());
        // Every attempt in this test ended in a refusal, so the server stored nothing and the
        // balance is unchanged.
        assertTrue(server.transactions().isEmpty());
        assertEquals(250_000, server.balanceCents());
    }

    @Test public void sharesTheMovementsReceiptAsAPdf() throws Exception {
        // Creates a movement on the server only. The broadcast below is what makes the wallet
        // reload and show it.
        transferElsewhere(1_234, "Moinho Sul");
        controller.get().sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_RECEIVED).setPackage(app().getPackageName()));
        idleUntil("the movement", () -> find(wallet, "PIX enviado para Moinho Sul") != null);
        ((View) find(wallet, "PIX enviado para Moinho Sul").getParent().getParent()).performClick();
        // The share button lives in the movement's detail, which the row tap above opened.
        click(wallet, "Compartilhar comprovante");

        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant lets the receiving app open the content URI even though the provider is
        // not exported.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.talnovo.pay.receipts", uri.getAuthority());
        assertEquals("application/pdf", app().getContentResolver().getType(uri));
        try (Cursor cursor = app().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).endsWith(".pdf"));
        }
        byte[] pdf;
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            pdf = in.readAllBytes();
        }
        // windows-1252 maps each byte to one character, so the raw PDF bytes can be searched as
        // text.
        String text = new String(pdf, Charset.forName("windows-1252"));
        assertTrue(text.startsWith("%PDF-1.4"));
        // trim drops any trailing line break after the end marker.
        assertTrue(text.trim().endsWith("%%EOF"));
        assertTrue(text.contains("Valor: " + Money.format(-1_234)));
        assertTrue(text.contains("PIX enviado para Moinho Sul"));
    }
}
