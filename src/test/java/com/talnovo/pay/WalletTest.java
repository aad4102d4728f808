/*
 * Robolectric tests run the app's sign-in, wallet and sign-out screens against StandInServer,
 * which startServer resets from the seed file before each test, so balances, devices and sessions
 * start fresh. Each test launches the app or signs in through AppTestSupport. It then waits with
 * idleUntil for the server round trip, because those replies arrive asynchronously. Only then does
 * it check visible text, the server's recorded state, or whether a new ApiClient still reports a
 * session.
 */
package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.app;
import static com.talnovo.pay.AppTestSupport.click;
import static com.talnovo.pay.AppTestSupport.field;
import static com.talnovo.pay.AppTestSupport.find;
import static com.talnovo.pay.AppTestSupport.idleUntil;
import static com.talnovo.pay.AppTestSupport.launch;
import static com.talnovo.pay.AppTestSupport.root;
import static com.talnovo.pay.AppTestSupport.signIn;
import static com.talnovo.pay.AppTestSupport.toast;
import static com.talnovo.pay.AppTestSupport.transferElsewhere;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.talnovo.pay.stub.StandInServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3 and 9: sign in, the wallet as the server holds it, sign out. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private StandInServer server;

    @Before public void startServer() throws Exception {
        // start() keeps one server per JVM but clears its state on each call, so every test begins
        // with the seeded balance and with no devices, transactions or sessions.
        server = StandInServer.start();
    }

    @Test public void signInShowsTheWalletAndRegistersTheDevice() {
        View wallet = root(signIn(server).get());
        assertNotNull(find(wallet, server.seed("merchant.name")));
        // The test assumes the seed gives a balance of 250_000 cents and formats it with the app's
        // Money.format, so the expected text matches what the wallet renders.
        assertNotNull(find(wallet, Money.format(250_000)));
        assertNotNull(find(wallet, "Nenhuma movimentação por aqui ainda."));
        // The locally kept token defaults to empty when absent; it is compared below with the
        // token the device registration sent to the server.
        String token = app().getSharedPreferences("fgpay_push_v123", Context.MODE_PRIVATE).getString("fcm_token", "");
        // Device registration finishes after sign-in returns, so the test waits until the server
        // holds exactly one device before reading it.
        idleUntil("the device's registration", () -> server.devices().size() == 1);
        // The server keys devices by the installation id from the request, so the lookup only
        // succeeds if the app sent its own id.
        Map<String, Object> device = server.devices().get(PushManager.installationId(app()));
        assertEquals(token, device.get("fcm_token"));
        assertEquals("1.2.25", device.get("app_version"));
    }

    @Test public void blankFieldAndWrongPasswordEachShowTheirMessage() {
        View login = root(launch().get());
        // Only the e-mail is filled, and the test asserts the toast at once without idleUntil, so
        // the app must refuse the form before any request.
        field(login, "E-mail").setText(server.seed("merchant.email"));
        click(login, "Entrar");
        assertEquals("Informe o e-mail e a senha.", toast());

        field(login, "Senha").setText("senha-errada");
        click(login, "Entrar");
        // The wrong password does reach the server, whose login answers 401 with this message, so
        // the toast can appear only after that reply arrives.
        idleUntil("the refusal", () -> "E-mail ou senha inválidos.".equals(toast()));
        // False here shows that the refused login left no session behind.
        assertFalse(new ApiClient(app(), new Handler(Looper.getMainLooper())).hasSession());
        assertNotNull(find(login, "Entrar"));
    }

    @Test public void walletShowsTheServersMovementsAndReloadsOnNotification() throws Exception {
        View wallet = root(signIn(server).get());
        // The server records this 4_990-cent transfer, but the shown wallet is only expected to
        // change after the broadcast below.
        transferElsewhere(4_990, "Moinho Sul");
        // The broadcast is limited to the app's package and acts as a received push, which must
        // make the wallet reload from the server.
        app().sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_RECEIVED).setPackage(app().getPackageName()));

        idleUntil("the reloaded wallet", () -> find(wallet, "PIX enviado para Moinho Sul") != null);
        // The expected balance is 250_000 - 4_990 = 245_010 cents, and the movement is -4_990,
        // because the server subtracts the amount and stores it negated.
        assertNotNull(find(wallet, Money.format(250_000 - 4_990)));
        assertNotNull(find(wallet, Money.format(-4_990)));
        assertNotNull(find(wallet, "CONCLUÍDO"));
        // After a reset this transfer is the only transaction, so index 0 is its record, and its
        // created_at string must appear formatted by Money.date.
        String createdAt = (String) server.transactions().get(0).get("created_at");
        assertNotNull(find(wallet, Money.date(createdAt)));
    }

    @Test public void aSessionTheServerNoLongerKnowsLeadsBackToSignIn() {
        // The cookie was never issued by the freshly reset server, so the first authenticated call
        // gets a 401, and the app must return to sign-in and drop the session.
        new SecureSessionStore(app()).save("fgpay.sid=expired-on-the-server");
        View screen = root(launch().get());
        idleUntil("the sign-in form", () -> find(screen, "Entrar") != null);
        assertFalse(new ApiClient(app(), new Handler(Looper.getMainLooper())).hasSession());
    }

    @Test public void signOutDropsTheDeviceAndTheSession() {
        View wallet = root(signIn(server).get());
        // Waiting for registration first gives sign-out a device to remove; without it, the
        // emptiness check below could pass with nothing ever registered.
        idleUntil("the device's registration", () -> server.devices().size() == 1);
        click(wallet, "Sair");
        idleUntil("the sign-in form", () -> find(wallet, "Entrar") != null);
        assertTrue(server.devices().isEmpty());
        assertFalse(new ApiClient(app(), new Handler(Looper.getMainLooper())).hasSession());
    }
}
