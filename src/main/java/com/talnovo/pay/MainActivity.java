/*
 * Runs the app's single-screen flow. At creation it either loads the wallet with the stored
 * session or shows sign-in, and each later screen (loading, wallet, failure, sign-in) replaces the
 * content of one screen frame. A PIX passes through three steps that hand data forward: the form
 * detects the key, preparePix validates it and builds the transfer JSON, and confirmPix shows a
 * summary, asks for device unlock and stores the send in pendingTransfer. Either the unlock
 * callback or onActivityResult then runs that send. Notification broadcasts and new intents reload
 * the wallet, and pendingRoute holds a notification's route until a wallet load succeeds.
 */
package com.talnovo.pay;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: sign-in, then the wallet with its PIX, receipt, document, support and sign-out
 * actions. Screens are built in code with Ui's factories; PayModal overlays attach to the root,
 * which carries the "pay-root-host" tag.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes told apart in onActivityResult; the unlock and document codes each route a
     * result, while the notification code is only passed with the permission request.
     */
    private static final int REQUEST_UNLOCK = 7101;
    private static final int REQUEST_DOCUMENT = 7102;
    private static final int REQUEST_NOTIFICATIONS = 7103;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private FrameLayout screen;
    /**
     * Merchant code from the last rendered wallet, handed to support; it stays empty until a
     * wallet with a merchant has loaded.
     */
    private String merchantCode = "";
    /**
     * Route from the launching or latest notification intent, kept until a wallet load succeeds
     * and then used once.
     */
    private String pendingRoute;
    /**
     * Send step of the confirmed PIX, set on confirmation and cleared only after the server
     * accepts it, so a credential screen's result can still run it from onActivityResult.
     */
    private Runnable pendingTransfer;

    /**
     * Reloads the wallet on each in-app notification broadcast, but only while a session exists,
     * so a signed-out user stays on the sign-in form.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (api.hasSession()) loadWallet();
        }
    };

    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        api = new ApiClient(this, handler);
        FrameLayout root = new FrameLayout(this);
        root.setTag("pay-root-host");
        root.setBackground(Ui.gridBackground(this));
        // Screens are swapped inside this child, so modals on the root survive a wallet reload.
        screen = new FrameLayout(this);
        root.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        IntentFilter filter = new IntentFilter(PushManager.ACTION_NOTIFICATION_RECEIVED);
        // The flag argument exists from Android 13; not exported means only broadcasts from this
        // app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(notificationReceiver, filter);
        // Asks only on a fresh start, not when the activity is recreated with saved state, and
        // only on SDK 33+ when the permission is not yet granted.
        if (savedState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PushManager.hasNotificationPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
        // Read before any load, so a launch from a notification can route once the wallet appears.
        pendingRoute = getIntent().getStringExtra(PushManager.EXTRA_ROUTE);
        // With a stored session the device is registered again and the wallet loads; without one,
        // sign-in is shown.
        if (api.hasSession()) {
            PushManager.registerCurrentDevice(this, api);
            loadWallet();
        } else {
            showLogin();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A notification tap reloads the wallet; a "support" route then opens support.
        pendingRoute = intent.getStringExtra(PushManager.EXTRA_ROUTE);
        if (api.hasSession()) loadWallet();
    }

    @Override protected void onResume() {
        super.onResume();
        // The foreground update check runs only when resumePendingInstall returns false.
        if (!UpdateManager.resumePendingInstall(this)) UpdateManager.checkForeground(this);
    }

    @Override public void onBackPressed() {
        // Back closes the top overlay first; the activity only handles back itself when dismissTop
        // reports nothing was closed.
        if (!PayModal.dismissTop(this)) super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // The receiver is removed first, so no broadcast starts a wallet load on a client that is
        // being shut down.
        unregisterReceiver(notificationReceiver);
        PayModal.dismissAll(this);
        api.shutdown();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The credential screen that DeviceUnlock may open reports back here.
        if (requestCode == REQUEST_UNLOCK && resultCode == RESULT_OK && pendingTransfer != null) pendingTransfer.run();
        // A picked document arrives as a content URI in the result data; a cancelled pick brings
        // no data and nothing is uploaded.
        if (requestCode == REQUEST_DOCUMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadDocument(data.getData());
        }
    }

    private void showLogin() {
        LinearLayout page = Ui.vertical(this);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(Ui.dp(this, 22), Ui.dp(this, 48), Ui.dp(this, 22), Ui.dp(this, 22));
        page.addView(Ui.logo(this, 150));
        page.addView(Ui.space(this, 28));
        TextView title = Ui.title(this, "Acesse sua conta");
        page.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        page.addView(Ui.space(this, 18));
        EditText email = Ui.field(this, "E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        page.addView(email);
        EditText password = Ui.password(this, "Senha");
        page.addView(password);
        Button enter = Ui.primaryButton(this, "Entrar");
        // The e-mail is trimmed but the password is sent as typed, so spaces in it count.
        enter.setOnClickListener(v -> signIn(enter, email.getText().toString().trim(), password.getText().toString()));
        page.addView(enter);
        show(Ui.scroll(this, page));
    }

    private void signIn(Button enter, String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            toast("Informe o e-mail e a senha.");
            return;
        }
        // Disabled until the response arrives so repeated taps don't send several logins; it is
        // re-enabled on success and failure alike.
        enter.setEnabled(false);
        api.post("/auth/login", SupportCenterActivity.json("email", email, "password", password), response -> {
            enter.setEnabled(true);
            if (!response.ok()) {
                // A 401 may arrive without its body (a fixed-length POST on the JDK's connection).
                boolean bare = response.unauthorized() && response.json != null && Ui.isBlank(response.json.optString("message"));
                toast(bare ? "E-mail ou senha inválidos." : response.message());
                return;
            }
            // Push settings come from the login response, and null is passed when the data object
            // is missing; registration follows configure, so it runs with the new settings.
            JSONObject data = response.json.optJSONObject("data");
            PushManager.configure(this, data == null ? null : data.optJSONObject("push"));
            PushManager.registerCurrentDevice(this, api);
            loadWallet();
        });
    }

    private void loadWallet() {
        // The loading view replaces the current screen at once, so the old wallet can't be tapped
        // while the request runs.
        show(Ui.loading(this, "Carregando sua carteira…"));
        api.get("/wallet", response -> {
            // A rejected session is dropped and sign-in is shown; pendingRoute is kept, so the
            // route still applies after the next successful sign-in.
            if (response.unauthorized()) {
                api.clearSession();
                showLogin();
            } else if (!response.ok()) {
                showFailure(response.message());
            } else {
                JSONObject data = response.json.optJSONObject("data");
                renderWallet(data == null ? new JSONObject() : data);
                // The route is cleared before it is acted on, so a later reload won't open support
                // again.
                String route = pendingRoute;
                pendingRoute = null;
                if ("support".equals(route)) openSupport();
            }
        });
    }

    private void renderWallet(JSONObject data) {
        JSONObject merchant = data.optJSONObject("merchant");
        // Kept for openSupport; a missing merchant gives an empty code and an empty title.
        merchantCode = merchant == null ? "" : merchant.optString("code", "");
        LinearLayout page = Ui.vertical(this);
        page.setPadding(Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 22));
        page.addView(Ui.eyebrow(this, "Carteira"));
        page.addView(Ui.title(this, merchant == null ? "" : merchant.optString("name", "")));
        page.addView(Ui.space(this, 14));

        LinearLayout balance = Ui.balanceCard(this);
        balance.addView(Ui.text(this, "Saldo disponível", 13, Ui.WHITE));
        // A missing balance_cents reads as 0, the default of org.json's optLong.
        TextView amount = Ui.text(this, Money.format(data.optLong("balance_cents")), 30, Ui.WHITE);
        amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        balance.addView(amount);
        page.addView(balance);

        Button pix = Ui.primaryButton(this, "Enviar PIX");
        pix.setOnClickListener(v -> openPixForm());
        page.addView(pix);
        Button document = Ui.secondaryButton(this, "Enviar documento");
        document.setOnClickListener(v -> pickDocument());
        page.addView(document);
        Button support = Ui.secondaryButton(this, "Atendimento");
        support.setOnClickListener(v -> openSupport());
        page.addView(support);

        LinearLayout card = Ui.card(this);
        card.addView(Ui.sectionTitle(this, "Movimentações recentes"));
        JSONArray transactions = data.optJSONArray("transactions");
        if (transactions == null || transactions.length() == 0) {
            LinearLayout empty = Ui.infoPanel(this, Ui.BLUE);
            empty.addView(Ui.text(this, "Nenhuma movimentação por aqui ainda.", 14, Ui.NAVY));
            card.addView(empty);
        } else {
            for (int index = 0; index < transactions.length(); index++) {
                JSONObject item = transactions.optJSONObject(index);
                if (item == null) continue;
                // Every row, the first included, gets a divider above it; null entries are skipped
                // without one.
                card.addView(Ui.divider(this));
                card.addView(transactionRow(item));
            }
        }
        page.addView(card);

        Button logout = Ui.dangerButton(this, "Sair");
        logout.setOnClickListener(v -> signOut());
        page.addView(logout);
        show(Ui.scroll(this, page));
    }

    private View transactionRow(JSONObject item) {
        LinearLayout row = Ui.horizontal(this);
        LinearLayout left = Ui.vertical(this);
        left.addView(Ui.text(this, item.optString("description", "Movimentação"), 14, Ui.NAVY));
        left.addView(Ui.text(this, Money.date(item.optString("created_at")), 11, Ui.MUTED));
        // Zero width with weight 1 lets the description column take all the space the amount
        // column leaves, which pushes the amount to the end.
        row.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout right = Ui.vertical(this);
        right.setGravity(Gravity.END);
        TextView amount = Ui.text(this, Money.format(item.optLong("amount_cents")), 14, Ui.NAVY);
        amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        right.addView(amount);
        String status = item.optString("status");
        right.addView(Ui.badge(this, Ui.statusLabel(status), Ui.statusColor(status)));
        row.addView(right);
        // The row's own JSON item feeds the receipt, so the receipt shows the same values as the
        // row.
        row.setOnClickListener(v -> openReceipt(item));
        return row;
    }

    private void showFailure(String message) {
        LinearLayout page = Ui.vertical(this);
        page.setGravity(Gravity.CENTER);
        page.setPadding(Ui.dp(this, 22), Ui.dp(this, 22), Ui.dp(this, 22), Ui.dp(this, 22));
        page.addView(Ui.sectionTitle(this, "Carteira indisponível"));
        page.addView(Ui.text(this, message, 13, Ui.MUTED));
        Button retry = Ui.primaryButton(this, "Tentar novamente");
        // Retry runs the whole load again, loading screen included.
        retry.setOnClickListener(v -> loadWallet());
        page.addView(retry);
        show(page);
    }

    private void signOut() {
        // The session is cleared only in the callback of the unregistration, so that call is made
        // while the session is still stored.
        PushManager.unregisterCurrentDevice(this, api, () -> {
            api.clearSession();
            showLogin();
        });
    }

    private void openSupport() {
        // Passes the merchant code of the last wallet; when a notification routes here,
        // renderWallet has just set it.
        startActivity(new Intent(this, SupportCenterActivity.class).putExtra("merchant_code", merchantCode));
    }

    private void openPixForm() {
        LinearLayout form = Ui.vertical(this);
        EditText key = Ui.field(this, "Chave PIX ou código Copia e Cola", InputType.TYPE_CLASS_TEXT);
        form.addView(key);
        TextView detected = Ui.text(this, "", 12, Ui.CYAN_DARK);
        form.addView(detected);
        form.addView(Ui.space(this, 10));
        EditText amount = Ui.field(this, "Valor (R$)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(amount);
        // Labels the detected input type while the user types; unrecognised input clears the
        // label.
        key.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                PixInput.Detected type = PixInput.detect(s.toString());
                detected.setText(type == null ? "" : type.label);
            }
        });
        PayModal modal = new PayModal(this, "PIX", "Enviar PIX", "Informe a chave ou cole o código PIX.",
                form, "Continuar", "Cancelar", true);
        modal.setPositiveAction(v -> preparePix(key.getText().toString(), amount.getText().toString()));
        modal.show();
    }

    private void preparePix(String input, String amountText) {
        // Detection runs again on the submitted text; null means the input was not recognised.
        PixInput.Detected detected = PixInput.detect(input);
        if (detected == null) {
            toast("Chave PIX não reconhecida.");
            return;
        }
        String key = detected.value;
        String keyType = detected.type;
        String recipient = "";
        String txid = "";
        // The typed amount is parsed first, and a BR Code with a locked amount then overrides it,
        // so what was typed is ignored for such codes.
        long cents = Money.parseCents(amountText);
        if (detected.brCode) {
            PixBrCode.Parsed code;
            try {
                code = PixBrCode.parse(detected.value);
            } catch (IllegalArgumentException error) {
                toast(error.getMessage());
                return;
            }
            // The key, its type, the recipient name and the txid all come from the parsed code,
            // replacing the detected values.
            key = code.pixKey;
            keyType = code.pixKeyType;
            recipient = code.recipientName;
            txid = code.txid;
            if (code.amountLocked) cents = code.amountCents;
        }
        // Checked after the override, so a locked amount of zero or less is rejected too.
        if (cents <= 0) {
            toast("Informe um valor maior que zero.");
            return;
        }
        JSONObject transfer = SupportCenterActivity.json("pix_key", key, "key_type", keyType, "amount_cents", cents,
                "recipient_name", recipient, "txid", txid);
        // Without a recipient name, the summary shows the detected type's label, a colon and the
        // key.
        confirmPix(transfer, recipient.isEmpty() ? detected.label + ": " + key : recipient, cents);
    }

    private void confirmPix(JSONObject transfer, String recipient, long cents) {
        LinearLayout summary = Ui.vertical(this);
        summary.addView(Ui.eyebrow(this, "Destinatário"));
        summary.addView(Ui.text(this, recipient, 16, Ui.NAVY));
        summary.addView(Ui.space(this, 12));
        summary.addView(Ui.eyebrow(this, "Valor"));
        TextView amount = Ui.text(this, Money.format(cents), 24, Ui.NAVY);
        amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        summary.addView(amount);
        PayModal confirm = new PayModal(this, "Confirmação", "Confirmar PIX", "Confira os dados antes de enviar.",
                summary, "Confirmar e enviar", "Voltar", true);
        // One key per confirmation, so a repeated tap can't send the transfer twice.
        String idempotencyKey = UUID.randomUUID().toString();
        // The send is stored before unlocking because the unlock may finish in onActivityResult
        // instead of onSuccess; both paths run the same stored send with the same key.
        confirm.setPositiveAction(v -> {
            pendingTransfer = () -> sendPix(transfer, idempotencyKey);
            DeviceUnlock.authenticate(this, REQUEST_UNLOCK, new DeviceUnlock.Callback() {
                @Override public void onSuccess() { pendingTransfer.run(); }
                @Override public void onCancelled(String message) { toast(message); }
            });
        });
        confirm.show();
    }

    private void sendPix(JSONObject transfer, String idempotencyKey) {
        // A failure only toasts and leaves pendingTransfer and the modals as they are, so
        // confirming again resends under the same idempotency key.
        api.post("/pix/transfers", transfer, idempotencyKey, response -> {
            if (!response.ok()) {
                toast(response.message());
                return;
            }
            // On success the stored send is cleared, every overlay closes and the wallet reloads
            // with the new balance.
            pendingTransfer = null;
            PayModal.dismissAll(this);
            toast("PIX enviado com sucesso.");
            loadWallet();
        });
    }

    private void openReceipt(JSONObject item) {
        // The same lines feed both the details on screen and the shared PDF, so the two match.
        String[] lines = {
                "Descrição: " + item.optString("description", "Movimentação"),
                "Valor: " + Money.format(item.optLong("amount_cents")),
                "Status: " + Ui.statusLabel(item.optString("status")),
                "Data: " + Money.date(item.optString("created_at")),
                "Identificador: " + item.optString("id")};
        LinearLayout details = Ui.vertical(this);
        for (String line : lines) details.addView(Ui.text(this, line, 14, Ui.NAVY));
        PayModal modal = new PayModal(this, "Comprovante", item.optString("description", "Movimentação"), null,
                details, "Compartilhar comprovante", "Fechar", false);
        modal.setPositiveAction(v -> shareReceipt(item.optString("id"), lines));
        modal.show();
    }

    private void shareReceipt(String id, String[] lines) {
        try {
            // Characters other than letters, digits, '_' and '-' become '_', so the id can't add
            // path segments; for example "tx/42:a" gives comprovante-tx_42_a.pdf. A receipt with
            // the same id overwrites the earlier file.
            File file = new File(new File(getFilesDir(), "receipts"),
                    "comprovante-" + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf");
            file.getParentFile().mkdirs();
            writePdf(file, lines);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, ReceiptFileProvider.uriForFile(this, file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Compartilhar comprovante"));
        } catch (IOException | RuntimeException error) {
            toast("Não foi possível gerar o comprovante.");
        }
    }

    /**
     * Writes a one-page PDF with one line of Helvetica text per entry. The text is encoded in
     * windows-1252, the font's WinAnsiEncoding, which is one byte per character, so string
     * lengths are byte offsets.
     */
    private static void writePdf(File file, String[] lines) throws IOException {
        // Starts a text object in font F1 at 12 points, moves to (56, 780) with 18-point leading,
        // then writes the title followed by two T* moves, which leaves a blank line.
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 56 780 Td 18 TL\n(Comprovante TalnoVo Pay) Tj T* T*\n");
        for (String line : lines) {
            // Backslashes are escaped before parentheses, since the reverse order would double the
            // backslashes just added for the parentheses; each line then moves down by one
            // leading.
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        // Objects are numbered by position from 1 (catalog 1, pages 2, page 3, content stream 4,
        // font 5), which matches the references written inside them.
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Entry 0 is the free head of the cross-reference table, so the count is objects.length +
        // 1, which is 6 here.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int index = 0; index < objects.length; index++) {
            // Each entry holds the object's offset taken before the object is appended, padded to
            // ten digits; object 1 gets 0000000009, right after the nine-character header. Every
            // entry is 20 bytes.
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(index + 1).append(" 0 obj\n").append(objects[index]).append("\nendobj\n");
        }
        // Offset of the xref keyword, which startxref must point to.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Java writes characters that windows-1252 lacks as the charset's one-byte
            // replacement, so the offsets still hold.
            out.write(pdf.toString().getBytes(Charset.forName("windows-1252")));
        }
    }

    private void pickDocument() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/jpeg", "image/png"});
        try {
            // The catch covers ActivityNotFoundException when no document picker is installed.
            startActivityForResult(pick, REQUEST_DOCUMENT);
        } catch (RuntimeException error) {
            toast("Nenhum aplicativo de arquivos disponível.");
        }
    }

    private void uploadDocument(Uri uri) {
        api.uploadVerification(uri, "identity", response -> {
            // A failure's message carries a code: EMPTY_FILE and FILE_TOO_LARGE get their own
            // texts, and anything else shows response.message(); with no failure the code is
            // empty.
            String code = response.failure == null ? "" : String.valueOf(response.failure.getMessage());
            if (response.ok()) toast("Documento enviado para análise.");
            else if ("EMPTY_FILE".equals(code)) toast("O arquivo escolhido está vazio.");
            else if ("FILE_TOO_LARGE".equals(code)) toast("O arquivo passa do limite de 10 MB.");
            else toast(response.message());
        });
    }

    private void show(View view) {
        // Each screen fully replaces the previous one; no earlier screens are kept for back
        // navigation.
        screen.removeAllViews();
        screen.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
