/*
 * Draws one of a fixed set of line icons on a canvas, picking the shape from a string key. Callers
 * set the key, colour and stroke width through chained setters, each of which requests a redraw.
 * onDraw fits a centred square into the view, sets up the shared Paint and Path, and hands the
 * square's left, top and side length to one drawing helper per icon. Each helper places every
 * point as a fraction of the side, so icons scale with the view; the helpers share one Path, which
 * must be reset before it is reused.
 */
package com.talnovo.pay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

final class PayIconView extends View {
    /**
     * Keys accepted by icon(). onDraw matches them with a case-sensitive string switch, so a
     * caller must pass exactly one of these values; any other string draws the home shape.
     */
    static final String HOME = "home";
    static final String WALLET = "wallet";
    static final String SEND = "send";
    static final String SWAP = "swap";
    static final String RECEIPT = "receipt";
    static final String KEY = "key";
    static final String SHIELD = "shield";
    static final String USER = "user";
    static final String MENU = "menu";
    static final String REFRESH = "refresh";
    static final String LOGOUT = "logout";
    static final String CALENDAR = "calendar";
    static final String LOGS = "logs";
    static final String WEBHOOK = "webhook";
    static final String BOOK = "book";
    static final String BELL = "bell";
    static final String CHAT = "chat";
    static final String CODE = "code";
    static final String PLUS = "plus";
    static final String COPY = "copy";
    static final String CLOSE = "close";
    static final String CHECK = "check";
    static final String ALERT = "alert";
    static final String INFO = "info";
    /**
     * One anti-aliased Paint is shared by every helper. onDraw sets its colour and width before
     * each draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch Path reused across frames and helpers. It holds no shape between draws because
     * onDraw empties it first.
     */
    private final Path path = new Path();
    /**
     * The default key, so a view with no key set still draws the home shape.
     */
    private String icon = HOME;
    private int color = Ui.NAVY;
    /**
     * Stroke width given in the unit passed to Ui.dp in onDraw, not in raw pixels.
     */
    private float strokeDp = 2.1f;

    /**
     * Both constructors run the same init, so the paint setup holds however the view is created.
     */
    PayIconView(Context context) {
        super(context);
        init();
    }

    PayIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Round caps and joins keep line ends and corners of the thin strokes smooth. The software
     * layer type makes this view draw through a software layer rather than the hardware path.
     */
    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * A null key is stored as HOME, because onDraw switches on this string and a switch on a null
     * String throws NullPointerException. Returns this so setters can be chained.
     */
    PayIconView icon(String icon) {
        this.icon = icon == null ? HOME : icon;
        invalidate();
        return this;
    }

    /**
     * Takes a packed ARGB colour int as used by Paint.setColor. It is only applied on the next
     * onDraw, which invalidate() schedules.
     */
    PayIconView color(int color) {
        this.color = color;
        invalidate();
        return this;
    }

    /**
     * The new width takes effect on the next draw, when onDraw passes it through Ui.dp.
     */
    PayIconView stroke(float strokeDp) {
        this.strokeDp = strokeDp;
        invalidate();
        return this;
    }

