/*
 * Builds the app's screens in code: static factories return styled text, fields, buttons, cards,
 * panels and a loading overlay, and the drawable helpers outline, ripple and gradient supply their
 * backgrounds. Every size is given in dp and converted to pixels by dp(). Several factories pick
 * sizes from the current screenWidthDp. statusColor and statusLabel turn status strings into a
 * color and a display label, and GridBackground paints a tiled grid backdrop. Nothing is stored
 * between calls; each call builds new views from the given Context.
 */
package com.talnovo.pay;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

final class Ui {
    static final int NAVY = Color.rgb(2, 29, 52);
    static final int NAVY_DEEP = Color.rgb(0, 22, 40);
    static final int NAVY_PANEL = Color.rgb(3, 40, 65);
    static final int MUTED = Color.rgb(108, 132, 150);
    static final int BORDER = Color.rgb(215, 229, 236);
    static final int MODAL_BORDER = Color.rgb(218, 232, 238);
    static final int MODAL_BODY = Color.rgb(249, 252, 253);
    static final int BG = Color.rgb(241, 248, 251);
    static final int PALE_BLUE = Color.rgb(234, 246, 251);
    static final int BLUE = Color.rgb(8, 139, 246);
    static final int BLUE_DARK = Color.rgb(4, 101, 178);
    static final int CYAN = Color.rgb(24, 196, 234);
    static final int CYAN_DARK = Color.rgb(0, 150, 190);
    /**
     * INK is the same value as NAVY, not a separate shade.
     */
    static final int INK = NAVY;
    static final int WHITE = Color.WHITE;
    static final int GREEN = Color.rgb(5, 150, 105);
    static final int RED = Color.rgb(220, 38, 38);
    static final int AMBER = Color.rgb(217, 119, 6);
    static final int PURPLE = Color.rgb(124, 58, 237);

    private Ui() {}

