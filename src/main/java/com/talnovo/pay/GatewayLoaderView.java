/*
 * Draws an animated loading indicator made of concentric rotating arc rings, orbiting glow dots, a
 * pulsing gradient core and a white check mark. While the view is attached to a window, an
 * endlessly repeating animator sweeps the progress field from 0 to 1 every 1.9 seconds and
 * invalidates the view on each step. onDraw derives every angle, alpha and pulse size from that
 * one value. A single Paint is reused for every layer, so each section resets the shader, shadow
 * and style left behind by the one before it.
 */
package com.talnovo.pay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class GatewayLoaderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF orbit = new RectF();
    private final Path secureCheck = new Path();
    private ValueAnimator animator;
    private float progress;

    GatewayLoaderView(Context context) {
        super(context);
        setContentDescription("Canal financeiro criptografado sendo preparado");
        // A software layer lets the shadow layers set in onDraw render on circles, arcs and paths,
        // not only on text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the field lets the next attach build a fresh animator, since start() returns
        // early while one exists.
        if (animator != null) animator.cancel();
        animator = null;
        super.onDetachedFromWindow();
    }

    private void start() {
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1900);
        // With a linear interpolator, progress wraps from 1 to 0 each cycle, and the outer angle
        // goes from 360° to 0°, which is the same position.
        animator.setRepeatCount(android.view.animation.Animation.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // The listener stores the value for onDraw, and invalidate() schedules the redraw that
            // uses it.
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The shorter side sizes every ring so all of them fit. For a 200×300 view, side is 200,
        // giving radii of 81, 61 and 41 px.
        float side = Math.min(getWidth(), getHeight());
        float orbitRadius = side * 0.405f;
        float trackRadius = side * 0.305f;
        float coreRadius = side * 0.205f;
        float angle = progress * 360f;
        // pulse runs between 0 and 1 once per cycle: 0.5 at progress 0, 1 at 0.25, 0.5 at 0.5 and
        // 0 at 0.75.
        float pulse = 0.5f + 0.5f * (float) Math.sin(progress * Math.PI * 2f);

        // The shared paint still holds the shader, shadow and stroke from the previous frame's
        // check mark.
        paint.setShader(null);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        // The halo alpha breathes between 12 and 25 as pulse goes from 0 to 1.
        paint.setColor(Color.argb(12 + Math.round(pulse * 13f), 31, 210, 238));
        canvas.drawCircle(cx, cy, orbitRadius + dp(10f + pulse * 3f), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(Color.argb(64, 95, 204, 231));
        canvas.drawCircle(cx, cy, orbitRadius + dp(5f), paint);
        paint.setColor(Color.argb(45, 34, 136, 199));
        canvas.drawCircle(cx, cy, trackRadius, paint);

        paint.setStrokeWidth(dp(3.2f));
        paint.setShadowLayer(dp(7f), 0, 0, Color.argb(160, 22, 205, 238));
        orbit.set(cx - orbitRadius, cy - orbitRadius, cx + orbitRadius, cy + orbitRadius);
        // drawArc measures 0° from the three o'clock position, so subtracting 90 starts the first
        // segment at the top.
        float primaryRotation = angle - 90f;
        for (int i = 0; i < 8; i++) {
            // Alpha climbs 82, 102, … 222, so each later segment around the ring is brighter.
            int alpha = 82 + i * 20;
            paint.setColor(i % 2 == 0 ? Color.argb(Math.min(235, alpha), 36, 211, 238) : Color.argb(Math.min(225, alpha), 34, 138, 238));
            float baseAngle = primaryRotation + i * 45f;
            // Sweeps cycle through 18°, 21° and 24° because i % 3 repeats.
            float sweep = 18f + (i % 3) * 3f;
            canvas.drawArc(orbit, baseAngle, sweep, false, paint);
        }

        paint.clearShadowLayer();
        paint.setStrokeWidth(dp(2.5f));
        orbit.set(cx - trackRadius, cy - trackRadius, cx + trackRadius, cy + trackRadius);
        // The negative factor turns the middle ring opposite to the outer ring, at 285° per cycle.
        float secondaryRotation = -progress * 285f - 32f;
        for (int i = 0; i < 3; i++) {
            paint.setColor(i == 1 ? Color.rgb(39, 212, 236) : Color.rgb(34, 126, 231));
            canvas.drawArc(orbit, secondaryRotation + i * 120f, 70f, false, paint);
        }

        paint.setStrokeWidth(dp(2f));
        paint.setColor(Color.argb(Math.round(125f + pulse * 95f), 145, 234, 247));
        orbit.set(cx - coreRadius, cy - coreRadius, cx + coreRadius, cy + coreRadius);
        canvas.drawArc(orbit, 28f + progress * 205f, 116f, false, paint);
        paint.setColor(Color.argb(130, 25, 127, 230));
        canvas.drawArc(orbit, 210f + progress * 205f, 72f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        // Four dots sit 90° apart on the outer ring and share its rotation; dot 0 is white and
        // larger, so it leads.
        for (int i = 0; i < 4; i++) {
            double radians = Math.toRadians(primaryRotation + i * 90f);
            float x = cx + (float) Math.cos(radians) * (orbitRadius + dp(5f));
            float y = cy + (float) Math.sin(radians) * (orbitRadius + dp(5f));
            paint.setShadowLayer(dp(5f), 0, 0, Ui.CYAN);
            paint.setColor(i == 0 ? Color.WHITE : Color.rgb(49, 213, 238));
            canvas.drawCircle(x, y, dp(i == 0 ? 2.8f : 1.8f), paint);
        }

        paint.clearShadowLayer();
        // The gradient centre is offset up and to the left of the core to suggest a highlight, and
        // it fills a 15 dp radius.
        paint.setShader(new RadialGradient(cx - dp(3f), cy - dp(4f), dp(15f), new int[]{
                Color.rgb(88, 232, 247), Color.rgb(22, 151, 233), Color.rgb(7, 77, 158)
        }, null, Shader.TileMode.CLAMP));
        paint.setShadowLayer(dp(9f), 0, 0, Color.argb(170, 23, 194, 235));
        canvas.drawCircle(cx, cy, dp(11f + pulse * 1.2f), paint);
        paint.setShader(null);
        paint.clearShadowLayer();

        // check mark drawn on top of the core
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(dp(2.2f));
        paint.setColor(Color.WHITE);
        // The path is rebuilt each frame because its points depend on the current centre.
        secureCheck.reset();
        secureCheck.moveTo(cx - dp(4.4f), cy);
        secureCheck.lineTo(cx - dp(1.1f), cy + dp(3.1f));
        secureCheck.lineTo(cx + dp(5.1f), cy - dp(3.9f));
        canvas.drawPath(secureCheck, paint);
    }

    private float dp(float value) {
        return Ui.dp(getContext(), value);
    }
}
