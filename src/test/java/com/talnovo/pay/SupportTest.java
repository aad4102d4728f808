package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.click;
import static com.talnovo.pay.AppTestSupport.field;
import static com.talnovo.pay.AppTestSupport.find;
import static com.talnovo.pay.AppTestSupport.idleUntil;
import static com.talnovo.pay.AppTestSupport.root;
import static com.talnovo.pay.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.talnovo.pay.stub.StandInServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 7: support, opened from the wallet's "Atendimento" button. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test public void ticketIsOpenedAnsweredThroughTheWaitAndClosed() throws Exception {
        StandInServer server = StandInServer.start();
        ActivityController<MainActivity> main = signIn(server);
        click(root(main.get()), "Atendimento");
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SupportCenterActivity.class.getName(), intent.getComponent().getClassName());
        String code = server.seed("merchant.code");
        assertEquals(code, intent.getStringExtra("merchant_code"));

        // Built separately from the captured intent, since the shadow only records the start and
        // does not launch the activity.
        SupportCenterActivity support = Robolectric.buildActivity(SupportCenterActivity.class, intent).setup().get();
        View screen = root(support);
        idleUntil("the new-ticket form", () -> find(screen, "Novo atendimento") != null);
        click(screen, "Abrir WhatsApp");
        String whatsapp = shadowOf(support).getNextStartedActivity().getDataString();
        // The link's prefilled text carries the account code, URL-encoded.
        assertTrue(whatsapp.startsWith("https://wa.me/5511900000000?text="));
        assertTrue(whatsapp.contains("conta%20" + code));

        field(screen, "Assunto").setText("Saque pendente");
        field(screen, "Explique com detalhes o que precisa…").setText("Meu saque não caiu.");
        click(screen, "Iniciar atendimento");
        // Waits for both the message field and the opening message, which the conversation view
        // shows as its first entry.
        idleUntil("the conversation", () -> field(screen, "Digite sua mensagem…") != null && find(screen, "Meu saque não caiu.") != null);
        field(screen, "Digite sua mensagem…").setText("Pode verificar?");
        click(screen, "Enviar");
        idleUntil("the sent message", () -> find(screen, "Pode verificar?") != null);

        server.agentReply("Já estamos verificando.");
        idleUntil("the agent's reply", () -> find(screen, "Já estamos verificando.") != null);
        // Once an agent has replied, the status reads EM ATENDIMENTO.
        assertNotNull(find(screen, "EM ATENDIMENTO"));
        // Exactly one support-routed notification must exist, and it must be marked read once the
        // reply has shown in the open conversation.
        idleUntil("the support notification marked read", () -> {
            List<Map<String, Object>> unread = server.notifications().stream()
                    .filter(item -> "support".equals(item.get("route"))).collect(Collectors.toList());
            return unread.size() == 1 && Boolean.TRUE.equals(unread.get(0).get("read"));
        });

        // A reply stored while the next wait is still 120 ms away, just before the merchant
        // sends, is shown after the sent message.
        server.agentReply("Qual o valor?");
        idleUntil("the second reply", () -> find(screen, "Qual o valor?") != null);
        server.agentReply("E a data?");
        field(screen, "Digite sua mensagem…").setText("R$ 50,00.");
        click(screen, "Enviar");
        // A hand-written loop instead of idleUntil: it stops as soon as the sent message shows, or
        // after 5 seconds without failing. The sleeps let real time pass for the screen's polling
        // delays.
        long deadline = System.currentTimeMillis() + 5_000L;
        while (find(screen, "R$ 50,00.") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        // The reply stored before the send must still appear once the merchant's own message is
        // shown.
        idleUntil("the reply stored before the send", () -> find(screen, "E a data?") != null);

        click(screen, "Encerrar atendimento");
        idleUntil("the recent tickets", () -> find(screen, "Chamados recentes") != null);
        assertNotNull(find(screen, "Saque pendente"));
        assertNotNull(find(screen, "ENCERRADO"));
        // Closing on screen also sets the server's conversation status to closed.
        assertEquals("closed", server.conversations().get(0).get("status"));
    }
}