    /**
     * Centres the largest square that fits the view, e.g. a 100 by 60 view gives size 60, left
     * (100 - 60) / 2 = 20 and top 0. Every helper then draws inside that square.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float size = Math.min(w, h);
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        paint.setColor(color);
        paint.setStrokeWidth(Ui.dp(getContext(), strokeDp));
        // Reapplied on each draw so every shape is outlined.
        paint.setStyle(Paint.Style.STROKE);
        // Without this reset, segments from the previous frame would stay in the shared Path and
        // be drawn again together with the new icon.
        path.reset();

        switch (icon) {
            case WALLET: wallet(canvas, left, top, size); break;
            case SHIELD: shield(canvas, left, top, size); break;
            case SEND: send(canvas, left, top, size); break;
            case SWAP: swap(canvas, left, top, size); break;
            case RECEIPT: receipt(canvas, left, top, size); break;
            case KEY: key(canvas, left, top, size); break;
            case USER: user(canvas, left, top, size); break;
            case MENU: menu(canvas, left, top, size); break;
            case REFRESH: refresh(canvas, left, top, size); break;
            case LOGOUT: logout(canvas, left, top, size); break;
            case CALENDAR: calendar(canvas, left, top, size); break;
            case LOGS: logs(canvas, left, top, size); break;
            case WEBHOOK: webhook(canvas, left, top, size); break;
            case BOOK: book(canvas, left, top, size); break;
            case BELL: bell(canvas, left, top, size); break;
            case CHAT: chat(canvas, left, top, size); break;
            case CODE: code(canvas, left, top, size); break;
            case PLUS: plus(canvas, left, top, size); break;
            case COPY: copy(canvas, left, top, size); break;
            case CLOSE: close(canvas, left, top, size); break;
            case CHECK: check(canvas, left, top, size); break;
            case ALERT: alert(canvas, left, top, size); break;
            case INFO: info(canvas, left, top, size); break;
            // HOME shares its branch with default, so unknown keys fall back to the house outline.
            case HOME:
            default: home(canvas, left, top, size); break;
        }
    }

    /**
     * One closed outline: roof peak, walls and a door notch cut into the base between 38% and 62%
     * across.
     */
    private void home(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.13f), p(y,s,.47f));
        path.lineTo(p(x,s,.50f), p(y,s,.16f));
        path.lineTo(p(x,s,.87f), p(y,s,.47f));
        path.lineTo(p(x,s,.87f), p(y,s,.84f));
        path.lineTo(p(x,s,.62f), p(y,s,.84f));
        path.lineTo(p(x,s,.62f), p(y,s,.60f));
        path.lineTo(p(x,s,.38f), p(y,s,.60f));
        path.lineTo(p(x,s,.38f), p(y,s,.84f));
        path.lineTo(p(x,s,.13f), p(y,s,.84f));
        path.close();
        c.drawPath(path, paint);
    }

    /**
     * Rounded box with a header rule at 40% height, two binding posts that rise above the box top,
     * and a short entry line.
     */
    private void calendar(Canvas c, float x, float y, float s) {
        RectF box = new RectF(p(x,s,.13f), p(y,s,.22f), p(x,s,.87f), p(y,s,.84f));
        c.drawRoundRect(box, s * .08f, s * .08f, paint);
        c.drawLine(p(x,s,.13f), p(y,s,.40f), p(x,s,.87f), p(y,s,.40f), paint);
        c.drawLine(p(x,s,.31f), p(y,s,.13f), p(x,s,.31f), p(y,s,.29f), paint);
        c.drawLine(p(x,s,.69f), p(y,s,.13f), p(x,s,.69f), p(y,s,.29f), paint);
        c.drawLine(p(x,s,.28f), p(y,s,.57f), p(x,s,.48f), p(y,s,.57f), paint);
    }

    /**
     * The flap is an open path from .20 to .79 across, so it is left unclosed and its ends meet
     * the body top edge at 25% height.
     */
    private void wallet(Canvas c, float x, float y, float s) {
        RectF body = new RectF(p(x,s,.11f), p(y,s,.25f), p(x,s,.89f), p(y,s,.80f));
        c.drawRoundRect(body, s * .08f, s * .08f, paint);
        c.drawLine(p(x,s,.14f), p(y,s,.41f), p(x,s,.89f), p(y,s,.41f), paint);
        c.drawCircle(p(x,s,.73f), p(y,s,.61f), s * .035f, paint);
        path.moveTo(p(x,s,.20f), p(y,s,.25f));
        path.lineTo(p(x,s,.29f), p(y,s,.16f));
        path.lineTo(p(x,s,.70f), p(y,s,.16f));
        path.lineTo(p(x,s,.79f), p(y,s,.25f));
        c.drawPath(path, paint);
    }

    /**
     * A right-pointing arrow with two shorter speed lines above and below its shaft.
     */
    private void send(Canvas c, float x, float y, float s) {
        c.drawLine(p(x,s,.14f), p(y,s,.50f), p(x,s,.83f), p(y,s,.50f), paint);
        c.drawLine(p(x,s,.61f), p(y,s,.27f), p(x,s,.84f), p(y,s,.50f), paint);
        c.drawLine(p(x,s,.84f), p(y,s,.50f), p(x,s,.61f), p(y,s,.73f), paint);
        c.drawLine(p(x,s,.14f), p(y,s,.28f), p(x,s,.43f), p(y,s,.28f), paint);
        c.drawLine(p(x,s,.14f), p(y,s,.72f), p(x,s,.43f), p(y,s,.72f), paint);
    }

    /**
     * Two opposing arrows, the upper pointing right at 33% height and the lower pointing left at
     * 67%.
     */
    private void swap(Canvas c, float x, float y, float s) {
        c.drawLine(p(x,s,.15f), p(y,s,.33f), p(x,s,.82f), p(y,s,.33f), paint);
        c.drawLine(p(x,s,.66f), p(y,s,.17f), p(x,s,.82f), p(y,s,.33f), paint);
        c.drawLine(p(x,s,.82f), p(y,s,.33f), p(x,s,.66f), p(y,s,.49f), paint);
        c.drawLine(p(x,s,.85f), p(y,s,.67f), p(x,s,.18f), p(y,s,.67f), paint);
        c.drawLine(p(x,s,.34f), p(y,s,.51f), p(x,s,.18f), p(y,s,.67f), paint);
        c.drawLine(p(x,s,.18f), p(y,s,.67f), p(x,s,.34f), p(y,s,.83f), paint);
    }

    /**
     * The bottom edge zigzags between 87% and 80% height in steps of .09 across, from .77 back to
     * .23, before close() returns to the top-left corner.
     */
    private void receipt(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.23f), p(y,s,.13f));
        path.lineTo(p(x,s,.77f), p(y,s,.13f));
        path.lineTo(p(x,s,.77f), p(y,s,.87f));
        path.lineTo(p(x,s,.68f), p(y,s,.80f));
        path.lineTo(p(x,s,.59f), p(y,s,.87f));
        path.lineTo(p(x,s,.50f), p(y,s,.80f));
        path.lineTo(p(x,s,.41f), p(y,s,.87f));
        path.lineTo(p(x,s,.32f), p(y,s,.80f));
        path.lineTo(p(x,s,.23f), p(y,s,.87f));
        path.close();
        c.drawPath(path, paint);
        c.drawLine(p(x,s,.36f), p(y,s,.36f), p(x,s,.65f), p(y,s,.36f), paint);
        c.drawLine(p(x,s,.36f), p(y,s,.53f), p(x,s,.65f), p(y,s,.53f), paint);
    }

    /**
     * Ring of radius .17 s centred at (.31, .63) with a shaft running up-right from its rim and
     * two short teeth crossing the shaft.
     */
    private void key(Canvas c, float x, float y, float s) {
        c.drawCircle(p(x,s,.31f), p(y,s,.63f), s * .17f, paint);
        c.drawLine(p(x,s,.43f), p(y,s,.51f), p(x,s,.82f), p(y,s,.12f), paint);
        c.drawLine(p(x,s,.65f), p(y,s,.29f), p(x,s,.76f), p(y,s,.40f), paint);
        c.drawLine(p(x,s,.75f), p(y,s,.19f), p(x,s,.86f), p(y,s,.30f), paint);
    }

    /**
     * A rounded sheet with three text lines spaced .16 apart.
     */
    private void logs(Canvas c, float x, float y, float s) {
        RectF sheet = new RectF(p(x,s,.18f), p(y,s,.13f), p(x,s,.82f), p(y,s,.87f));
        c.drawRoundRect(sheet, s * .05f, s * .05f, paint);
        for (float row : new float[]{.35f,.51f,.67f}) c.drawLine(p(x,s,.32f), p(y,s,row), p(x,s,.68f), p(y,s,row), paint);
    }

    /**
     * Three circles of radius .10 s joined by lines that start and end just outside each circle
     * edge.
     */
    private void webhook(Canvas c, float x, float y, float s) {
        c.drawCircle(p(x,s,.50f), p(y,s,.20f), s * .10f, paint);
        c.drawCircle(p(x,s,.25f), p(y,s,.68f), s * .10f, paint);
        c.drawCircle(p(x,s,.75f), p(y,s,.68f), s * .10f, paint);
        c.drawLine(p(x,s,.45f), p(y,s,.29f), p(x,s,.30f), p(y,s,.59f), paint);
        c.drawLine(p(x,s,.35f), p(y,s,.68f), p(x,s,.65f), p(y,s,.68f), paint);
        c.drawLine(p(x,s,.70f), p(y,s,.59f), p(x,s,.55f), p(y,s,.29f), paint);
    }

    /**
     * Each page edge is a pair of quadratic curves meeting at the spine, top at 27% height and
     * bottom at 89%; the spine line joins those two points.
     */
    private void book(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.12f), p(y,s,.20f));
        path.quadTo(p(x,s,.34f), p(y,s,.13f), p(x,s,.50f), p(y,s,.27f));
        path.quadTo(p(x,s,.66f), p(y,s,.13f), p(x,s,.88f), p(y,s,.20f));
        path.lineTo(p(x,s,.88f), p(y,s,.82f));
        path.quadTo(p(x,s,.66f), p(y,s,.75f), p(x,s,.50f), p(y,s,.89f));
        path.quadTo(p(x,s,.34f), p(y,s,.75f), p(x,s,.12f), p(y,s,.82f));
        path.close();
        c.drawPath(path, paint);
        c.drawLine(p(x,s,.50f), p(y,s,.27f), p(x,s,.50f), p(y,s,.89f), paint);
    }

    /**
     * Outer outline is closed and drawn first; the path must be reset before the tick, or the
     * second drawPath would redraw the outline as well.
     */
    private void shield(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.50f), p(y,s,.10f));
        path.lineTo(p(x,s,.82f), p(y,s,.23f));
        path.lineTo(p(x,s,.78f), p(y,s,.61f));
        path.quadTo(p(x,s,.70f), p(y,s,.80f), p(x,s,.50f), p(y,s,.91f));
        path.quadTo(p(x,s,.30f), p(y,s,.80f), p(x,s,.22f), p(y,s,.61f));
        path.lineTo(p(x,s,.18f), p(y,s,.23f));
        path.close();
        c.drawPath(path, paint);
        path.reset();
        path.moveTo(p(x,s,.34f), p(y,s,.50f));
        path.lineTo(p(x,s,.46f), p(y,s,.62f));
        path.lineTo(p(x,s,.68f), p(y,s,.38f));
        c.drawPath(path, paint);
    }

    /**
     * Angles run clockwise from the 3 o'clock direction, so a start of 195 with a sweep of 150
     * ends at 345 degrees, tracing only the top of the oval as the shoulders.
     */
    private void user(Canvas c, float x, float y, float s) {
        c.drawCircle(p(x,s,.50f), p(y,s,.32f), s * .17f, paint);
        RectF shoulders = new RectF(p(x,s,.18f), p(y,s,.50f), p(x,s,.82f), p(y,s,.96f));
        c.drawArc(shoulders, 195f, 150f, false, paint);
    }

    /**
     * Three full-width bars at 27%, 50% and 73% height.
     */
    private void menu(Canvas c, float x, float y, float s) {
        for (float row : new float[]{.27f,.50f,.73f}) c.drawLine(p(x,s,.17f), p(y,s,row), p(x,s,.83f), p(y,s,row), paint);
    }

    /**
     * The two arcs cover -70 to 72 and 110 to 252 degrees, leaving two 38 degree gaps; each open
     * chevron path is drawn as an arrowhead at one end of an arc.
     */
    private void refresh(Canvas c, float x, float y, float s) {
        RectF arc = new RectF(p(x,s,.18f), p(y,s,.18f), p(x,s,.82f), p(y,s,.82f));
        c.drawArc(arc, -70f, 142f, false, paint);
        c.drawArc(arc, 110f, 142f, false, paint);
        path.moveTo(p(x,s,.72f), p(y,s,.12f));
        path.lineTo(p(x,s,.86f), p(y,s,.19f));
        path.lineTo(p(x,s,.77f), p(y,s,.33f));
        c.drawPath(path, paint);
        // Reset so the second arrowhead does not redraw the first.
        path.reset();
        path.moveTo(p(x,s,.28f), p(y,s,.88f));
        path.lineTo(p(x,s,.14f), p(y,s,.81f));
        path.lineTo(p(x,s,.23f), p(y,s,.67f));
        c.drawPath(path, paint);
    }

    /**
     * A door frame on the left with an arrow leaving it to the right at mid-height.
     */
    private void logout(Canvas c, float x, float y, float s) {
        RectF door = new RectF(p(x,s,.13f), p(y,s,.14f), p(x,s,.56f), p(y,s,.86f));
        c.drawRoundRect(door, s * .05f, s * .05f, paint);
        c.drawLine(p(x,s,.39f), p(y,s,.50f), p(x,s,.88f), p(y,s,.50f), paint);
        c.drawLine(p(x,s,.71f), p(y,s,.33f), p(x,s,.88f), p(y,s,.50f), paint);
        c.drawLine(p(x,s,.88f), p(y,s,.50f), p(x,s,.71f), p(y,s,.67f), paint);
    }

    /**
     * Two crossing lines through the centre, each spanning .18 to .82.
     */
    private void plus(Canvas c, float x, float y, float s) {
        c.drawLine(p(x,s,.50f), p(y,s,.18f), p(x,s,.50f), p(y,s,.82f), paint);
        c.drawLine(p(x,s,.18f), p(y,s,.50f), p(x,s,.82f), p(y,s,.50f), paint);
    }

    /**
     * Two equal rounded squares offset by .15 in both axes; the back one is drawn last, so its
     * outline crosses over the front one.
     */
    private void copy(Canvas c, float x, float y, float s) {
        RectF front = new RectF(p(x,s,.30f), p(y,s,.28f), p(x,s,.85f), p(y,s,.84f));
        c.drawRoundRect(front, s * .08f, s * .08f, paint);
        RectF back = new RectF(p(x,s,.15f), p(y,s,.13f), p(x,s,.70f), p(y,s,.69f));
        c.drawRoundRect(back, s * .08f, s * .08f, paint);
    }

    /**
     * Two diagonals between the .22 and .78 corners.
     */
    private void close(Canvas c, float x, float y, float s) {
        c.drawLine(p(x,s,.22f), p(y,s,.22f), p(x,s,.78f), p(y,s,.78f), paint);
        c.drawLine(p(x,s,.78f), p(y,s,.22f), p(x,s,.22f), p(y,s,.78f), paint);
    }

    /**
     * Open three-point path; not closed, so it stays a tick.
     */
    private void check(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.17f), p(y,s,.52f));
        path.lineTo(p(x,s,.40f), p(y,s,.74f));
        path.lineTo(p(x,s,.84f), p(y,s,.27f));
        c.drawPath(path, paint);
    }

    /**
     * Closed triangle with an exclamation stroke; the dot is a circle of radius .018 s, so its
     * look depends mostly on the stroke width.
     */
    private void alert(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.50f), p(y,s,.11f));
        path.lineTo(p(x,s,.91f), p(y,s,.84f));
        path.lineTo(p(x,s,.09f), p(y,s,.84f));
        path.close();
        c.drawPath(path, paint);
        c.drawLine(p(x,s,.50f), p(y,s,.36f), p(x,s,.50f), p(y,s,.60f), paint);
        c.drawCircle(p(x,s,.50f), p(y,s,.72f), s * .018f, paint);
    }

    /**
     * Circle of radius .39 s with a vertical stroke and a small dot above it.
     */
    private void info(Canvas c, float x, float y, float s) {
        c.drawCircle(p(x,s,.50f), p(y,s,.50f), s * .39f, paint);
        c.drawLine(p(x,s,.50f), p(y,s,.43f), p(x,s,.50f), p(y,s,.70f), paint);
        c.drawCircle(p(x,s,.50f), p(y,s,.29f), s * .018f, paint);
    }

    /**
     * The four quadratic curves form the dome and flare of the bell; the arc from 0 to 180 degrees
     * sweeps through the bottom of its box, drawing the clapper below the rim line.
     */
    private void bell(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.24f), p(y,s,.70f));
        path.quadTo(p(x,s,.31f), p(y,s,.60f), p(x,s,.31f), p(y,s,.43f));
        path.quadTo(p(x,s,.31f), p(y,s,.20f), p(x,s,.50f), p(y,s,.20f));
        path.quadTo(p(x,s,.69f), p(y,s,.20f), p(x,s,.69f), p(y,s,.43f));
        path.quadTo(p(x,s,.69f), p(y,s,.60f), p(x,s,.76f), p(y,s,.70f));
        path.close();
        c.drawPath(path, paint);
        c.drawLine(p(x,s,.20f), p(y,s,.70f), p(x,s,.80f), p(y,s,.70f), paint);
        c.drawArc(new RectF(p(x,s,.42f), p(y,s,.71f), p(x,s,.58f), p(y,s,.87f)), 0f, 180f, false, paint);
        c.drawLine(p(x,s,.50f), p(y,s,.13f), p(x,s,.50f), p(y,s,.20f), paint);
    }

    /**
     * A rounded bubble whose bottom edge detours through a tail point at (.25, .86) before close()
     * joins the last corner curve back to the start.
     */
    private void chat(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.16f), p(y,s,.22f));
        path.quadTo(p(x,s,.16f), p(y,s,.14f), p(x,s,.25f), p(y,s,.14f));
        path.lineTo(p(x,s,.75f), p(y,s,.14f));
        path.quadTo(p(x,s,.84f), p(y,s,.14f), p(x,s,.84f), p(y,s,.22f));
        path.lineTo(p(x,s,.84f), p(y,s,.62f));
        path.quadTo(p(x,s,.84f), p(y,s,.70f), p(x,s,.75f), p(y,s,.70f));
        path.lineTo(p(x,s,.43f), p(y,s,.70f));
        path.lineTo(p(x,s,.25f), p(y,s,.86f));
        path.lineTo(p(x,s,.29f), p(y,s,.70f));
        path.lineTo(p(x,s,.25f), p(y,s,.70f));
        path.quadTo(p(x,s,.16f), p(y,s,.70f), p(x,s,.16f), p(y,s,.62f));
        path.close();
        c.drawPath(path, paint);
        // Three small circles centred at 42% height form the typing dots.
        for (float dot : new float[]{.36f, .50f, .64f}) c.drawCircle(p(x,s,dot), p(y,s,.42f), s * .018f, paint);
    }

    /**
     * Two chevron paths with a slash between; the reset keeps the left chevron from being redrawn
     * with the right one.
     */
    private void code(Canvas c, float x, float y, float s) {
        path.moveTo(p(x,s,.38f), p(y,s,.25f));
        path.lineTo(p(x,s,.13f), p(y,s,.50f));
        path.lineTo(p(x,s,.38f), p(y,s,.75f));
        c.drawPath(path, paint);
        path.reset();
        path.moveTo(p(x,s,.62f), p(y,s,.25f));
        path.lineTo(p(x,s,.87f), p(y,s,.50f));
        path.lineTo(p(x,s,.62f), p(y,s,.75f));
        c.drawPath(path, paint);
        c.drawLine(p(x,s,.57f), p(y,s,.17f), p(x,s,.43f), p(y,s,.83f), paint);
    }

    /**
     * Maps a fraction of the square to a canvas coordinate, e.g. left 10, size 48, fraction .5
     * gives 10 + 48 * .5 = 34.
     */
    private float p(float left, float size, float fraction) {
        return left + size * fraction;
    }
}
