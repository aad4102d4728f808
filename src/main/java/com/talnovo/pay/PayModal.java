/*
 * Builds a modal dialog out of plain views: a tinted full-screen stage holds a rounded panel with
 * a header (optional eyebrow, title, optional description and a close icon), a height-capped
 * scrolling body that wraps the caller's content, and a footer with two action buttons. Sizes,
 * paddings and the button arrangement are chosen once at construction from screen width and font
 * scale. show() attaches the stage to a host view and pushes the modal onto a per-activity stack.
 * dismiss() detaches it, pops it, hides the keyboard and then notifies the listener. dismissTop
 * and dismissAll work on that stack, newest first.
 */
package com.talnovo.pay;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

/** Top-level custom modal, shown as an overlay view inside the activity's window. */
final class PayModal {
    /**
     * Called at the end of dismiss(), after the stage has been detached and the modal
     * unregistered.
     */
    interface OnDismissListener { void onDismiss(PayModal modal); }

    /**
     * Showing modals for each activity, in the order show() registered them, so the last entry is
     * the topmost. An activity's key is removed as soon as its list becomes empty.
     */
    private static final WeakHashMap<Activity, ArrayList<PayModal>> ACTIVE = new WeakHashMap<>();

    private final Activity activity;
    private final FrameLayout stage;
    private final AdaptivePanel panel;
    private final Button positiveButton;
    private final Button negativeButton;
    private final boolean large;
    private final boolean stackedActions;
    private OnDismissListener dismissListener;
    private boolean showing;

    PayModal(Activity context, String eyebrow, String title, String description,
             View content, String positiveText, String negativeText, boolean adaptive) {
        activity = context;
        large = adaptive;
        Configuration configuration = context.getResources().getConfiguration();
        // Stacked when the screen is narrower than 430dp or fonts are scaled above 1.08. For
        // example, a 411dp phone stacks, while a 600dp screen at scale 1.0 keeps the buttons side
        // by side. The flag also drives paddings, text sizes and the panel's chrome estimate.
        stackedActions = configuration.screenWidthDp < 430 || configuration.fontScale > 1.08f;
        // Below 380dp the stage padding and the side margin used for the panel width both shrink.
        boolean compact = configuration.screenWidthDp < 380;

        stage = new FrameLayout(context);
        stage.setTag("pay-modal-overlay");
        // A clickable, focusable stage consumes touches, so views beneath the overlay do not
        // receive them.
        stage.setClickable(true);
        stage.setFocusable(true);
        stage.setFocusableInTouchMode(true);
        stage.setBackgroundColor(Color.argb(220, 0, 14, 27));
        stage.setPadding(Ui.dp(context, compact ? 10 : 14), Ui.dp(context, 10), Ui.dp(context, compact ? 10 : 14), Ui.dp(context, 10));
        MaxHeightScrollView contentScroll = new MaxHeightScrollView(context);
        // The panel keeps a reference to the scroll view so its own measure pass can cap the
        // body's height.
        panel = new AdaptivePanel(context, contentScroll, adaptive, stackedActions);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        // Clips children to the rounded outline, so the header and footer corners follow the 28
        // radius.
        panel.setClipToOutline(true);
        panel.setBackground(Ui.outline(context, Color.WHITE, Ui.MODAL_BORDER, 1, 28));
        panel.setElevation(Ui.dp(context, 18));

        int horizontalPadding = stackedActions ? 19 : 24;
        LinearLayout header = Ui.vertical(context);
        header.setPadding(Ui.dp(context, horizontalPadding), Ui.dp(context, 20), Ui.dp(context, stackedActions ? 14 : 18), Ui.dp(context, 18));
        LinearLayout titleRow = Ui.horizontal(context);
        titleRow.setGravity(Gravity.TOP);
        LinearLayout titleColumn = Ui.vertical(context);
        if (hasText(eyebrow)) {
            TextView eyebrowView = Ui.text(context, eyebrow.toUpperCase(), stackedActions ? 10 : 11, Ui.CYAN_DARK);
            eyebrowView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            eyebrowView.setLetterSpacing(0.12f);
            titleColumn.addView(eyebrowView);
        }
        // Title size is 24 when actions are stacked, otherwise 27 for adaptive modals and 25 for
        // the rest.
        TextView titleView = Ui.text(context, title, stackedActions ? 24 : (adaptive ? 27 : 25), Ui.INK);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setLetterSpacing(-0.025f);
        titleView.setLineSpacing(0, 0.98f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Adds the gap below the eyebrow only when an eyebrow was actually added above the title.
        titleParams.topMargin = Ui.dp(context, hasText(eyebrow) ? 6 : 0);
        titleColumn.addView(titleView, titleParams);
        if (hasText(description)) {
            TextView subtitle = Ui.text(context, description, stackedActions ? 13 : 14, Ui.MUTED);
            subtitle.setLineSpacing(0, 1.10f);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            subtitleParams.topMargin = Ui.dp(context, 7);
            titleColumn.addView(subtitle, subtitleParams);
        }
        // Zero width with weight 1 lets the title column take all the width left beside the fixed
        // 46dp close button.
        titleRow.addView(titleColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        FrameLayout closeButton = iconButton(context, PayIconView.CLOSE, "Fechar");
        closeButton.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(Ui.dp(context, 46), Ui.dp(context, 46));
        closeParams.leftMargin = Ui.dp(context, 9);
        titleRow.addView(closeButton, closeParams);
        header.addView(titleRow);
        panel.addView(header);

        View divider = new View(context);
        divider.setBackgroundColor(Ui.MODAL_BORDER);
        panel.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 1)));