    /**
     * Multiplies by the display density and rounds to the nearest pixel; at density 2.75, 16dp
     * becomes 44px.
     */
    static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static LinearLayout vertical(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout horizontal(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Children of a horizontal row are centered vertically, so items of different heights line
        // up on their middles.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * fillViewport stretches the child to at least the viewport height, so short content still
     * fills the screen. With clipToPadding off, content can scroll into the padding. The child is
     * MATCH_PARENT wide and WRAP_CONTENT tall.
     */
    static ScrollView scroll(Context c, View child) {
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // A ScrollView holds a single child, and because ScrollView is a FrameLayout its child
        // takes FrameLayout params.
        scroll.addView(child, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return scroll;
    }

    static TextView text(Context c, String value, float sp, int color) {
        TextView view = new TextView(c);
        // A null value shows as empty text instead of failing.
        view.setText(value == null ? "" : value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Turns on the font's kerning feature so letter pairs are spaced by the font's own rules.
        view.setFontFeatureSettings("kern");
        return view;
    }

    static TextView title(Context c, String value) {
        int w = c.getResources().getConfiguration().screenWidthDp;
        // The size steps up with screen width: a 360dp screen gets 25sp, 411dp gets 27sp, and
        // 430dp or wider gets 29sp.
        float sp = w < 380 ? 25f : (w < 430 ? 27f : 29f);
        TextView view = text(c, value, sp, NAVY);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setLetterSpacing(-0.025f);
        view.setLineSpacing(0, 0.98f);
        return view;
    }

    static TextView sectionTitle(Context c, String value) {
        TextView view = text(c, value, 17, NAVY);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * The returned view carries LinearLayout params: full width, a fixed 60dp height (also its
     * minimum) and a 12dp gap below, with the inputType given by the caller.
     */
    static EditText field(Context c, String hint, int inputType) {
        EditText edit = new EditText(c);
        edit.setHint(hint);
        edit.setHintTextColor(Color.rgb(148, 163, 184));
        edit.setTextColor(NAVY);
        edit.setTextSize(16);
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        edit.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        edit.setBackground(outline(c, Color.rgb(248, 251, 253), BORDER, 1, 17));
        edit.setMinimumHeight(dp(c, 60));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, 60));
        lp.bottomMargin = dp(c, 12);
        edit.setLayoutParams(lp);
        return edit;
    }

    static EditText password(Context c, String hint) {
        // Text class combined with the password variation, so typed characters are masked.
        return field(c, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    static Button primaryButton(Context c, String label) {
        Button button = new Button(c);
        button.setText(label);
        button.setTextColor(WHITE);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        button.setBackground(gradientRipple(c, new int[] { CYAN, BLUE }, 18));
        // Removing the state list animator stops the default press animation from changing
        // elevation, so the 3dp elevation set next stays fixed.
        button.setStateListAnimator(null);
        button.setElevation(dp(c, 3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, 58));
        lp.topMargin = dp(c, 4);
        lp.bottomMargin = dp(c, 10);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Keeps the primary button's size, margins, padding and font, and swaps only the text color,
     * background and elevation.
     */
    static Button secondaryButton(Context c, String label) {
        Button button = primaryButton(c, label);
        button.setTextColor(NAVY);
        button.setBackground(ripple(c, WHITE, BORDER, 1, 18));
        button.setElevation(0);
        return button;
    }

    static Button dangerButton(Context c, String label) {
        // Same recipe as secondaryButton, with red text on a pale red fill and border.
        Button button = primaryButton(c, label);
        button.setTextColor(RED);
        button.setBackground(ripple(c, Color.rgb(255, 241, 241), Color.rgb(254, 202, 202), 1, 18));
        button.setElevation(0);
        return button;
    }

    static LinearLayout card(Context c) {
        LinearLayout card = vertical(c);
        int w = c.getResources().getConfiguration().screenWidthDp;
        // Padding is 16dp on screens narrower than 400dp and 19dp otherwise, on all four sides.
        int p = w < 400 ? 16 : 19;
        card.setPadding(dp(c, p), dp(c, p), dp(c, p), dp(c, p));
        card.setBackground(outline(c, WHITE, BORDER, 1, 23));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(c, 14);
        card.setLayoutParams(lp);
        card.setElevation(dp(c, 2));
        return card;
    }

    static LinearLayout balanceCard(Context c) {
        LinearLayout card = vertical(c);
        int w = c.getResources().getConfiguration().screenWidthDp;
        // Same width rule as card, with larger steps: 18dp below 400dp, 22dp otherwise.
        int p = w < 400 ? 18 : 22;
        card.setPadding(dp(c, p), dp(c, p), dp(c, p), dp(c, p));
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                Color.rgb(3, 67, 126), Color.rgb(5, 124, 192), Color.rgb(14, 169, 219)
        });
        drawable.setCornerRadius(dp(c, 27));
        card.setBackground(drawable);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(c, 16);
        card.setLayoutParams(lp);
        card.setElevation(dp(c, 4));
        return card;
    }

    static TextView badge(Context c, String value, int fg) {
        // Unlike text() and eyebrow(), a null value throws here because toUpperCase runs first.
        TextView badge = text(c, value.toUpperCase(), 11, fg);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5));
        // Pill background is a light tint derived from the text color.
        badge.setBackground(outline(c, mixWithWhite(fg, 0.88f), 0, 0, 999));
        return badge;
    }

    /**
     * A 1px-tall line at one dp of height, full width, with 14dp above and below.
     */
    static View divider(Context c) {
        View view = new View(c);
        view.setBackgroundColor(BORDER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, 1));
        lp.topMargin = dp(c, 14);
        lp.bottomMargin = dp(c, 14);
        view.setLayoutParams(lp);
        return view;
    }

    static Space space(Context c, int dp) {
        Space space = new Space(c);
        // The width of 1px is enough for a LinearLayout column, where only the height matters for
        // spacing.
        space.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dp)));
        return space;
    }

    static ImageView logo(Context c, int dp) {
        ImageView view = new ImageView(c);
        view.setImageResource(R.drawable.brand_logo);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setAdjustViewBounds(true);
        view.setContentDescription("TalnoVo Pay");
        // Height is 28% of the given width, rounded to whole dp; a width of 150 gives a 42dp
        // height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, dp), dp(c, Math.round(dp * 0.28f)));
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Returns a full-size overlay with a dark translucent background and a centered modal that
     * stacks a fixed label, a GatewayLoaderView, the caller's message and a second fixed label;
     * the caller adds it to a view tree and removes it when done.
     */
    static FrameLayout loading(Context c, String message) {
        FrameLayout overlay = new FrameLayout(c);
        overlay.setBackgroundColor(Color.argb(238, 0, 18, 34));
        LinearLayout modal = vertical(c);
        modal.setGravity(Gravity.CENTER);
        modal.setPadding(dp(c, 28), dp(c, 24), dp(c, 28), dp(c, 24));
        modal.setBackground(gradient(c, new int[] { Color.rgb(2, 42, 68), Color.rgb(3, 29, 53) }, 26));
        modal.setElevation(dp(c, 12));

        TextView eyebrow = text(c, "PROCESSAMENTO SEGURO", 9, Color.rgb(91, 220, 242));
        eyebrow.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        eyebrow.setLetterSpacing(0.14f);
        eyebrow.setGravity(Gravity.CENTER);
        modal.addView(eyebrow);

        GatewayLoaderView loader = new GatewayLoaderView(c);
        LinearLayout.LayoutParams loaderLp = new LinearLayout.LayoutParams(dp(c, 70), dp(c, 70));
        loaderLp.topMargin = dp(c, 8);
        modal.addView(loader, loaderLp);

        TextView text = text(c, message, 14, WHITE);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        // The message wraps at 270dp so long text breaks into centered lines.
        text.setMaxWidth(dp(c, 270));
        text.setLineSpacing(0, 1.08f);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textLp.topMargin = dp(c, 7);
        modal.addView(text, textLp);

        TextView trust = text(c, "TLS 1.3  •  SESSÃO PROTEGIDA", 9, Color.rgb(126, 164, 182));
        trust.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        trust.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams trustLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        trustLp.topMargin = dp(c, 10);
        modal.addView(trust, trustLp);

        // The modal is 330dp wide but shrinks to leave 20dp per side on narrow screens; at density
        // 2 on a 720px screen, min(660, 640) gives 640px.
        int width = Math.min(dp(c, 330), c.getResources().getDisplayMetrics().widthPixels - dp(c, 40));
        overlay.addView(modal, new FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER));
        return overlay;
    }

    /**
     * The stroke is applied only when strokeDp is above zero, so callers that want no border pass
     * 0 for both stroke and strokeDp and the stroke color is ignored.
     */
    static GradientDrawable outline(Context c, int fill, int stroke, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(c, radiusDp));
        if (strokeDp > 0) drawable.setStroke(dp(c, strokeDp), stroke);
        return drawable;
    }

    /**
     * With a null mask, the ripple is clipped to the rounded content layer, so the press effect
     * keeps the same corners.
     */
    static RippleDrawable ripple(Context c, int fill, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(42, 10, 145, 220)),
                outline(c, fill, 0, 0, radiusDp), null);
    }

    /**
     * Overload that also draws a border, with a slightly lower ripple alpha than the borderless
     * form.
     */
    static RippleDrawable ripple(Context c, int fill, int stroke, int strokeDp, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(38, 10, 145, 220)),
                outline(c, fill, stroke, strokeDp, radiusDp), null);
    }

    /**
     * A white ripple over a left-to-right gradient; with no mask it follows the gradient's rounded
     * shape.
     */
    static RippleDrawable gradientRipple(Context c, int[] colors, int radiusDp) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradient.setCornerRadius(dp(c, radiusDp));
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)), gradient, null);
    }

    /**
     * Unlike gradientRipple, this gradient runs from top-left to bottom-right and has no press
     * feedback.
     */
    static GradientDrawable gradient(Context c, int[] colors, int radiusDp) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        gradient.setCornerRadius(dp(c, radiusDp));
        return gradient;
    }

    /**
     * Each call returns a new drawable whose grid step is fixed from this Context's density when
     * it is built.
     */
    static Drawable gridBackground(Context c) {
        return new GridBackground(c);
    }

    /** Panel with fill and border tinted from the accent color. */
    static LinearLayout infoPanel(Context c, int accent) {
        LinearLayout panel = vertical(c);
        panel.setPadding(dp(c, 18), dp(c, 18), dp(c, 18), dp(c, 18));
        // The fill is 94% white and the border 72% white, so both are lighter tints of the accent,
        // with the border the stronger of the two.
        panel.setBackground(outline(c, mixWithWhite(accent, 0.94f), mixWithWhite(accent, 0.72f), 1, 22));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(c, 16);
        panel.setLayoutParams(lp);
        return panel;
    }

    static TextView eyebrow(Context c, String value) {
        // Null-safe: a null value becomes empty text instead of throwing.
        TextView view = text(c, value == null ? "" : value.toUpperCase(), 11, CYAN_DARK);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setLetterSpacing(0.13f);
        return view;
    }

    /**
     * Matching ignores case; null and any status not listed fall back to MUTED.
     */
    static int statusColor(String status) {
        if (status == null) return MUTED;
        switch (status.toLowerCase()) {
            case "verified": case "active": case "completed": case "paid": case "sent": case "approved":
                return GREEN;
            case "failed": case "rejected": case "blocked": case "chargedback": case "revoked":
            case "expired": case "closed": case "cancelled":
                // Statuses that end or fail a process are shown in red.
                return RED;
            case "pending": case "review": case "under_review": case "processing": case "disputed":
            case "requested": case "creating": case "closing": case "not_started":
                // In-progress or waiting statuses are shown in amber.
                return AMBER;
            // "refunded" and "disabled" have labels in statusLabel but are not listed here, so
            // they also fall back to MUTED.
            default: return MUTED;
        }
    }

    static String statusLabel(String status) {
        // Null, empty or whitespace-only input shows a dash.
        if (isBlank(status)) return "—";
        switch (status.toLowerCase()) {
            case "verified": return "Verificado";
            case "active": return "Ativo";
            case "completed": return "Concluído";
            case "closed": return "Encerrado";
            case "cancelled": return "Cancelado";
            case "chargedback": return "Chargeback";
            case "paid": return "Pago";
            case "sent": return "Enviado";
            case "approved": return "Aprovado";
            case "failed": return "Falhou";
            case "processing": return "Processando";
            case "requested": return "Solicitado";
            case "creating": return "Criando";
            case "closing": return "Encerramento pendente";
            case "not_started": return "Não iniciado";
            case "pending": return "Pendente";
            case "review": case "under_review": return "Em análise";
            case "disputed": return "Em disputa";
            case "rejected": return "Rejeitado";
            case "blocked": return "Bloqueado";
            case "expired": return "Expirado";
            case "refunded": return "Estornado";
            case "disabled": return "Desativado";
            case "revoked": return "Revogado";
            // Unknown statuses keep their original case and only swap underscores for spaces, so
            // "on_hold" shows as "on hold".
            default: return status.replace('_', ' ');
        }
    }

    /**
     * Blends each channel linearly toward 255 and drops the alpha; GREEN at 0.88 gives red
     * 5×0.12+255×0.88 ≈ 225, green ≈ 242, blue ≈ 237.
     */
    static int mixWithWhite(int color, float whiteFraction) {
        int r = Math.round(Color.red(color) * (1f - whiteFraction) + 255f * whiteFraction);
        int g = Math.round(Color.green(color) * (1f - whiteFraction) + 255f * whiteFraction);
        int b = Math.round(Color.blue(color) * (1f - whiteFraction) + 255f * whiteFraction);
        return Color.rgb(r, g, b);
    }

    static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, just like null and empty.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Paints the BG color and then thin lines every 74dp, both ways, starting at the top-left
     * corner.
     */
    private static final class GridBackground extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int step;

        GridBackground(Context c) {
            step = dp(c, 74);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(BG);
            // Setting a color also resets the paint's alpha, so the current alpha is read back
            // first to keep the value set through setAlpha.
            paint.setColor(Color.argb(paint.getAlpha(), 224, 238, 243));
            paint.setStrokeWidth(1f);
            // The bound is inclusive, so a line is also drawn on the right edge when the width is
            // an exact multiple of step.
            for (int x = 0; x <= getBounds().width(); x += step) {
                canvas.drawLine(x, 0, x, getBounds().height(), paint);
            }
            for (int y = 0; y <= getBounds().height(); y += step) {
                canvas.drawLine(0, y, getBounds().width(), y, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
