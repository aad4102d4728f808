/*
 * Runs a merchant's support chat screen. After loadCurrent fetches the current conversation, it
 * draws either a form to open a ticket or the message thread with a composer. While a conversation
 * is shown and the activity is resumed, one long-poll loop (startWait, then onWaitResponse, then
 * startWait again) asks for messages after lastMessageId. appendMessages drops ids it has already
 * drawn and raises lastMessageId. Sending a message, closing a ticket and starting a ticket go
 * through ApiClient posts whose callbacks update the views, and closing or starting reloads
 * through loadCurrent. A support reply, a load or a resume also marks unread support notifications
 * as read, with a flag that lets only one sweep run at a time.
 */
package com.talnovo.pay;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The UI is built in code. root is the only content view, and each screen clears root's children
 * before adding its own tree.
 */
public final class SupportCenterActivity extends Activity {
    /**
     * Bound to the main looper. It is passed to ApiClient and also runs the delayed wait restarts
     * and the scroll to the bottom.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApiClient api;
    private FrameLayout root;
    /**
     * JSON of the open conversation from /support/current, or null when there is none.
     * updateConversationStatus edits its status fields in place, so the badge and meta text can be
     * redrawn without a reload.
     */
    private JSONObject conversation;
    /**
     * The conversation's public_id. When it is null or empty, startWait does nothing.
     * onWaitResponse compares against it to drop results from a conversation that is no longer
     * shown.
     */
    private String conversationId;
    /**
     * Highest message id drawn so far, sent as the after= value of each wait. It is reset to 0
     * when a thread is redrawn or when there is no conversation.
     */
    private long lastMessageId;
    /**
     * Ids already drawn into the current messageHost. It is cleared together with lastMessageId so
     * a rebuilt thread starts empty.
     */
    private final HashSet<Long> shownMessageIds = new HashSet<>();
    /**
     * True while a wait request is in flight, which keeps the long-poll loop to a single request
     * at a time.
     */
    private boolean waiting;
    /**
     * Tracks onResume/onPause. Waits start only while it is true, and wait results that arrive
     * while it is false are dropped.
     */
    private boolean resumed;
    /**
     * Set while a notification sweep is running so a second call returns at once. Every exit path
     * of the sweep resets it.
     */
    private boolean clearingSupportNotifications;
    /**
     * Taken from the merchant_code intent extra, or empty when it is missing. It is only used to
     * word the chat message in openWhatsApp.
     */
    private String merchantCode = "";
    /**
     * This view and the four below are created by renderConversation and stay null until then, so
     * the code that uses them checks for null first.
     */
    private LinearLayout messageHost;
    private EditText composer;
    private TextView statusView;
    private TextView metaView;
    private ScrollView messageScroll;

    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getWindow().setStatusBarColor(Ui.NAVY_DEEP);
        getWindow().setNavigationBarColor(Ui.NAVY_DEEP);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().getDecorView().setSystemUiVisibility(0);
        // safe turns a missing extra into an empty string, so merchantCode is never null.
        merchantCode = getIntent() == null ? "" : safe(getIntent().getStringExtra("merchant_code"));
        api = new ApiClient(this, handler);
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.NAVY_DEEP);
        // Pads root by the top and bottom system window insets, each clamped to at least 0, so
        // every screen drawn inside it sits between the system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, Math.max(0, insets.getSystemWindowInsetTop()), 0, Math.max(0, insets.getSystemWindowInsetBottom()));
            return insets;
        });
        setContentView(root);
        // Posted so the inset request runs after the view is attached. Until then the padding
        // above is never applied.
        root.post(root::requestApplyInsets);
        showLoading("Abrindo atendimento…");
        loadCurrent();
    }

    /**
     * resumed is set before startWait because startWait refuses to run while paused. On the first
     * resume conversationId is usually still null, so the wait actually begins in
     * renderConversation.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        clearSupportNotifications();
        startWait();
    }

    /**
     * The in-flight wait is not cancelled here. Its result is dropped in onWaitResponse, and
     * lastMessageId stays where it was, so the next resume asks for the same messages again.
     */
    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * resumed is cleared before shutting the client down, so any callback that still arrives
     * cannot restart the wait.
     */
    @Override protected void onDestroy() {
        resumed = false;
        if (api != null) {
            api.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Expects data.conversation together with data.messages, or no conversation together with
     * data.recent. A failed request shows the failure screen, and its retry button calls this
     * method again.
     */
    private void loadCurrent() {
        api.get("/support/current", response -> {
            if (!response.ok()) {
                showFailure(response.message());
                return;
            }
            JSONObject data = response.json.optJSONObject("data");
            conversation = data == null ? null : data.optJSONObject("conversation");
            clearSupportNotifications();
            // Without a conversation, the id and lastMessageId are reset so startWait stays idle,
            // and the new-ticket form is drawn.
            if (conversation == null) {
                conversationId = null;
                lastMessageId = 0L;
                renderNewConversation(data == null ? null : data.optJSONArray("recent"));
            } else {
                // A missing public_id becomes an empty string, which startWait also treats as "no
                // conversation".
                conversationId = conversation.optString("public_id", "");
                renderConversation(data == null ? null : data.optJSONArray("messages"));
            }
        });
    }

    /**
     * Rebuilds the whole thread screen, replacing messageHost, messageScroll, composer, statusView
     * and metaView. Both weight-1 params let the body fill the space under the app bar, and inside
     * it the message list takes what remains between the ticket strip and the composer.
     */
    private void renderConversation(JSONArray messages) {
        root.removeAllViews();
        LinearLayout screen = Ui.vertical(this);
        screen.setBackgroundColor(Ui.BG);
        screen.addView(appBar(), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)));

        LinearLayout body = Ui.vertical(this);
        body.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        body.addView(ticketStrip());

        messageHost = Ui.vertical(this);
        messageHost.setPadding(Ui.dp(this, 9), Ui.dp(this, 8), Ui.dp(this, 9), Ui.dp(this, 8));
        messageScroll = Ui.scroll(this, messageHost);
        messageScroll.setFillViewport(true);
        messageScroll.setClipToPadding(false);
        messageScroll.setBackground(Ui.outline(this, Color.rgb(246, 250, 253), Ui.BORDER, 1, 18));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        scrollParams.topMargin = Ui.dp(this, 7);
        scrollParams.bottomMargin = Ui.dp(this, 7);
        body.addView(messageScroll, scrollParams);
        body.addView(composerPanel());
        screen.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The new messageHost is empty, so the dedupe set and lastMessageId are reset before
        // drawing. With initial ids 5 and 7, lastMessageId becomes 7 and the first wait asks with
        // after=7.
        lastMessageId = 0L;
        shownMessageIds.clear();
        appendMessages(messages);
        startWait();
    }

    private LinearLayout appBar() {
        LinearLayout bar = Ui.horizontal(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
        bar.setBackgroundColor(Ui.NAVY_DEEP);
        FrameLayout backButton = new FrameLayout(this);
        backButton.setBackground(Ui.ripple(this, Color.rgb(5, 55, 88), 14));
        TextView arrow = Ui.text(this, "‹", 29, Color.WHITE);
        arrow.setGravity(Gravity.CENTER);
        backButton.addView(arrow, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        backButton.setOnClickListener(v -> finish());
        bar.addView(backButton, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout title = Ui.vertical(this);
        title.setPadding(Ui.dp(this, 10), 0, 0, 0);
        TextView name = Ui.text(this, "Central de Atendimento", 16, Color.WHITE);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(name);
        TextView subtitle = Ui.text(this, "TALNOVO PAY • SUPORTE", 8, Color.rgb(81, 207, 237));
        subtitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        subtitle.setLetterSpacing(0.09f);
        title.addView(subtitle);
        bar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return bar;
    }

    /**
     * statusView and metaView are kept in fields so updateConversationStatus can change the badge
     * and meta line without rebuilding the strip.
     */
    private LinearLayout ticketStrip() {
        LinearLayout strip = Ui.vertical(this);
        strip.setPadding(Ui.dp(this, 13), Ui.dp(this, 10), Ui.dp(this, 13), Ui.dp(this, 9));
        strip.setBackground(Ui.outline(this, Color.WHITE, Ui.BORDER, 1, 17));
        strip.setElevation(Ui.dp(this, 1));

        LinearLayout top = Ui.horizontal(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout textBlock = Ui.vertical(this);
        TextView kicker = Ui.text(this, "ATENDIMENTO", 8, Ui.BLUE);
        kicker.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        kicker.setLetterSpacing(0.11f);
        textBlock.addView(kicker);
        TextView subject = Ui.text(this, conversation == null ? "Atendimento" : conversation.optString("subject", "Atendimento"), 16, Ui.NAVY);
        subject.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        subject.setSingleLine(true);
        subject.setEllipsize(TextUtils.TruncateAt.END);
        subject.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 8), 0);
        textBlock.addView(subject);
        top.addView(textBlock, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // A missing conversation or status counts as "waiting". Here, as in the label and color
        // helpers, any status other than in_progress or closed falls back to the waiting style.
        String status = conversation == null ? "waiting" : conversation.optString("status", "waiting");
        statusView = Ui.badge(this, conversation == null ? "Aguardando" : shortStatusLabel(status), supportStatusColor(status));
        top.addView(statusView);
        strip.addView(top);

        metaView = Ui.text(this, compactMetaText(), 10, Ui.MUTED);
        metaView.setSingleLine(true);
        metaView.setEllipsize(TextUtils.TruncateAt.END);
        metaView.setPadding(0, Ui.dp(this, 5), 0, 0);
        strip.addView(metaView);
        return strip;
    }

    /**
     * Builds the composer row and the action row beneath it, which holds the chat-app button and
     * the close button. Each button passes itself to its handler so the handler can set it busy.
     */
    private LinearLayout composerPanel() {
        LinearLayout panel = Ui.vertical(this);
        panel.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 6));
        panel.setBackground(Ui.outline(this, Color.WHITE, Ui.BORDER, 1, 17));
        panel.setElevation(Ui.dp(this, 1));
        LinearLayout row = Ui.horizontal(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Fixed at 56 dp high and showing at most 3 lines; longer text scrolls inside the field.
        composer = compactMultiline("Digite sua mensagem…", 56);
        composer.setMaxLines(3);
        LinearLayout.LayoutParams composerParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1);
        composerParams.rightMargin = Ui.dp(this, 7);
        composerParams.bottomMargin = 0;
        row.addView(composer, composerParams);
        Button send = primaryCompact("Enviar");
        send.setOnClickListener(v -> sendMessage(send));
        row.addView(send, new LinearLayout.LayoutParams(Ui.dp(this, 86), Ui.dp(this, 50)));
        panel.addView(row);
        LinearLayout actions = Ui.horizontal(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, Ui.dp(this, 4), 0, 0);
        Button whatsapp = actionCompact("WhatsApp", Color.rgb(18, 157, 87));
        whatsapp.setOnClickListener(v -> openWhatsApp());
        Button close = actionCompact("Encerrar atendimento", Ui.RED);
        close.setOnClickListener(v -> closeConversation(close));
        // Both action buttons have width 0, so the weights 0.38 and 0.62 split the row's width
        // between them.
        LinearLayout.LayoutParams whatsappParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 34), 0.38f);
        whatsappParams.rightMargin = Ui.dp(this, 5);
        actions.addView(whatsapp, whatsappParams);
        actions.addView(close, new LinearLayout.LayoutParams(0, Ui.dp(this, 34), 0.62f));
        panel.addView(actions);
        return panel;
    }

    /**
     * Returns early if the thread screen has not been built or no array was given. Null entries
     * are skipped. Each new entry becomes a bubble that is right-aligned and blue for the merchant
     * and left-aligned and white for support.
     */
    private void appendMessages(JSONArray messages) {
        if (messageHost == null || messages == null) {
            return;
        }
        // Set by any new message not sent by the merchant, which moves the ticket to
        // "in_progress" and clears support notifications.
        boolean hasSupportReply = false;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null) {
                continue;
            }
            // optLong gives 0 when an item has no id, so all such items share id 0 and only the
            // first of them is drawn.
            long id = item.optLong("id");
            // Ids already drawn are skipped, so a message already drawn from the send response is
            // not drawn again when the wait returns it.
            if (!shownMessageIds.add(id)) {
                continue;
            }
            // Any sender_type other than "merchant", including a missing one, is drawn as a
            // support message.
            boolean fromMerchant = "merchant".equals(item.optString("sender_type"));
            LinearLayout row = Ui.horizontal(this);
            row.setGravity(fromMerchant ? Gravity.END : Gravity.START);
            LinearLayout bubble = Ui.vertical(this);
            int fill = fromMerchant ? Color.rgb(9, 142, 235) : Color.WHITE;
            int textColor = fromMerchant ? Color.WHITE : Ui.NAVY;
            int mutedColor = fromMerchant ? Color.rgb(220, 242, 255) : Ui.MUTED;
            bubble.setPadding(Ui.dp(this, 11), Ui.dp(this, 8), Ui.dp(this, 11), Ui.dp(this, 7));
            bubble.setBackground(Ui.outline(this, fill, fromMerchant ? 0 : Ui.BORDER, fromMerchant ? 0 : 1, 15));
            if (!fromMerchant) {
                bubble.setElevation(Ui.dp(this, 1));
            }
            TextView sender = Ui.text(this, item.optString("sender_name", fromMerchant ? "Você" : "Suporte"), 9, mutedColor);
            sender.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            bubble.addView(sender);
            TextView message = Ui.text(this, item.optString("message", ""), 13, textColor);
            message.setLineSpacing(0, 1.12f);
            message.setPadding(0, Ui.dp(this, 3), 0, 0);
            // Caps bubble text at 70% of the screen width in pixels; on a 1080 px wide screen the
            // cap is 756 px.
            message.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.70f));
            bubble.addView(message);
            TextView time = Ui.text(this, shortTime(item.optString("created_at")), 9, mutedColor);
            time.setGravity(Gravity.END);
            time.setPadding(0, Ui.dp(this, 4), 0, 0);
            bubble.addView(time);
            LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // The 44 dp margin goes on the side opposite the sender, which keeps a gap between
            // every bubble and the far edge.
            int marginSide = Ui.dp(this, 44);
            if (fromMerchant) {
                bubbleParams.leftMargin = marginSide;
            } else {
                bubbleParams.rightMargin = marginSide;
            }
            row.addView(bubble, bubbleParams);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowParams.topMargin = Ui.dp(this, 3);
            rowParams.bottomMargin = Ui.dp(this, 3);
            messageHost.addView(row, rowParams);
            // Uses max so that a batch arriving out of order still leaves the highest id as the
            // next after= value.
            lastMessageId = Math.max(lastMessageId, id);
            if (!fromMerchant) hasSupportReply = true;
        }
        if (hasSupportReply) {
            updateConversationStatus("in_progress");
            clearSupportNotifications();
        }
        // The scroll is delayed 60 ms so the new rows are laid out before fullScroll measures the
        // content. It runs even when every item was skipped.
        handler.postDelayed(() -> {
            if (messageScroll != null) messageScroll.fullScroll(View.FOCUS_DOWN);
        }, 60);
    }

    // Long-polls the server for messages newer than lastMessageId.
    private void startWait() {
        // At most one wait runs at a time, and only while the activity is resumed and a
        // conversation id is set.
        if (!resumed || waiting || conversationId == null || conversationId.isEmpty()) {
            return;
        }
        waiting = true;
        // Captures the id used for this request so that a later close or reload can be detected
        // when the response arrives.
        String waitId = conversationId;
        // lastMessageId is read when the request is built. Any message drawn after that point is
        // skipped by the dedupe set if the wait also returns it.
        api.get("/support/conversations/" + Uri.encode(conversationId) + "/wait?after=" + lastMessageId, response -> onWaitResponse(waitId, response));
    }

    private void onWaitResponse(String waitId, ApiClient.Response response) {
        // A result for a conversation that is no longer shown is dropped, and leaves the flag to
        // the wait of the one that is.
        if (!waitId.equals(conversationId)) {
            return;
        }
        // Cleared before the checks so a later startWait can run. A result that arrives while
        // paused is dropped. It is fetched again on resume because lastMessageId has not moved.
        waiting = false;
        if (!resumed) {
            return;
        }
        // After a successful response the loop restarts 120 ms later, even if no messages came
        // back. After a failure it waits 1800 ms, so an unreachable server is asked less often.
        if (response.ok()) {
            appendMessages(response.json.optJSONArray("data"));
            handler.postDelayed(this::startWait, 120);
        } else {
            handler.postDelayed(this::startWait, 1800);
        }
    }

    /**
     * The composer is emptied before the request is sent and refilled with the same text if the
     * request fails, so a failed send loses nothing.
     */
    private void sendMessage(Button send) {
        if (conversationId == null || composer == null) {
            return;
        }
        String value = composer.getText().toString().trim();
        if (value.isEmpty()) {
            return;
        }
        composer.setText("");
        // Disabling the button blocks a second tap until the response arrives.
        setButtonBusy(send, true, "…");
        api.post("/support/conversations/" + Uri.encode(conversationId) + "/messages", json("message", value), response -> {
            setButtonBusy(send, false, "Enviar");
            if (!response.ok()) {
                composer.setText(value);
                toast(response.message());
                return;
            }
            // The stored message comes back as data. It is wrapped in a one-item array so it can
            // go through appendMessages, which also records its id as shown.
            JSONObject message = response.json.optJSONObject("data");
            JSONArray messages = new JSONArray();
            if (message != null) {
                messages.put(message);
            }
            // Example: lastMessageId is 10 and the sent message is 12. After drawing,
            // lastMessageId is put back to 10, so the next wait returns a support reply 11, and 12
            // is skipped as already shown.
            long after = lastMessageId;
            appendMessages(messages);
            // The wait keeps asking after the older id, so a reply stored just before this message
            // is still fetched. If a wait is already running this is a no-op.
            lastMessageId = after;
            startWait();
        });
    }

    /**
     * Only acts when a conversation is shown. The button stays busy until the server answers.
     */
    private void closeConversation(Button close) {
        if (conversationId == null) {
            return;
        }
        setButtonBusy(close, true, "Encerrando…");
        api.post("/support/conversations/" + Uri.encode(conversationId) + "/close", new JSONObject(), response -> {
            setButtonBusy(close, false, "Encerrar atendimento");
            if (!response.ok()) {
                toast(response.message());
                return;
            }
            // Clearing waiting lets the next conversation start its own wait. The old wait's
            // result is dropped by the waitId check, because its id no longer matches.
            conversationId = null;
            conversation = null;
            waiting = false;
            // loadCurrent redraws the screen, usually showing the new-ticket form once the
            // conversation has been closed.
            loadCurrent();
        });
    }

    /**
     * Builds the new-ticket screen inside one scroll view. It does not create messageHost, and the
     * wait loop stays idle because conversationId is null.
     */
    private void renderNewConversation(JSONArray recent) {
        root.removeAllViews();
        LinearLayout page = Ui.vertical(this);
        page.setBackgroundColor(Ui.BG);
        page.addView(appBar(), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)));

        LinearLayout body = Ui.vertical(this);
        body.setPadding(Ui.dp(this, 11), Ui.dp(this, 9), Ui.dp(this, 11), Ui.dp(this, 14));
        body.addView(newTicketHeader());

        LinearLayout form = surface();
        TextView formTitle = Ui.text(this, "Novo atendimento", 17, Ui.NAVY);
        formTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        formTitle.setPadding(0, 0, 0, Ui.dp(this, 8));
        form.addView(formTitle);

        EditText subject = compactField("Assunto", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        form.addView(subject);
        Spinner category = new Spinner(this);
        // labels and values are parallel arrays. The spinner position indexes into values, so both
        // must keep the same order and length.
        String[] labels = {"Atendimento geral", "PIX", "Transferência / saque", "Cobrança", "Minha conta", "API / integração", "Segurança", "Outro assunto"};
        String[] values = {"general", "pix", "payout", "charge", "account", "api", "security", "other"};
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        category.setAdapter(categoryAdapter);
        category.setBackground(Ui.outline(this, Color.rgb(248, 251, 253), Ui.BORDER, 1, 14));
        category.setPadding(Ui.dp(this, 11), 0, Ui.dp(this, 11), 0);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48));
        categoryParams.bottomMargin = Ui.dp(this, 7);
        form.addView(category, categoryParams);

        EditText message = compactMultiline("Explique com detalhes o que precisa…", 88);
        form.addView(message);
        Button start = primaryCompact("Iniciar atendimento");
        start.setOnClickListener(v -> {
            String text = message.getText().toString().trim();
            // Only the message is required. An empty message shows a toast and nothing is sent.
            if (text.isEmpty()) {
                toast("Digite uma mensagem para iniciar o atendimento.");
                return;
            }
            // A blank subject is replaced with a fixed default subject. The category is the value
            // at the spinner's selected position.
            JSONObject payload = json("subject", subject.getText().toString().trim().isEmpty() ? "Atendimento TalnoVo Pay" : subject.getText().toString().trim(),
                    "category", values[category.getSelectedItemPosition()], "message", text);
            setButtonBusy(start, true, "Iniciando…");
            api.post("/support/conversations", payload, response -> {
                setButtonBusy(start, false, "Iniciar atendimento");
                if (!response.ok()) {
                    toast(response.message());
                    return;
                }
                // Success reloads the current conversation instead of drawing from the post
                // response, so the thread screen is built from /support/current.
                loadCurrent();
            });
        });
        form.addView(start);
        body.addView(form);
        // The recent list is added only when the array exists and has at least one entry.
        if (recent != null && recent.length() > 0) {
            body.addView(recentCompact(recent));
        }
        body.addView(whatsappCompact());
        page.addView(Ui.scroll(this, body), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private LinearLayout newTicketHeader() {
        LinearLayout header = Ui.vertical(this);
        header.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
        header.setBackground(Ui.gradient(this, new int[]{Color.rgb(5, 71, 125), Color.rgb(8, 142, 198)}, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = Ui.dp(this, 8);
        header.setLayoutParams(params);
        TextView kicker = Ui.text(this, "● SUPORTE ONLINE", 8, Color.rgb(193, 255, 228));
        kicker.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        kicker.setLetterSpacing(0.10f);
        header.addView(kicker);
        TextView title = Ui.text(this, "Como podemos ajudar?", 18, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 2));
        header.addView(title);
        header.addView(Ui.text(this, "Abra um chamado e acompanhe a resposta em tempo real.", 11, Color.rgb(225, 245, 251)));
        return header;
    }

    /**
     * Shows at most the first two entries. A null entry is skipped but still uses up one of the
     * two slots.
     */
    private LinearLayout recentCompact(JSONArray recent) {
        LinearLayout box = surface();
        TextView title = Ui.text(this, "Chamados recentes", 13, Ui.NAVY);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(title);
        int count = Math.min(2, recent.length());
        for (int index = 0; index < count; index++) {
            JSONObject item = recent.optJSONObject(index);
            if (item == null) {
                continue;
            }
            LinearLayout row = Ui.horizontal(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 5));
            LinearLayout left = Ui.vertical(this);
            TextView subject = Ui.text(this, item.optString("subject", "Atendimento"), 11, Ui.NAVY);
            subject.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            subject.setSingleLine(true);
            subject.setEllipsize(TextUtils.TruncateAt.END);
            left.addView(subject);
            // Shows last_message_at, falling back to created_at; shortDateTime trims either one to
            // date plus minutes.
            left.addView(Ui.text(this, shortDateTime(item.optString("last_message_at", item.optString("created_at"))), 9, Ui.MUTED));
            row.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.addView(Ui.badge(this, shortStatusLabel(item.optString("status", "waiting")), supportStatusColor(item.optString("status", "waiting"))));
            box.addView(row);
        }
        return box;
    }

    private LinearLayout whatsappCompact() {
        LinearLayout card = surface();
        LinearLayout row = Ui.horizontal(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout text = Ui.vertical(this);
        TextView title = Ui.text(this, "WhatsApp oficial", 12, Ui.NAVY);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(title);
        text.addView(Ui.text(this, "+55 11 90000-0000", 10, Ui.MUTED));
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button open = actionCompact("Abrir WhatsApp", Color.rgb(18, 157, 87));
        open.setOnClickListener(v -> openWhatsApp());
        row.addView(open, new LinearLayout.LayoutParams(Ui.dp(this, 116), Ui.dp(this, 38)));
        card.addView(row);
        return card;
    }

    /**
     * Does nothing without a session or while a sweep is already running. Otherwise it fetches up
     * to 80 notifications and marks each unread support one as read, then broadcasts once all of
     * those requests have answered.
     */
    private void clearSupportNotifications() {
        if (clearingSupportNotifications || api == null || !api.hasSession()) {
            return;
        }
        clearingSupportNotifications = true;
        // Every early return below resets the flag, so a failed fetch or an empty result does not
        // block later sweeps.
        api.get("/mobile/notifications?limit=80", response -> {
            if (!response.ok()) {
                clearingSupportNotifications = false;
                return;
            }
            JSONObject data = response.json.optJSONObject("data");
            JSONArray notifications = data == null ? null : data.optJSONArray("notifications");
            if (notifications == null) {
                clearingSupportNotifications = false;
                return;
            }
            ArrayList<String> supportIds = new ArrayList<>();
            for (int index = 0; index < notifications.length(); index++) {
                JSONObject item = notifications.optJSONObject(index);
                if (item == null || item.optBoolean("read", false)) continue;
                String route = item.optString("route", "");
                String eventType = item.optString("event_type", "");
                // A notification counts as support when its route equals "support" ignoring case,
                // or its event_type starts with "support.".
                if (!"support".equalsIgnoreCase(route) && !eventType.startsWith("support.")) continue;
                String id = item.optString("id", "");
                if (!Ui.isBlank(id)) supportIds.add(id);
            }
            if (supportIds.isEmpty()) {
                clearingSupportNotifications = false;
                return;
            }
            // Broadcast once every mark-as-read request has completed.
            final int[] remaining = {supportIds.size()};
            for (String id : supportIds) {
                api.post("/mobile/notifications/" + id + "/read", new JSONObject(), ignored -> {
                    remaining[0] -= 1;
                    if (remaining[0] <= 0) {
                        clearingSupportNotifications = false;
                        // setPackage limits the broadcast to this app's own receivers.
                        sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_RECEIVED).setPackage(getPackageName()));
                    }
                });
            }
        });
    }

    /**
     * Builds the greeting text, adding the merchant code when there is one, and opens a chat deep
     * link. The catch shows a toast when no app can handle the link or the intent fails.
     */
    private void openWhatsApp() {
        try {
            String message = "Olá, equipe de suporte da TalnoVo Pay! Preciso de atendimento"
                    + (merchantCode.isEmpty() ? "." : " sobre a conta " + merchantCode + ".")
                    + " Poderiam me ajudar?";
            // URLEncoder writes spaces as "+", so they are turned into "%20" for the text
            // parameter of the link.
            String encoded = URLEncoder.encode(message, StandardCharsets.UTF_8.name()).replace("+", "%20");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/5511900000000?text=" + encoded)));
        } catch (Throwable error) {
            toast("Não foi possível abrir o WhatsApp neste aparelho.");
        }
    }

    /**
     * Writes the new status and its long label into the conversation JSON, then redraws the badge
     * and meta line from it. It is called when a support reply arrives, with "in_progress".
     */
    private void updateConversationStatus(String status) {
        if (conversation != null) {
            try {
                conversation.put("status", status);
                conversation.put("status_label", statusLabel(status));
            } catch (Exception ignored) {}
        }
        if (statusView != null) {
            int color = supportStatusColor(status);
            statusView.setText(shortStatusLabel(status).toUpperCase());
            statusView.setTextColor(color);
            // The badge background is the status color mixed with white at 0.88, drawn with a very
            // large corner radius so it appears fully rounded.
            statusView.setBackground(Ui.outline(this, Ui.mixWithWhite(color, 0.88f), 0, 0, 999));
        }
        if (metaView != null) metaView.setText(compactMetaText());
    }

    /**
     * The layout params set here, including the 8 dp bottom margin, are used when callers add the
     * box with addView without params.
     */
    private LinearLayout surface() {
        LinearLayout box = Ui.vertical(this);
        box.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11));
        box.setBackground(Ui.outline(this, Color.WHITE, Ui.BORDER, 1, 17));
        box.setElevation(Ui.dp(this, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = Ui.dp(this, 8);
        box.setLayoutParams(params);
        return box;
    }

    /**
     * Single-line field 48 dp high. Its own params carry a 7 dp bottom margin for callers that add
     * it without params.
     */
    private EditText compactField(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setHintTextColor(Color.rgb(148, 163, 184));
        field.setTextColor(Ui.NAVY);
        field.setTextSize(13);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        field.setBackground(Ui.outline(this, Color.rgb(248, 251, 253), Ui.BORDER, 1, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48));
        params.bottomMargin = Ui.dp(this, 7);
        field.setLayoutParams(params);
        return field;
    }

    /**
     * Multiline field with a fixed height in dp, text starting at the top-left, and sentence
     * capitalization.
     */
    private EditText compactMultiline(String hint, int heightDp) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setHintTextColor(Color.rgb(148, 163, 184));
        field.setTextColor(Ui.NAVY);
        field.setTextSize(13);
        field.setGravity(Gravity.TOP | Gravity.START);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setSingleLine(false);
        field.setPadding(Ui.dp(this, 11), Ui.dp(this, 9), Ui.dp(this, 11), Ui.dp(this, 9));
        field.setBackground(Ui.outline(this, Color.rgb(248, 251, 253), Ui.BORDER, 1, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, heightDp));
        params.bottomMargin = Ui.dp(this, 7);
        field.setLayoutParams(params);
        return field;
    }

    /**
     * Its default params are full width at 48 dp; callers that pass their own params, like the
     * composer's send button, replace them.
     */
    private Button primaryCompact(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        button.setBackground(Ui.gradientRipple(this, new int[]{Ui.CYAN, Ui.BLUE}, 14));
        button.setStateListAnimator(null);
        button.setElevation(Ui.dp(this, 2));
        button.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)));
        return button;
    }

    /**
     * Text-only button on a transparent ripple, so the text color alone marks what the action is.
     */
    private Button actionCompact(String text, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(11);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        button.setBackground(Ui.ripple(this, Color.TRANSPARENT, 11));
        button.setStateListAnimator(null);
        return button;
    }

    private void showLoading(String message) {
        root.removeAllViews();
        root.addView(Ui.loading(this, message), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Keeps the app bar so the user can still go back. Retry shows the loading screen and then
     * runs loadCurrent again.
     */
    private void showFailure(String message) {
        root.removeAllViews();
        LinearLayout box = Ui.vertical(this);
        box.setBackgroundColor(Ui.BG);
        box.addView(appBar(), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)));
        LinearLayout body = Ui.vertical(this);
        body.setGravity(Gravity.CENTER);
        body.setPadding(Ui.dp(this, 22), Ui.dp(this, 22), Ui.dp(this, 22), Ui.dp(this, 22));
        TextView title = Ui.text(this, "Atendimento indisponível", 19, Ui.NAVY);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        body.addView(title);
        TextView text = Ui.text(this, safe(message), 12, Ui.MUTED);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 13));
        body.addView(text);
        Button retry = primaryCompact("Tentar novamente");
        retry.setOnClickListener(v -> {
            showLoading("Reconectando…");
            loadCurrent();
        });
        body.addView(retry);
        box.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * A public_id starting with "sup_" and longer than 13 characters is cut to 13 characters plus
     * an ellipsis, so "sup_abcdefghijk" (15 characters) becomes "sup_abcdefghi…". Without an id,
     * only the status label is returned.
     */
    private String compactMetaText() {
        String id = conversation == null ? "" : conversation.optString("public_id", "");
        if (id.startsWith("sup_") && id.length() > 13) id = id.substring(0, 13) + "…";
        String status = conversation == null ? "waiting" : conversation.optString("status", "waiting");
        return id.isEmpty() ? statusLabel(status) : "Ticket " + id + "  •  " + statusLabel(status);
    }

    /**
     * Long form used by the meta line and stored as status_label. Unknown or missing statuses read
     * as waiting.
     */
    private String statusLabel(String status) {
        if ("in_progress".equals(status)) return "Em atendimento";
        if ("closed".equals(status)) return "Encerrado";
        return "Aguardando atendimento";
    }

    /**
     * Short form used on badges. It differs from statusLabel only in the waiting case.
     */
    private String shortStatusLabel(String status) {
        if ("in_progress".equals(status)) return "Em atendimento";
        if ("closed".equals(status)) return "Encerrado";
        return "Aguardando";
    }

    /**
     * The color shared by the badge text and its tint. Unknown statuses use the waiting color.
     */
    private int supportStatusColor(String status) {
        if ("in_progress".equals(status)) return Ui.BLUE;
        if ("closed".equals(status)) return Ui.MUTED;
        return Ui.AMBER;
    }

    /**
     * Turns the T into a space and takes characters 11 to 15, so a value shaped like
     * YYYY-MM-DDTHH:MM:SS yields HH:MM. Strings shorter than 16 characters are returned with only
     * the T replaced.
     */
    private String shortTime(String value) {
        if (value == null || value.isEmpty()) return "";
        String clean = value.replace('T', ' ');
        return clean.length() >= 16 ? clean.substring(11, 16) : clean;
    }

    /**
     * Same trimming as shortTime, but keeps the first 16 characters, which gives YYYY-MM-DD HH:MM.
     */
    private String shortDateTime(String value) {
        if (value == null || value.isEmpty()) return "";
        String clean = value.replace('T', ' ');
        return clean.length() >= 16 ? clean.substring(0, 16) : clean;
    }

    /**
     * The button is dimmed to 0.65 alpha and disabled while busy. The caller supplies the label
     * for both the busy and the idle state.
     */
    private void setButtonBusy(Button button, boolean busy, String text) {
        button.setEnabled(!busy);
        button.setAlpha(busy ? 0.65f : 1f);
        button.setText(text);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Reads the arguments as key/value pairs, turning each key into a string with String.valueOf.
     * A trailing key without a value is ignored, so json("message", "hi") gives {"message":"hi"}.
     */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index + 1 < pairs.length; index += 2) object.put(String.valueOf(pairs[index]), pairs[index + 1]);
        } catch (Exception ignored) {}
        return object;
    }
}