        contentScroll.setFillViewport(false);
        contentScroll.setClipToPadding(false);
        contentScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        contentScroll.setBackgroundColor(Ui.MODAL_BODY);
        contentScroll.setPadding(Ui.dp(context, stackedActions ? 18 : 22), Ui.dp(context, 18), Ui.dp(context, stackedActions ? 18 : 22), Ui.dp(context, 20));
        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // content taken from another container is detached first.
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        // WRAP_CONTENT lets the content grow past the viewport so the ScrollView can scroll it.
        contentScroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // WRAP_CONTENT here leaves the body's final height to the max-height cap applied by
        // AdaptivePanel.
        panel.addView(contentScroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout footer = Ui.vertical(context);
        footer.setPadding(Ui.dp(context, stackedActions ? 18 : 22), Ui.dp(context, 12), Ui.dp(context, stackedActions ? 18 : 22), Ui.dp(context, 14));
        footer.setBackgroundColor(Color.WHITE);

        // Blank or null labels fall back to the default captions.
        negativeButton = Ui.secondaryButton(context, hasText(negativeText) ? negativeText : "Cancelar");
        positiveButton = Ui.primaryButton(context, hasText(positiveText) ? positiveText : "Continuar");
        prepareAction(negativeButton);
        prepareAction(positiveButton);
        // Both buttons dismiss by default. setPositiveAction and setNegativeAction replace these
        // handlers, so a replacement must call dismiss() itself if the modal should close.
        negativeButton.setOnClickListener(v -> dismiss());
        positiveButton.setOnClickListener(v -> dismiss());
        // Stacked layout puts the primary button on top (56dp), with an 8dp gap above the 50dp
        // secondary button. Otherwise the weights .82 and 1.18 split one row about 41% / 59%.
        if (stackedActions) {
            LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 56));
            primaryParams.bottomMargin = Ui.dp(context, 8);
            footer.addView(positiveButton, primaryParams);
            footer.addView(negativeButton, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 50)));
        } else {
            LinearLayout actionRow = Ui.horizontal(context);
            LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(0, Ui.dp(context, 58), .82f);
            negativeParams.rightMargin = Ui.dp(context, 6);
            LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(0, Ui.dp(context, 58), 1.18f);
            positiveParams.leftMargin = Ui.dp(context, 6);
            actionRow.addView(negativeButton, negativeParams);
            actionRow.addView(positiveButton, positiveParams);
            footer.addView(actionRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        panel.addView(footer);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        int maxWidth = Ui.dp(context, 660);
        // Panel width is the display width minus 20dp (compact) or 28dp, capped at 660dp and never
        // below 1px. On a 360dp-wide compact screen, for example, that gives 340dp.
        params.width = Math.max(1, Math.min(maxWidth, context.getResources().getDisplayMetrics().widthPixels - Ui.dp(context, compact ? 20 : 28)));
        stage.addView(panel, params);

        // Only non-adaptive modals close when the dim area is tapped. The panel is clickable, so
        // taps inside it never reach the stage.
        if (!adaptive) stage.setOnClickListener(v -> dismiss());
    }

    /**
     * Produces a 46dp square in the header; the 13dp padding on each side leaves a 20dp area for
     * the glyph.
     */
    private FrameLayout iconButton(Activity context, String icon, String description) {
        FrameLayout button = new FrameLayout(context);
        button.setBackground(Ui.ripple(context, Ui.PALE_BLUE, 15));
        button.setContentDescription(description);
        PayIconView glyph = new PayIconView(context).icon(icon).color(Ui.MUTED).stroke(2.2f);
        int padding = Ui.dp(context, 13);
        button.setPadding(padding, padding, padding, padding);
        button.addView(glyph, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return button;
    }

    /**
     * Zeroing both the TextView and View minimums lets the layout params alone decide the button
     * size. Long labels can wrap to two lines.
     */
    private void prepareAction(Button button) {
        button.setTextSize(stackedActions ? 13 : 13.5f);
        button.setSingleLine(false);
        button.setMaxLines(2);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
    }

    /**
     * Replaces the default dismiss handler rather than adding to it.
     */
    void setPositiveAction(View.OnClickListener listener) { positiveButton.setOnClickListener(listener); }
    void setNegativeAction(View.OnClickListener listener) { negativeButton.setOnClickListener(listener); }
    void setOnDismissListener(OnDismissListener listener) { dismissListener = listener; }
    Button positiveButton() { return positiveButton; }
    Button negativeButton() { return negativeButton; }
    boolean isShowing() { return showing; }

    /**
     * Does nothing if already showing or if the activity is finishing or destroyed. It prefers a
     * view tagged pay-root-host anywhere in the decor view and falls back to the content frame. If
     * neither is a ViewGroup, it returns with the modal still not showing.
     */
    void show() {
        if (showing || activity.isFinishing() || activity.isDestroyed()) return;
        View root = activity.getWindow().getDecorView().findViewWithTag("pay-root-host");
        if (!(root instanceof ViewGroup)) root = activity.findViewById(android.R.id.content);
        if (!(root instanceof ViewGroup)) return;
        ViewGroup host = (ViewGroup) root;
        // Detaches the stage from any previous host before adding it again.
        if (stage.getParent() instanceof ViewGroup) ((ViewGroup) stage.getParent()).removeView(stage);
        host.addView(stage, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // bringToFront plus a high elevation keep the overlay drawn above sibling views, including
        // elevated ones.
        stage.bringToFront();
        stage.setElevation(Ui.dp(activity, 80));
        // Marked showing and registered before the entrance animation starts, so dismissTop can
        // close the modal immediately.
        showing = true;
        register(this);
        // The stage fades in from transparent over 150ms while the panel grows from 98.5% to full
        // scale over 180ms.
        stage.setAlpha(0f); panel.setScaleX(.985f); panel.setScaleY(.985f);
        stage.animate().alpha(1f).setDuration(150).start();
        panel.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
        stage.announceForAccessibility("Janela TalnoVo Pay");
    }

    /**
     * The showing flag makes repeated calls harmless. Removal is immediate with no exit animation,
     * and the listener runs last.
     */
    void dismiss() {
        if (!showing) return;
        showing = false;
        unregister(this);
        hideKeyboard();
        if (stage.getParent() instanceof ViewGroup) ((ViewGroup) stage.getParent()).removeView(stage);
        if (dismissListener != null) dismissListener.onDismiss(this);
    }

    /**
     * Closes only the most recently shown modal for the activity and reports whether one was open.
     */
    static boolean dismissTop(Activity activity) {
        ArrayList<PayModal> modals = ACTIVE.get(activity);
        if (modals == null || modals.isEmpty()) return false;
        modals.get(modals.size() - 1).dismiss();
        return true;
    }

    /**
     * Each dismiss() unregisters the last entry, so the loop shrinks the list until it is empty.
     */
    static void dismissAll(Activity activity) {
        ArrayList<PayModal> modals = ACTIVE.get(activity);
        if (modals == null) return;
        while (!modals.isEmpty()) modals.get(modals.size() - 1).dismiss();
        ACTIVE.remove(activity);
    }

    /**
     * Creates the activity's list on first use and appends, keeping show order.
     */
    private static void register(PayModal modal) {
        ArrayList<PayModal> list = ACTIVE.get(modal.activity);
        if (list == null) { list = new ArrayList<>(); ACTIVE.put(modal.activity, list); }
        list.add(modal);
    }

    /**
     * Drops the activity's key once its last modal is gone.
     */
    private static void unregister(PayModal modal) {
        ArrayList<PayModal> list = ACTIVE.get(modal.activity);
        if (list == null) return;
        list.remove(modal);
        if (list.isEmpty()) ACTIVE.remove(modal.activity);
    }

    /**
     * Hides the soft keyboard for whichever view holds focus and clears that focus. Runtime
     * failures are swallowed so dismissal still completes.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focused = activity.getCurrentFocus();
            if (manager != null && focused != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            if (focused != null) focused.clearFocus();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Null, empty and whitespace-only strings all count as missing.
     */
    private static boolean hasText(String value) { return value != null && !value.trim().isEmpty(); }

    /**
     * A ScrollView whose height is its content's height, but no more than maxHeight. Until a cap
     * is set it behaves like a normal scroll view.
     */
    private static final class MaxHeightScrollView extends ScrollView {
        private int maxHeight = Integer.MAX_VALUE;

        MaxHeightScrollView(Context context) { super(context); }

        void setMaxHeight(int value) {
            // Clamped to at least 1px; an unchanged value returns early.
            int safe = Math.max(1, value);
            if (safe == maxHeight) return;
            maxHeight = safe;
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Replaces the parent's height constraint entirely with an AT_MOST cap of maxHeight.
            int height = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, height);
        }
    }

    private static final class AdaptivePanel extends LinearLayout {
        private final MaxHeightScrollView body;
        private final boolean large;
        private final boolean stackedActions;

        AdaptivePanel(Context context, MaxHeightScrollView body, boolean large, boolean stackedActions) {
            super(context);
            this.body = body;
            this.large = large;
            this.stackedActions = stackedActions;
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps the scrollable body so header and footer stay visible within the available height;
            // if the panel still overflows, the body is shrunk by the excess and measured again.
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The body cap is the smallest of three limits: a share of the display height, a fixed
            // dp ceiling, and the available height minus the estimated header/footer chrome (at
            // least 92dp). Example at density 1, a 2000px display, 700px available, non-large and
            // not stacked: 680, 330 and max(92, 478)=478, so the cap is 330.
            int screenCap = Math.round(getResources().getDisplayMetrics().heightPixels * (large ? .52f : .34f));
            int absoluteCap = Ui.dp(getContext(), large ? 500 : 330);
            int estimatedFixedChrome = Ui.dp(getContext(), stackedActions ? 280 : 222);
            int scrollCap = Math.max(Ui.dp(getContext(), 92), height - estimatedFixedChrome);
            body.setMaxHeight(Math.min(Math.min(screenCap, absoluteCap), scrollCap));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Total height the children actually need, including vertical margins and the panel's
            // padding; GONE children are skipped.
            int childrenHeight = getPaddingTop() + getPaddingBottom();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                int margins = 0;
                if (layoutParams instanceof MarginLayoutParams) {
                    MarginLayoutParams params = (MarginLayoutParams) layoutParams;
                    margins = params.topMargin + params.bottomMargin;
                }
                childrenHeight += child.getMeasuredHeight() + margins;
            }
            // When the chrome was underestimated, the body is shrunk by the overflow, but not
            // below 72dp. For example, with 760 needed, 700 available and a 330 body, the body
            // becomes 270.
            if (childrenHeight > height) {
                int reduced = Math.max(Ui.dp(getContext(), 72), body.getMeasuredHeight() - (childrenHeight - height));
                body.setMaxHeight(reduced);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
