/*
 * Draws a whole multi-page dashboard onto one custom View with no child widgets. onDraw paints a
 * background, then renders one of five pages, picked by the page field, inside a clipped and
 * scrolled region, then a fixed bottom navigation bar and an optional toast. Every drawing pass
 * clears and rebuilds hitTargets and maxScroll, so onTouchEvent resolves taps against rectangles
 * recorded by the most recent onDraw. Taps are dispatched by each target's kind number to changes
 * in the shared state, preference writes and calls on the host cast to MainActivity. All helpers
 * share one Paint and one Path, so settings left on them carry into the next draw call unless
 * reset.
 */
package app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import ir.fendetra.mobile.MainActivity;
import ir.fendetra.mobile.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Every size below is a value in dp multiplied by density, so layout scales with screen density.
 * Drawing and hit testing share the same computed coordinates.
 */
public final class DashboardView extends View {
    /**
     * Palette shared by the page renderers, as opaque ARGB colours.
     */
    private static final int CARD_BG = 0xFF100919;
    private static final int STROKE = 0xFF332044;
    private static final int TEXT = 0xFFF7F3FF;
    private static final int MUTED = 0xFF9B8BAE;
    private static final int ACCENT = 0xFF6D28D9;
    private static final int ACCENT2 = 0xFF9A4DFF;

    /**
     * Read on every draw and changed directly by tap handlers. A change becomes visible only after
     * the next invalidate.
     */
    public final AppState state;
    /**
     * Tap handlers cast this to MainActivity, so any other Callback implementation fails with a
     * ClassCastException on the first such tap.
     */
    public final Callback host;
    /**
     * Single anti-aliased Paint reused by every helper. Code that sets a shader sets it back to
     * null right after drawing, because drawCard and drawButton's flat branch do not clear it
     * themselves.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused scratch path for icon clipping, sparklines and navigation icons. Each user calls
     * reset before adding segments.
     */
    public final Path path = new Path();
    /**
     * Keyed by package name. A null value is stored when every icon source fails, and the
     * containsKey check then stops the lookup from being retried on each frame.
     */
    public final HashMap<String, Drawable> iconCache = new HashMap<>();
    public final Typeface regularFont;
    public final Typeface boldFont;
    public final Bitmap logoBitmap;
    public final Bitmap monogramBitmap;
    /**
     * Rebuilt during each onDraw in drawing order. onTouchEvent scans it from the end, so targets
     * drawn later, such as the bottom bar, win over earlier ones.
     */
    public final ArrayList<HitArea> hitTargets = new ArrayList<>();
    /**
     * Values 0 to 3 select Home, Apps, Servers and Stats. Any other value renders the Account
     * page, and the bottom bar sets 0 to 4.
     */
    public int page = 0;
    public final float density;
    /**
     * Window insets that keep content clear of the system bars. The top edge used is the larger of
     * topInset and 22 dp.
     */
    public float topInset;
    public float bottomInset;
    /**
     * Vertical content scroll, kept between 0 and maxScroll by the drag handling.
     */
    public float scrollOffset;
    /**
     * Recomputed by whichever page was last rendered. Between a page switch and the next draw it
     * still holds the previous page's limit.
     */
    public float maxScroll;
    /**
     * Y position where the current gesture began. It decides both the drag threshold and whether
     * the gesture started over the bottom bar.
     */
    public float touchDownY;
    public float lastTouchY;
    /**
     * Set once a move passes 5 dp from the down point. A drag never counts as a tap on release.
     */
    public boolean dragging;
    public String toastText = "";
    public boolean toastWarn;
    /**
     * Expiry time on the uptime clock. onDraw hides the toast once this time has passed.
     */
    public long toastUntil;
    public String signInHint = "";
    public String signInCode = "";

    public DashboardView(Context context, AppState state, Callback host) {
        super(context);
        this.state = state;
        this.host = host;
        // Scale factor that converts dp to pixels for every layout constant in this class.
        this.density = getResources().getDisplayMetrics().density;
        Typeface regular;
        Typeface bold;
        // Any failure loading the bundled font assets, including a missing file, falls back to the
        // system sans-serif regular and bold faces.
        try {
            regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/dana_regular.ttf");
            bold = Typeface.createFromAsset(getContext().getAssets(), "fonts/dana_bold.ttf");
        } catch (Throwable ignored) {
            regular = Typeface.create("sans-serif", Typeface.NORMAL);
            bold = Typeface.create("sans-serif", Typeface.BOLD);
        }
        this.regularFont = regular;
        this.boldFont = bold;
        // decodeResource can yield null, so every place that draws these bitmaps checks for null
        // first.
        this.logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nexus_logo);
        this.monogramBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nexus_monogram);
        // Lets the view take focus even though it has no child widgets.
        setFocusable(true);
        setContentDescription("Orbit Relay mobile game optimizer");
        // The listener receives window inset changes for this view.
        setOnApplyWindowInsetsListener(new InsetsListener(this));
    }

    /**
     * Resets scroll to the top because each page has a different height. maxScroll stays at the
     * old page's value until the invalidated draw runs.
     */
    public void setPage(int page) { this.page = page; scrollOffset = 0; invalidate(); }

    public final void setAuthText(String hint, String code) {
        signInHint = hint;
        signInCode = code;
        invalidate();
    }

    /**
     * Replaces any toast already showing. The invalidate starts the drawing pass that keeps
     * rescheduling itself until the 3.5 s expiry.
     */
    public final void showToast(String text, boolean warn) {
        toastText = text;
        toastWarn = warn;
        toastUntil = SystemClock.uptimeMillis() + 3500L;
        invalidate();
    }

    /**
     * Order matters: background, then scrolled page content, then fixed overlays. Hit targets are
     * added in that same order, so overlays take tap priority.
     */
    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared first so the page renderer and drawBottomNav each rebuild their targets and
        // scroll limit for the current frame.
        hitTargets.clear();
        maxScroll = 0f;
        float w = getWidth();
        float h = getHeight();
        float top = Math.max(topInset, 22f * density);
        // The bottom bar is 78 dp tall plus the bottom inset. Page content is clipped above it.
        float bottomNav = 78f * density + bottomInset;

        canvas.drawColor(0xFF06030B);
        // Slowly oscillates between 0 and 1. Dividing uptime by 2400 ms gives a full sine cycle
        // roughly every 15 s, which shifts the lower glow by up to 3% of the width.
        float pulse = 0.5f + 0.5f * (float) Math.sin(SystemClock.uptimeMillis() / 2400.0);
        Shader b = new RadialGradient(w * 0.82f, h * 0.18f, w * 0.72f, new int[]{0x553D1474, 0x191C0A32, 0x00000000}, null, Shader.TileMode.CLAMP);
        paint.setShader(b); canvas.drawRect(0, 0, w, h, paint);
        Shader base1 = new RadialGradient(w * (0.15f + pulse * 0.03f), h * 0.72f, w * 0.62f, new int[]{0x313E176B, 0x08000000, 0x00000000}, null, Shader.TileMode.CLAMP);
        paint.setShader(base1); canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        // Clip, then translate by the scroll. Page content is drawn and its hit targets recorded
        // in unscrolled content coordinates, which is why taps add scrollOffset back.
        canvas.save();
        canvas.clipRect(0, top, w, h - bottomNav);
        canvas.translate(0, -scrollOffset);
        // Index 4 and any out-of-range page fall through to the Account page.
        if (page == 0) renderHome(canvas, w, top);
        else if (page == 1) renderApps(canvas, w, top);
        else if (page == 2) renderServers(canvas, w, top);
        else if (page == 3) renderStats(canvas, w, top);
        else renderAccount(canvas, w, top);
        // Restoring here means the bottom bar and toast ignore both the scroll and the clip.
        canvas.restore();

        // Adds the five navigation targets last, so they are checked first on touch.
        drawBottomNav(canvas, w, h, bottomNav);
        // The toast sits just above the bottom bar. Once expired, its text is emptied, which also
        // stops the redraw loop below.
        if (SystemClock.uptimeMillis() < toastUntil) drawToast(canvas, w, h - bottomNav);
        else toastText = "";
        // Keeps the view redrawing without external invalidation: every 32 ms (about 30 frames a
        // second) while connecting is set, so the ring spins smoothly, and every 900 ms while
        // connected is set or a toast is showing. Once neither holds and the toast has expired,
        // redrawing stops until something calls invalidate.
        if (state.connecting || state.connected || !toastText.isEmpty()) postInvalidateDelayed(state.connecting ? 32 : 900);
    }

    /**
     * Home page: a status card, a central ring with the focused game or app and the main Boost
     * button, four metric tiles, then a grid of companion app tiles that can each be toggled.
     */
    private void renderHome(Canvas c, float w, float top) {
        drawHeader(c, w, top, localize("MOBILE GAME ROUTING", "\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc \u0628\u0627\u0632\u06cc \u0645\u0648\u0628\u0627\u06cc\u0644"), localize("Home", "\u062e\u0627\u0646\u0647"));
        float x = 20 * density, y = top + 128 * density, cw = w - 40 * density;
        drawCard(c, x, y, cw, 116 * density, 25 * density, 0xE8140B20, STROKE, 1f * density);
        boolean running = state.connected;
        // Connected takes precedence over connecting when both flags are set.
        String status = running ? "PROTECTED ROUTE" : (state.connecting ? "BUILDING ROUTE" : "READY TO BOOST");
        drawText(c, status, x + x, y + 26 * density, 10 * density, running ? 0xFF51E5A8 : 0xFF8B5CF6, boldFont, Paint.Align.LEFT);
        // Can be null, which shows a localized no-route label in place of the route code.
        Route current = state.selectServer();
        String routeName = current == null ? localize("No route", "\u0628\u062f\u0648\u0646 \u0645\u0633\u06cc\u0631") : current.code;
        float rowY = y + 50 * density;
        drawLabelValue(c, x + x, rowY, "SERVER", routeName);
        drawLabelValue(c, x + cw * 0.40f, rowY, "LATENCY", formatLatency(state.latency));
        drawLabelValue(c, x + cw * 0.72f, rowY, "QUALITY", quality());

        // The map card height is capped at 330 dp or 38% of the view height, whichever is smaller.
        float mapY = y + 132 * density, mapH = Math.min(330 * density, getHeight() * 0.38f);
        drawCard(c, x, mapY, cw, mapH, 28 * density, 0xEE100719, 0xFF42245B, 1f * density);
        Shader g = new RadialGradient(w * 0.5f, mapY + mapH * 0.45f, mapH * 0.62f, new int[]{0x663B1768, 0x221E0B32, 0x00000000}, null, Shader.TileMode.CLAMP);
        paint.setShader(g); c.drawRoundRect(new RectF(x, mapY, x + cw, mapY + mapH), 28 * density, 28 * density, paint);
        paint.setShader(null);

        CatalogEntry focusedEntry = focusedOrSelected();
        // The ring centre sits at 38% of the map card height, leaving room below it for the name,
        // the selection line and the button.
        float ringRadius = 78 * density, cx = w * 0.5f, cy = mapY + mapH * 0.38f;
        boolean active = state.connected || state.connecting;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(7 * density); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF362345); c.drawCircle(cx, cy, ringRadius, paint);
        Shader ring = new LinearGradient(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius, ACCENT, 0xFFC084FC, Shader.TileMode.CLAMP);
        // While active, the arc spins one degree every 12 ms, a full turn every 4.32 s; at uptime
        // 6000 ms it starts at 500 % 360 = 140 degrees. Idle, it sits fixed at -220 degrees with a
        // shorter 205 degree sweep.
        paint.setShader(ring); float arc = active ? 255f : 205f; float rotation = active ? (SystemClock.uptimeMillis() / 12L) % 360 : -220f;
        c.drawArc(new RectF(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius), rotation, arc, false, paint);
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        // focusedOrSelected never returns null, so the icon and the name below always have an
        // entry.
        drawAppIcon(c, focusedEntry, cx - 29 * density, cy - 47 * density, 58 * density);
        drawText(c, focusedEntry.name, cx, cy + 38 * density, 22 * density, TEXT, boldFont, Paint.Align.CENTER);
        // In apps mode this counts selected apps and adds a plural s unless the count is exactly
        // 1. Otherwise the text depends on whether a game is set.
        String selection = "apps".equals(state.targetMode) ? (state.apps.size() + " app" + (state.apps.size() == 1 ? "" : "s") + " selected \u2022 optional game is included") : (state.game.isEmpty() ? "Select a game or companion app to start" : "Selected game \u2022 companion apps are included");
        drawText(c, selection, cx, cy + 63 * density, 11 * density, MUTED, regularFont, Paint.Align.CENTER);

        float bx = x + 30 * density, by = mapY + mapH - 74 * density, bw = cw - 60 * density, bh = 52 * density;
        String primary = state.connected ? "DISCONNECT" : (state.connecting ? "CONNECTING\u2026" : "BOOST");
        String primaryFa = state.connected ? "\u0642\u0637\u0639 \u0627\u062a\u0635\u0627\u0644" : (state.connecting ? "\u062f\u0631 \u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644\u2026" : "\u0627\u062a\u0635\u0627\u0644");
        drawButton(c, bx, by, bw, bh, localize(primary, primaryFa), true);
        // Kind 1 is the Boost or disconnect action. It has no index or label.
        hitTargets.add(new HitArea(new RectF(bx, by, bx + bw, by + bh), 1, 0, null));

        // Two-column tile grid: each tile is half of the card width minus a 10 dp gap, and the
        // second row sits 102 dp lower.
        float gap = 10 * density, tw = (cw - gap) / 2f, th = 92 * density, my = mapY + mapH + 16 * density;
        float secondRowY = my + 102 * density;
        drawMetricTile(c, x, my, tw, th, "ROUTE LATENCY", formatLatency(state.latency), 0xFF55E6AF, state.getSamples(0));
        drawMetricTile(c, x + tw + gap, my, tw, th, "JITTER", formatLatency(state.jitter), 0xFFC4A7FF, state.getSamples(1));
        drawMetricTile(c, x, secondRowY, tw, th, "PACKET LOSS", state.packetLoss < 0 ? "\u2014" : (state.packetLoss + "%"), 0xFFFFB05C, state.getSamples(2));
        drawMetricTile(c, x + tw + gap, secondRowY, tw, th, "LIVE TRAFFIC", formatBytes(state.rxTotal + state.txTotal), 0xFF65BFFF, state.getSamples(3));

        float ay = secondRowY + 118 * density;
        drawText(c, "QUICK COMPANIONS", x, ay, 11 * density, MUTED, boldFont, Paint.Align.LEFT);
        float cardY = ay + 16 * density;
        // Screens narrower than 390 dp get three columns. For example, a 360 dp wide phone gives 3
        // columns and a 411 dp one gives 4.
        int columns = w / density < 390f ? 3 : 4;
        float tileGap = 8 * density, tileW = (cw - tileGap * (columns - 1)) / columns, tileH = 74 * density, rowStep = 84 * density;
        for (int i = 0; i < AppCatalog.apps.size(); i++) {
            CatalogEntry app = AppCatalog.apps.get(i);
            // Row-major placement: with 3 columns, entry 5 lands in column 5 % 3 = 2 and row 5 / 3
            // = 1.
            float tx = x + (tileW + tileGap) * (i % columns), ty = cardY + rowStep * (i / columns);
            boolean selected = state.apps.contains(app.packageName);
            drawCard(c, tx, ty, tileW, tileH, 18 * density, selected ? 0xFF241137 : CARD_BG, selected ? 0xFF8B5CF6 : STROKE, selected ? 1.5f * density : 1f * density);
            drawAppIcon(c, app, tx + tileW / 2 - 20 * density, ty + 7 * density, 40 * density);
            drawText(c, app.name, tx + tileW / 2, ty + tileH - 8 * density, 8 * density, selected ? TEXT : MUTED, boldFont, Paint.Align.CENTER);
            // Kind 3 toggles the companion app whose package name is carried as the label.
            hitTargets.add(new HitArea(new RectF(tx, ty, tx + tileW, ty + tileH), 3, i, app.packageName));
        }
        // Ceiling division, so a partial last row counts: 7 apps in 3 columns gives (7 + 2) / 3 =
        // 3 rows.
        int rows = (AppCatalog.apps.size() + columns - 1) / columns;
        // Bottom of the grid minus the visible height (view height less 92 dp), floored at 0 so
        // short content never scrolls.
        maxScroll = Math.max(0f, cardY + 24 * density + rows * rowStep - (getHeight() - 92 * density));
    }

    /**
     * Apps page: an optional single-game grid followed by a multi-select companion grid. Both
     * grids share the same column count and tile size.
     */
    private void renderApps(Canvas c, float w, float top) {
        drawHeader(c, w, top, "ONE GAME \u2022 MULTIPLE APPS", "Games & Apps");
        float x = 20 * density, y = top + 130 * density, cw = w - 40 * density;
        drawText(c, "Choose up to one mobile game (optional)", x, y, 18 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawText(c, "Tap the selected game again to clear it.", x, y + 38 * density, 11 * density, MUTED, regularFont, Paint.Align.LEFT);
        // Four columns above 500 dp of width, otherwise three. Tile width splits the card width
        // after subtracting the gaps between columns.
        int columns = w > 500 * density ? 4 : 3; float gap = 10 * density, tw = (cw - gap * (columns - 1)) / columns, th = 100 * density, gy = y + 70 * density;
        for (int i = 0; i < AppCatalog.games.size(); i++) {
            CatalogEntry app = AppCatalog.games.get(i);
            float ax = x + (tw + gap) * (i % columns), ay = gy + (th + 12 * density) * (i / columns);
            // Only one game can match, because state.game holds a single package name.
            boolean selected = state.game.equals(app.packageName);
            drawAppTile(c, app, ax, ay, tw, th, selected, false);
            // Kind 2 targets carry the game package. The handler clears the choice when the tapped
            // game is already selected.
            hitTargets.add(new HitArea(new RectF(ax, ay, ax + tw, ay + th), 2, i, app.packageName));
        }
        int gameRows = (AppCatalog.games.size() + columns - 1) / columns;
        // The companion section starts below the last game row, with each row 100 dp of tile plus
        // 12 dp of spacing.
        float appsLabel = gy + gameRows * (th + 12 * density) + 24 * density;
        drawText(c, "Companion apps", x, appsLabel, 18 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawText(c, "Select one or more apps. Only those apps will be boosted.", x, appsLabel + 41 * density, 11 * density, MUTED, regularFont, Paint.Align.LEFT);
        float appGridY = appsLabel + 74 * density;
        for (int i = 0; i < AppCatalog.apps.size(); i++) {
            CatalogEntry app = AppCatalog.apps.get(i);
            float ax = x + (tw + gap) * (i % columns), ay = appGridY + (th + 12 * density) * (i / columns);
            boolean selected = state.apps.contains(app.packageName);
            // Passing true marks the tile as a companion, which changes the selected badge from OK
            // to a plus sign.
            drawAppTile(c, app, ax, ay, tw, th, selected, true);
            hitTargets.add(new HitArea(new RectF(ax, ay, ax + tw, ay + th), 3, i, app.packageName));
        }
        int appRows = (AppCatalog.apps.size() + columns - 1) / columns;
        // Allows scrolling until the last companion row plus 30 dp clears the area above the
        // bottom bar.
        maxScroll = Math.max(0f, appGridY + appRows * (th + 12 * density) + 30 * density - (getHeight() - 90 * density));
    }

    /**
     * Account page: a sign-in card or a signed-in profile card, then language and privacy cards
     * whose position follows whichever card was drawn.
     */
    public final void renderAccount(Canvas c, float w, float top) {
        drawHeader(c, w, top, localize("ACCOUNT & DEVICE ACCESS", "\u062d\u0633\u0627\u0628 \u0648 \u062f\u0633\u062a\u0631\u0633\u06cc \u062f\u0633\u062a\u06af\u0627\u0647"), localize("Account", "\u062d\u0633\u0627\u0628"));
        float x = 20 * density, y = top + 130 * density, cw = w - 40 * density;
        float nextY;
        // Signed-out branch: the button starts the sign-in flow, and the hint and code come from
        // setAuthText.
        if (!state.isLoggedIn()) {
            drawCard(c, x, y, cw, 300 * density, 28 * density,
                    0xE8140B20, STROKE, 1f * density);
            Shader glow = new RadialGradient(w * 0.5f, y + 80 * density, 115 * density, new int[]{0x664C1D7C, 0x00000000}, null, Shader.TileMode.CLAMP);
            paint.setShader(glow); c.drawCircle(w * 0.5f, y + 80 * density, 115 * density, paint); paint.setShader(null);
            if (logoBitmap != null) c.drawBitmap(logoBitmap, null, new RectF(w * 0.5f - 38 * density, y + 36 * density, w * 0.5f + 38 * density, y + 112 * density), paint);
            drawText(c, localize("Sign in to Orbit Relay", "\u0648\u0631\u0648\u062f \u0628\u0647 \u0627\u0648\u0631\u0628\u06cc\u062a \u0631\u06cc\u0644\u06cc"), w * 0.5f, y + 146 * density, 23 * density, TEXT, boldFont, Paint.Align.CENTER);
            drawText(c, signInHint.isEmpty() ? "Approve this phone securely through your website account." : signInHint, w * 0.5f, y + 178 * density, 11 * density, MUTED, regularFont, Paint.Align.CENTER);
            // The code pill appears only after a non-empty code has been supplied through
            // setAuthText.
            if (!signInCode.isEmpty()) drawPill(c, w * 0.5f - 75 * density, y + 195 * density, 150 * density, 42 * density, signInCode, 0xFF231235);
            drawButton(c, x + 24 * density, y + 242 * density, cw - 48 * density, 48 * density, localize("CONTINUE ON WEBSITE", "\u0627\u062f\u0627\u0645\u0647 \u0648\u0631\u0648\u062f \u062f\u0631 \u0648\u0628\u200c\u0633\u0627\u06cc\u062a"), true);
            // Kind 6 starts sign-in. MainActivity's signingIn flag stops repeated taps from
            // starting a second attempt.
            hitTargets.add(new HitArea(new RectF(x + 24 * density, y + 236 * density, x + cw - 24 * density, y + 298 * density), 6, 0, null));
            // Both branches set nextY, so the cards that follow stack directly under whichever
            // card was drawn.
            nextY = y + 320 * density;
        } else {
            drawCard(c, x, y, cw, 190 * density, 28 * density,
                    0xE8140B20, STROKE, 1f * density);
            if (logoBitmap != null) c.drawBitmap(logoBitmap, null, new RectF(x + 22 * density, y + 24 * density, x + 86 * density, y + 88 * density), paint);
            drawText(c, "Orbit member", x + 102 * density, y + 48 * density, 20 * density, TEXT, boldFont, Paint.Align.LEFT);
            drawText(c, state.phone, x + 102 * density, y + 72 * density, 12 * density, MUTED, regularFont, Paint.Align.LEFT);
            drawLine(c, x + x, y + 108 * density, x + cw - x, y + 108 * density, STROKE, 1f * density);
            drawLabelValue(c, x + 22 * density, y + 126 * density, "PLAN", state.plan.isEmpty() ? "Free" : state.plan);
            // Shows how many routes are currently held in state.servers.
            drawLabelValue(c, x + cw * 0.55f, y + 126 * density, "ROUTES", String.valueOf(state.servers.size()));
            drawButton(c, x, y + 210 * density, cw, 50 * density, localize("SIGN OUT", "\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628"), false);
            // Kind 7 signs out: it stops the tunnel, logs out locally and hands the old token to a
            // background task.
            hitTargets.add(new HitArea(new RectF(x, y + 210 * density, x + cw, y + 260 * density), 7, 0, null));
            nextY = y + 278 * density;
        }
        drawCard(c, x, nextY, cw, 88 * density, 22 * density, CARD_BG, STROKE, 1f * density);
        drawText(c, "Language", x + 18 * density, nextY + 30 * density, 16 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawText(c, "English is the default interface language", x + 18 * density, nextY + 57 * density, 10 * density, MUTED, regularFont, Paint.Align.LEFT);
        // The pill shows the language currently in use, not the one a tap will switch to.
        drawPill(c, x + cw - 92 * density, nextY + 25 * density, 72 * density, 36 * density, state.persianUi ? "FA" : "EN", ACCENT);
        // The target is wider and taller than the pill it covers, so taps near the pill still
        // switch the language.
        hitTargets.add(new HitArea(new RectF(x + cw - 105 * density, nextY + 12 * density, x + cw, nextY + 76 * density), 8, 0, null));
        nextY += 104 * density;
        drawCard(c, x, nextY, cw, 95 * density, 22 * density, CARD_BG, STROKE, 1f * density);
        drawText(c, "Privacy by design", x + 18 * density, nextY + 31 * density, 15 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawText(c, "Only your selected game and companion apps enter the tunnel.", x + 18 * density, nextY + 57 * density, 10 * density, MUTED, regularFont, Paint.Align.LEFT);
        drawText(c, "No browsing history is collected by this app.", x + 18 * density, nextY + 76 * density, 10 * density, MUTED, regularFont, Paint.Align.LEFT);
        // Scroll limit reaches 116 dp past the top of the privacy card.
        maxScroll = Math.max(0f, nextY + 116 * density - (getHeight() - 90 * density));
    }

    /**
     * Servers page: a refresh card, an auto-route row, one row per synced route, and an
     * empty-state card when there are no routes.
     */
    private void renderServers(Canvas c, float w, float top) {
        drawHeader(c, w, top, localize("LIVE ADMIN CATALOG", "\u0641\u0647\u0631\u0633\u062a \u0632\u0646\u062f\u0647 \u0645\u062f\u06cc\u0631\u06cc\u062a"), localize("Network", "\u0645\u0633\u06cc\u0631\u0647\u0627"));
        float x = 20 * density, y = top + 130 * density, cw = w - 40 * density;
        drawCard(c, x, y, cw, 84 * density, 22 * density, 0xE8140B20, STROKE, 1f * density);
        drawText(c, localize("Server catalog", "\u0641\u0647\u0631\u0633\u062a \u0633\u0631\u0648\u0631\u0647\u0627"), x + 18 * density, y + 27 * density, 16 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawText(c, "Revision " + state.serverRevision + " \u2022 synced automatically", x + 18 * density, y + 51 * density, 11 * density, MUTED, regularFont, Paint.Align.LEFT);
        // Kind 5 starts an account sync, which covers the route catalog.
        drawPill(c, w - x - 96 * density, y + 20 * density, 78 * density, 36 * density, "REFRESH", ACCENT);
        hitTargets.add(new HitArea(new RectF(w - x - 100 * density, y + 15 * density, w - x, y + 64 * density), 5, 0, null));
        float ry = y + 102 * density;
        // Calling equals on serverChoice requires it to be non-null whenever this page is drawn.
        boolean autoSelected = state.serverChoice.equals("auto");
        drawCard(c, x, ry, cw, 72 * density, 20 * density, autoSelected ? 0xFF211032 : CARD_BG, autoSelected ? 0xFF8B5CF6 : STROKE, 1f * density);
        paint.setColor(0xFF56E6A5); c.drawCircle(x + 24 * density, ry + 23 * density, 5 * density, paint);
        drawText(c, localize("Auto route", "\u0645\u0633\u06cc\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631"), x + 40 * density, ry + 29 * density, 16 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawText(c, "Best available route from the admin catalog", x + 40 * density, ry + 51 * density, 10 * density, MUTED, regularFont, Paint.Align.LEFT);
        // Kind 4 stores the label as the route preference. The auto row passes the literal "auto".
        hitTargets.add(new HitArea(new RectF(x, ry, x + cw, ry + 72 * density), 4, 0, "auto"));
        ry += 84 * density;
        int row = 0;
        for (Route route : state.servers) {
            boolean selected = state.serverChoice.equals(route.id);
            boolean usable = route.isUsable();
            drawCard(c, x, ry, cw, 92 * density, 22 * density, selected ? 0xFF211032 : CARD_BG, selected ? 0xFF8B5CF6 : STROKE, 1f * density);
            paint.setColor(usable ? 0xFF56E6A5 : 0xFFFF5C73); c.drawCircle(x + 24 * density, ry + 26 * density, 5 * density, paint);
            drawText(c, route.name, x + 42 * density, ry + 31 * density, 16 * density, usable ? TEXT : MUTED, boldFont, Paint.Align.LEFT);
            drawText(c, route.code + "  \u2022  " + route.region + "  \u2022  " + route.mode.toUpperCase(Locale.US), x + 42 * density, ry + 56 * density, 10 * density, MUTED, regularFont, Paint.Align.LEFT);
            // The pill reads ACTIVE for the chosen route even when that route is not usable.
            drawPill(c, w - x - 84 * density, ry + 25 * density, 66 * density, 34 * density, selected ? "ACTIVE" : (usable ? "SELECT" : "OFFLINE"), selected ? ACCENT : 0xFF21142B);
            // Only usable routes get a target, so offline rows cannot be chosen by tapping. The
            // index counts every row, including offline ones.
            if (usable) hitTargets.add(new HitArea(new RectF(x, ry, x + cw, ry + 92 * density), 4, row, route.id));
            ry += 104 * density;
            row++;
        }
        // Drawn in place of route rows. The auto row above is still shown and can still be tapped.
        if (state.servers.isEmpty()) {
            drawCard(c, x, ry, cw, 150 * density, 22 * density, CARD_BG, STROKE, 1f * density);
            drawText(c, "No synced routes", w * 0.5f, ry + 64 * density, 18 * density, TEXT, boldFont, Paint.Align.CENTER);
            drawText(c, "Sign in and refresh the catalog.", w * 0.5f, ry + 92 * density, 11 * density, MUTED, regularFont, Paint.Align.CENTER);
            ry += 166 * density;
        }
        // ry already points just below the last card drawn, so it serves directly as the content
        // height.
        maxScroll = Math.max(0f, ry - (getHeight() - 90 * density));
    }

    /**
     * Stats page: two full-width graph cards for latency and jitter, two metric tiles, then an
     * explanatory card. It records no hit targets.
     */
    private void renderStats(Canvas c, float w, float top) {
        drawHeader(c, w, top, localize("MEASURED FROM THE LIVE TUNNEL", "\u0627\u0646\u062f\u0627\u0632\u0647\u200c\u06af\u06cc\u0631\u06cc \u0627\u0632 \u0627\u062a\u0635\u0627\u0644 \u0632\u0646\u062f\u0647"), localize("Statistics", "\u0622\u0645\u0627\u0631"));
        float x = 20 * density, y = top + 130 * density, cw = w - 40 * density;
        float ly = y;
        drawText(c, state.connected ? "Live session" : "No active session", x, ly, 21 * density, TEXT, boldFont, Paint.Align.LEFT);
        ly += 38 * density;
        // Sample arrays 0 to 3 hold latency, jitter, packet loss and traffic, the same order the
        // Home tiles use.
        drawStatCard(c, x, ly, cw, 176 * density, "Route latency", state.latency, state.getSamples(0), 0xFF54E8B3); ly += 190 * density;
        drawStatCard(c, x, ly, cw, 176 * density, "Jitter", state.jitter, state.getSamples(1), 0xFFC4A7FF); ly += 190 * density;
        float metricGap = 10 * density, metricW = (cw - metricGap) / 2f, metricH = 110 * density;
        drawMetricTile(c, x, ly, metricW, metricH, "PACKET LOSS", state.packetLoss < 0 ? "\u2014" : (state.packetLoss + "%"), 0xFFFFA95C, state.getSamples(2));
        drawMetricTile(c, x + metricW + metricGap, ly, metricW, metricH, "TRANSFERRED", formatBytes(state.rxTotal + state.txTotal), 0xFF62B5FF, state.getSamples(3));
        ly += 126 * density;
        drawCard(c, x, ly, cw, 100 * density, 22 * density, CARD_BG, STROKE, 1f * density);
        drawText(c, "Real measurements", x + 18 * density, ly + 30 * density, 15 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawText(c, "Latency uses an end-to-end SOCKS handshake through the active route.", x + 18 * density, ly + 57 * density, 10 * density, MUTED, regularFont, Paint.Align.LEFT);
        drawText(c, "Jitter and loss are calculated from consecutive live samples.", x + 18 * density, ly + 78 * density, 10 * density, MUTED, regularFont, Paint.Align.LEFT);
        maxScroll = Math.max(0f, ly + 120 * density - (getHeight() - 90 * density));
    }

    /**
     * Card with a label, the value formatted as latency, three horizontal grid lines and a
     * sparkline filling the space between them.
     */
    public final void drawStatCard(Canvas c, float x, float y, float w, float height, String label, long value, long[] samples, int color) {
        drawCard(c, x, y, w, height, 22 * density, CARD_BG, STROKE, 1f * density);
        drawText(c, label, x + 18 * density, y + 30 * density, 13 * density, MUTED, boldFont, Paint.Align.LEFT);
        drawText(c, formatLatency(value), x + w - 18 * density, y + 31 * density, 19 * density, TEXT, boldFont, Paint.Align.RIGHT);
        float graphY = y + 55 * density, graphH = height - 78 * density, graphW = w - 36 * density;
        // Lines at i = 0, 1 and 2 fall at graphY, graphY + graphH / 2 and graphY + graphH: the
        // top, middle and bottom of the graph.
        for (int i = 0; i < 3; i++) { float gy = graphY + i * graphH / 2; drawLine(c, x + 18 * density, gy, x + 18 * density + graphW, gy, 0x223F2A53, 1f * density); }
        // An empty array shows a waiting message instead, since drawSparkline would draw nothing.
        if (samples.length == 0) drawText(c, "Waiting for live samples", x + w / 2, y + height * 0.66f, 10 * density, MUTED, regularFont, Paint.Align.CENTER);
        else drawSparkline(c, x + 18 * density, graphY, graphW, graphH, samples, color, 3 * density);
    }

    /**
     * Checks run in order, and the first match wins. A negative latency means no measurement yet.
     */
    private String quality() {
        if (!state.connected) return "Offline";
        if (state.latency < 0) return "Testing";
        // Loss above 4% or jitter above 40 ms counts as unstable regardless of latency.
        if (state.packetLoss > 4 || state.jitter > 40) return "Unstable";
        // Both limits must hold for Excellent: 80 ms latency with 15 ms jitter is Excellent, while
        // 120 ms with 10 ms jitter is Good.
        return state.latency < 90 && state.jitter < 20 ? "Excellent" : "Good";
    }

    /**
     * Shared page header: logo badge, fixed brand line, localized subtitle and large title, then a
     * divider at 108 dp. Page content starts just below it, at top + 128 or 130 dp.
     */
    public final void drawHeader(Canvas c, float w, float top, String subtitle, String title) {
        float x = 20 * density;
        drawCard(c, x, top + 8 * density, 48 * density, 48 * density, 16 * density, 0xFF1A0C2A, 0xFF4D2868, 1f * density);
        // Prefers the monogram and falls back to the full logo. If both decodes failed, only the
        // empty badge card is drawn.
        Bitmap logo = monogramBitmap != null ? monogramBitmap : logoBitmap;
        if (logo != null) c.drawBitmap(logo, null, new RectF(x + 7 * density, top + 15 * density, x + 41 * density, top + 49 * density), paint);
        drawText(c, "ORBIT RELAY", x + 62 * density, top + 29 * density, 16 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawText(c, subtitle, x + 62 * density, top + 49 * density, 8.5f * density, 0xFFB88AFF, boldFont, Paint.Align.LEFT);
        drawText(c, title, x, top + 96 * density, 29f * density, TEXT, boldFont, Paint.Align.LEFT);
        drawLine(c, x, top + 108 * density, w - x, top + 108 * density, 0x333F2A53, 1f * density);
    }

    /**
     * Catalog tile for the Apps page. A selected tile gets a brighter fill, a thicker accent
     * outline and a corner badge.
     */
    public final void drawAppTile(Canvas c, CatalogEntry app, float x, float y, float w, float h, boolean selected, boolean companion) {
        drawCard(c, x, y, w, h, 20 * density, selected ? 0xFF241137 : CARD_BG,
                selected ? 0xFF8B5CF6 : STROKE, (selected ? 1.6f : 1f) * density);
        float icon = 50 * density;
        drawAppIcon(c, app, x + w / 2 - icon / 2, y + 11 * density, icon);
        drawText(c, app.name, x + w / 2, y + 79 * density, 8.5f * density,
                TEXT, boldFont, Paint.Align.CENTER);
        if (selected) {
            paint.setColor(0xFF5BE7AD);
            c.drawCircle(x + w - 15 * density, y + 15 * density, 6 * density, paint);
            // The badge text shrinks for OK so the two letters fit inside the 6 dp radius dot.
            drawText(c, companion ? "+" : "OK", x + w - 15 * density, y + 18 * density,
                    (companion ? 8 : 5.5f) * density, 0xFF08100D, boldFont, Paint.Align.CENTER);
        }
    }

    /**
     * Icon source order: the installed app's own icon, then the bundled asset under catalog_icons,
     * then a generated colour swatch with the short name. The source found on first use is cached
     * for the life of the view.
     */
    public final void drawAppIcon(Canvas c, CatalogEntry app, float x, float y, float size) {
        String packageName = app.packageName;
        Drawable drawable = iconCache.get(packageName);
        if (!iconCache.containsKey(packageName)) {
            // An exception, such as the package not being installed, leaves drawable null so the
            // asset fallback runs.
            try { drawable = getContext().getPackageManager().getApplicationIcon(packageName); } catch (Exception ignored) {}
            if (drawable == null) {
                // Fall back to the bundled catalog artwork when the app is not installed.
                try (InputStream in = getContext().getAssets().open("catalog_icons/" + app.iconFile)) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) drawable = new BitmapDrawable(getResources(), b);
                } catch (Exception ignored) {}
            }
            // Stored even when null, so a package with no icon goes straight to the swatch on
            // later frames.
            iconCache.put(packageName, drawable);
        }
        // Corner radius is 24% of the icon size. The frame around it extends 2 dp on every side
        // with a matching larger radius.
        float radius = size * 0.24f;
        drawCard(c, x - 2 * density, y - 2 * density, size + 4 * density, size + 4 * density,
                radius + 2 * density, 0xFF190D23, 0xFF422655, 1f * density);
        if (drawable != null) {
            // The rounded clip is wrapped in save and restore, so it does not cut off anything
            // drawn after the icon.
            c.save(); path.reset();
            path.addRoundRect(new RectF(x, y, x + size, y + size), radius, radius, Path.Direction.CW);
            // Bounds are cast to int, which truncates fractional pixel positions.
            c.clipPath(path); drawable.setBounds((int)x, (int)y, (int)(x+size), (int)(y+size)); drawable.draw(c); c.restore();
        } else {
            // Radial fill from the entry's colour at the centre to the same RGB at alpha 35 at the
            // edge.
            Shader s = new RadialGradient(x + size / 2, y + size / 2, size * 0.6f, new int[]{app.color, Color.argb(35, Color.red(app.color), Color.green(app.color), Color.blue(app.color))}, null, Shader.TileMode.CLAMP);
            paint.setShader(s); c.drawRoundRect(new RectF(x, y, x + size, y + size), radius, radius, paint); paint.setShader(null);
            // Label size is 32% of the icon, capped at 16 dp.
            float textSize = Math.min(16 * density, size * 0.32f);
            // Dark label on bright swatches, white label otherwise.
            int fore = Color.blue(app.color) * 0.114 + (Color.green(app.color) * 0.587 + Color.red(app.color) * 0.299) > 155 ? 0xFF0A0610 : 0xFFFFFFFF;
            drawText(c, app.shortName, x + size / 2, y + size * 0.63f, textSize, fore, boldFont, Paint.Align.CENTER);
        }
    }

    /**
     * Picks the entry shown in the Home ring. In apps mode it is the focused app, or the first
     * catalog app when none matches, which requires AppCatalog.apps to be non-empty. Otherwise it
     * is the selected game or the placeholder entry.
     */
    private CatalogEntry focusedOrSelected() {
        if ("apps".equals(state.targetMode)) {
            for (CatalogEntry a : AppCatalog.apps) if (a.packageName.equals(state.focusedApp)) return a;
            return AppCatalog.apps.get(0);
        }
        // Guards against a null game before comparing. An unmatched or empty game falls through to
        // the placeholder.
        if (state.game != null) for (CatalogEntry g : AppCatalog.games) if (g.packageName.equals(state.game)) return g;
        return AppCatalog.placeholderEntry;
    }

    /**
     * Compact tile: label, large value text and a 15 dp sparkline along the bottom edge.
     */
    public final void drawMetricTile(Canvas c, float x, float y, float w, float h, String label, String value, int color, long[] samples) {
        drawCard(c, x, y, w, h, 20 * density, CARD_BG, STROKE, 1f * density);
        drawText(c, label, x + 15 * density, y + 24 * density, 9 * density, MUTED, boldFont, Paint.Align.LEFT);
        drawText(c, value, x + 15 * density, y + 52 * density, 21 * density, TEXT, boldFont, Paint.Align.LEFT);
        drawSparkline(c, x + 14 * density, y + h - 29 * density, w - 28 * density, 15 * density, samples, color, 2 * density);
    }

    /**
     * Scales samples from their own minimum to maximum across the full height, with the minimum at
     * the bottom. Samples {40, 60, 50} with h = 30 give points at y + 30, y and y + 15, spread
     * evenly at x, x + w/2 and x + w.
     */
    public final void drawSparkline(Canvas c, float x, float y, float w, float h, long[] samples, int color, float width) {
        if (samples.length == 0) return;
        long min = samples[0], max = samples[0];
        for (long v : samples) { if (v < min) min = v; if (v > max) max = v; }
        // A span of at least 1 avoids division by zero: a flat series has every point at min, so
        // it draws along the bottom.
        long span = Math.max(1, max - min);
        path.reset();
        for (int i = 0; i < samples.length; i++) {
            // A single sample has no spacing to divide by, so it goes at the right edge and is
            // drawn below as a 2 dp horizontal stub.
            float px = samples.length == 1 ? x + w : x + i * w / (samples.length - 1);
            float py = y + h - (float)(samples[i] - min) * h / span;
            if (samples.length == 1) { path.moveTo(px - 1 * density, py); path.lineTo(px + 1 * density, py); }
            else if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        // Stroke style and round caps are set only for this path, then the shared Paint returns to
        // fill with butt caps.
        paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width); paint.setColor(color); c.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Fixed five-slot bar drawn outside the scrolled region. Each slot gets a stroked icon, a
     * label and a full-slot tap target.
     */
    public final void drawBottomNav(Canvas c, float w, float h, float navH) {
        float top = h - navH;
        paint.setColor(0xFC09050F); c.drawRect(0, top, w, h, paint); drawLine(c, 0, top, w, top, STROKE, 1f*density);
        String[] labels = state.persianUi ? new String[]{"\u062e\u0627\u0646\u0647", "\u06a9\u062a\u0627\u0628\u062e\u0627\u0646\u0647", "\u0645\u0633\u06cc\u0631\u0647\u0627", "\u0622\u0645\u0627\u0631", "\u062d\u0633\u0627\u0628"} : new String[]{"Home","Library","Routes","Stats","Account"};
        // Slots are equal fifths of the width. Each icon and label centre sits in the middle of
        // its slot.
        float slot = w / 5f;
        for (int i = 0; i < 5; i++) {
            float cx = slot * (i + 0.5f); boolean selected = page == i;
            if (selected) drawCard(c, cx - 25 * density, top + 8 * density, 50 * density, 36 * density, 16 * density, 0xFF2A1243, 0xFF7540A2, 1f * density);
            float iy = top + 26 * density; int color = selected ? 0xFFC39AFF : MUTED;
            paint.setShader(null); paint.setColor(color); paint.setStrokeWidth(1.8f*density); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            float s = 7 * density;
            // Icons are drawn from strokes at size s = 7 dp: slot 0 a house outline, 1 a 2 by 2
            // grid of squares, 2 three linked nodes, 3 a rising line, 4 a head and shoulders.
            if (i == 0) { path.reset(); path.moveTo(cx - s, iy); path.lineTo(cx, iy - s); path.lineTo(cx + s, iy); path.moveTo(cx - s * .65f, iy - 1 * density); path.lineTo(cx - s * .65f, iy + s); path.lineTo(cx + s * .65f, iy + s); path.lineTo(cx + s * .65f, iy - 1 * density); c.drawPath(path, paint); }
            else if (i == 1) { for (int b=-1;b<=1;b+=2) for (int a=-1;a<=1;a+=2) { float ox=cx+a*4*density, oy=iy+b*4*density; RectF r=new RectF(ox-2.5f*density, oy-2.5f*density, ox+2.5f*density, oy+2.5f*density); c.drawRoundRect(r, 1.5f*density, 1.5f*density, paint); } }
            else if (i == 2) { c.drawCircle(cx-s, iy+3*density, 2.4f*density, paint); c.drawCircle(cx, iy-s+1*density, 2.4f*density, paint); c.drawCircle(cx+s, iy+3*density, 2.4f*density, paint); c.drawLine(cx-s+2*density, iy+1*density, cx-2*density, iy-s+2*density, paint); c.drawLine(cx+2*density, iy-s+2*density, cx+s-2*density, iy+1*density, paint); }
            else if (i == 3) { path.reset(); path.moveTo(cx-s, iy+s); path.lineTo(cx-s, iy+1*density); path.lineTo(cx-2*density, iy-3*density); path.lineTo(cx+2*density, iy+1*density); path.lineTo(cx+s, iy-s); c.drawPath(path, paint); }
            else { c.drawCircle(cx, iy-3*density, 3*density, paint); c.drawArc(new RectF(cx-s, iy+1*density, cx+s, iy+s+4*density), 200, 140, false, paint); }
            // Resets fill style and caps before the label, because the icon branches leave the
            // Paint in stroke mode.
            paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.BUTT); drawText(c, labels[i], cx, top + 59 * density, 8.5f * density, selected ? TEXT : MUTED, regularFont, Paint.Align.CENTER);
            // Kind 10 targets are in screen coordinates, since the bar is drawn after the scroll
            // translation is undone. The index is the page to open.
            hitTargets.add(new HitArea(new RectF(i * slot, top, (i+1) * slot, h), 10, i, null));
        }
    }

    /**
     * Width is the view width less 16 dp per side, capped at 410 dp, centred, with its top 60 dp
     * above the bottom edge passed in.
     */
    private void drawToast(Canvas c, float w, float bottom) {
        float width = Math.min(w - 32 * density, 410 * density), x = (w - width) / 2, y = bottom - 60 * density;
        drawCard(c, x, y, width, 46 * density, 18 * density, toastWarn ? 0xF02C111C : 0xF0132522, toastWarn ? 0xFF7E3047 : 0xFF2B7A62, 1f*density);
        paint.setColor(toastWarn ? 0xFFFF617C : 0xFF58E7AD); c.drawCircle(x + 18 * density, y + 23 * density, 4*density, paint);
        drawText(c, toastText, x + 31 * density, y + 28 * density, 11 * density, TEXT, regularFont, Paint.Align.LEFT);
    }

    /**
     * Fills a rounded rectangle, then optionally outlines it. A strokeWidth of 0 or less draws no
     * outline.
     */
    public final void drawCard(Canvas c, float x, float y, float w, float h, float r, int fill, int stroke, float strokeWidth) {
        paint.setColor(fill); paint.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(x, y, x+w, y+h), r, r, paint);
        // The outline is inset by half its width, so the stroke stays inside the filled shape
        // instead of spilling past the card edge.
        if (strokeWidth > 0) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(strokeWidth); paint.setColor(stroke); c.drawRoundRect(new RectF(x+strokeWidth*.5f, y+strokeWidth*.5f, x+w-strokeWidth*.5f, y+h-strokeWidth*.5f), r, r, paint); paint.setStyle(Paint.Style.FILL); }
    }

    /**
     * Primary buttons get a diagonal gradient between the two accent colours. Others get a flat
     * fill with a thin outline.
     */
    public final void drawButton(Canvas c, float x, float y, float w, float h, String text, boolean primary) {
        if (primary) { Shader s = new LinearGradient(x, y, x+w, y+h, ACCENT, ACCENT2, Shader.TileMode.CLAMP); paint.setShader(s); }
        else paint.setColor(0xFF211229);
        // The shader is cleared right after the fill, so the outline and the text below are not
        // painted with the gradient.
        c.drawRoundRect(new RectF(x, y, x+w, y+h), 17*density, 17*density, paint); paint.setShader(null);
        if (!primary) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1*density); paint.setColor(0xFF543069); c.drawRoundRect(new RectF(x,y,x+w,y+h), 17*density, 17*density, paint); paint.setStyle(Paint.Style.FILL); }
        // A baseline at 62% of the height roughly centres 13 dp text vertically.
        drawText(c, text, x+w/2, y+h*.62f, 13*density, TEXT, boldFont, Paint.Align.CENTER);
    }

    /**
     * A corner radius of half the height gives fully rounded ends.
     */
    public final void drawPill(Canvas c, float x, float y, float w, float h, String text, int color) { drawCard(c,x,y,w,h,h/2,color,0xFF573170,1*density); drawText(c,text,x+w/2,y+h*.63f,9*density,TEXT,boldFont,Paint.Align.CENTER); }
    /**
     * The value is drawn 24 dp below the label's baseline, in larger text.
     */
    public final void drawLabelValue(Canvas c, float x, float y, String label, String value) { drawText(c,label,x,y,9*density,MUTED,boldFont,Paint.Align.LEFT); drawText(c,value,x,y+24*density,15*density,TEXT,boldFont,Paint.Align.LEFT); }
    /**
     * Switches the shared Paint to stroke for the line, then back to fill for later helpers.
     */
    public final void drawLine(Canvas c, float x1, float y1, float x2, float y2, int color, float width) { paint.setColor(color); paint.setStrokeWidth(width); paint.setStyle(Paint.Style.STROKE); c.drawLine(x1,y1,x2,y2,paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * Clears any shader and resets style, so stray state from earlier calls does not tint the
     * text. Letter spacing applies only to text larger than 12 dp.
     */
    public final void drawText(Canvas c, String text, float x, float y, float size, int color, Typeface tf, Paint.Align align) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTypeface(tf); paint.setTextSize(size); paint.setTextAlign(align); paint.setLetterSpacing(size > 12*density ? 0.01f : 0f); c.drawText(text, x, y, paint); }
    /**
     * Returns the Persian string when the Persian interface flag is set, and English otherwise.
     */
    public final String localize(String en, String fa) { return state.persianUi ? fa : en; }
    /**
     * Binary units with one decimal place: 1536 bytes gives 1.5 KB, 5,000,000 gives 4.8 MB.
     * Anything larger still shows in MB.
     */
    public static String formatBytes(long b){ if (b<1024) return b+" B"; if (b<1024*1024) return String.format(Locale.US,"%.1f KB",b/1024f); return String.format(Locale.US,"%.1f MB",b/1048576f); }
    /**
     * A negative value means no measurement and shows an em dash.
     */
    public static String formatLatency(long v){ return v<0?"\u2014":v+" ms"; }

    /**
     * Returns true so the view reports every performClick as handled.
     */
    @Override public final boolean performClick(){super.performClick();return true;}
    /**
     * Handles both drag-to-scroll and taps. Always returns true, so the view keeps receiving the
     * whole gesture.
     */
    @Override public final boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        if (e.getAction() == MotionEvent.ACTION_DOWN) { touchDownY = y; lastTouchY = y; dragging = false; return true; }
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // dy is measured from the previous event, but the drag threshold is measured from the
            // down point.
            float dy = y - lastTouchY; if (Math.abs(y - touchDownY) > 5*density) dragging = true;
            // Gestures that start within 80 dp of the bottom never scroll. Moving the finger up
            // lowers y, so subtracting dy raises the offset: at 290 with maxScroll 300, a 20 px
            // upward drag gives 310, clamped to 300.
            if (dragging && touchDownY < getHeight() - 80*density) { scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - dy)); invalidate(); }
            lastTouchY = y; return true;
        }
        // Only an ACTION_UP that never became a drag counts as a tap. Cancel and other actions are
        // absorbed without doing anything.
        if (e.getAction() != MotionEvent.ACTION_UP || dragging) return true;
        // Scans from the most recently drawn target, so overlapping targets resolve to the one on
        // top.
        for (int i = hitTargets.size()-1; i>=0; i--) {
            // Bottom navigation targets are fixed on screen and ignore the scroll offset.
            HitArea h = hitTargets.get(i); float compare = h.kind == 10 ? y : y + scrollOffset;
            // A hit fires only the first matching target, since the loop returns after handling
            // it.
            if (!h.bounds.contains(x, compare) && !(h.kind == 10 && h.bounds.contains(x,y))) continue;
            // Announces the click for accessibility and gives a keyboard-tap haptic before acting.
            super.performClick(); performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            switch (h.kind) {
                // bottom navigation
                case 10 -> setPage(h.index);
                // boost / disconnect
                case 1 -> {
                    // Checks run in order: sign-in, then stop if already running, then a non-empty
                    // selection, then an available route. Only then is VPN permission requested or
                    // the tunnel started.
                    MainActivity main = (MainActivity) host;
                    // The break leaves the switch early, but invalidate below still runs.
                    if (!main.state.isLoggedIn()) { main.dashboard.setPage(4); main.dashboard.showToast("Sign in before using Boost.", true); break; }
                    if (main.state.connected || main.state.connecting) main.stopVpn();
                    else if (main.state.getSelectedApps().isEmpty()) { main.dashboard.setPage(1); main.dashboard.showToast("Select at least one game or companion app.", true); }
                    else if (main.state.selectServer()==null) { main.startAccountSync(false); main.dashboard.showToast("No ready server. Syncing routes\u2026", true); }
                    else { Intent intent=VpnService.prepare(main); if (intent!=null) main.startActivityForResult(intent,40); else main.startVpn(); }
                }
                // game tile: tapping the selected game again clears it
                case 2 -> {
                    // Picked means the tapped game differs from the current one. Tapping the
                    // current game, or a target with an empty label, clears it.
                    String game = h.label;
                    boolean picked = game != null && !game.isEmpty() && !game.equals(state.game);
                    if (!picked) game = "";
                    // Keeps the game only if the catalog recognises it as a game package, so
                    // unknown packages are stored as empty.
                    state.game = AppCatalog.isGamePackage(game) ? game : "";
                    state.targetMode = "game";
                    SharedPreferences prefs = state.prefs;
                    // Game mode is written first. The block below overrides it to apps mode when
                    // the game was cleared but companions remain.
                    prefs.edit().putString("game", state.game).putString("target_mode", state.targetMode).apply();
                    if (!picked && !state.apps.isEmpty()) {
                        state.targetMode = "apps";
                        prefs.edit().putString("target_mode", state.targetMode).apply();
                    }
                    showToast(picked?"Game profile selected.":"Game selection cleared.", false);
                    MainActivity main = (MainActivity) host;
                    // A running or connecting tunnel is stopped so the new selection takes effect
                    // on the next Boost.
                    if (main.state.connected||main.state.connecting){main.stopVpn(); main.dashboard.showToast("Selection changed. Tap Boost to apply the new route.", false);}
                }
                // companion app toggle
                case 3 -> {
                    // Toggles the tapped companion: add returns false for a package already
                    // present, which then triggers removal.
                    String pkg = h.label;
                    if (AppCatalog.isAppPackage(pkg)) {
                        HashSet<String> selected = state.apps;
                        if (!selected.add(pkg)) selected.remove(pkg);
                        // Adding focuses the app and enters apps mode. Removing the last app falls
                        // back to game mode. Removing the focused app moves focus to an arbitrary
                        // remaining member.
                        if (selected.contains(pkg)) { state.focusedApp = pkg; state.targetMode = "apps"; }
                        else if (selected.isEmpty()) state.targetMode = "game";
                        else if (pkg.equals(state.focusedApp)) state.focusedApp = selected.iterator().next();
                        // A new set copy is saved rather than the live set that later taps keep
                        // changing.
                        state.prefs.edit().putStringSet("apps", new HashSet<>(selected)).putString("focused_app", state.focusedApp)
                                .putString("target_mode", state.targetMode).apply();
                    }
                    showToast(state.apps.contains(h.label)?"Companion app added.":"Companion app removed.", false);
                    MainActivity main = (MainActivity) host;
                    if (main.state.connected||main.state.connecting){main.stopVpn(); main.dashboard.showToast("Selection changed. Tap Boost to apply the new route.", false);}
                }
                // route choice
                case 4 -> { state.serverChoice = h.label; state.prefs.edit().putString("server", h.label).apply(); showToast("Route preference saved.", false); }
                // refresh catalog
                case 5 -> ((MainActivity) host).startAccountSync(false);
                // sign in
                case 6 -> { MainActivity main = (MainActivity) host; if (!main.signingIn){main.signingIn=true;main.dashboard.setAuthText("Creating a secure sign-in link\u2026","");main.executor.execute(new SignInTask(main, 3));} }
                // sign out
                case 7 -> { MainActivity main = (MainActivity) host; String token = main.state.token; main.stopVpn(); main.state.logout(); main.dashboard.invalidate(); main.executor.execute(new AccountTask(main, token, 0)); }
                // language switch
                case 8 -> {
                    // XOR with true flips the flag. All localized text switches on the invalidated
                    // redraw below.
                    state.persianUi ^= true;
                    // Persisted so the language choice survives restarts.
                    state.prefs.edit().putBoolean("persian", state.persianUi).apply();
                    showToast(state.persianUi?"\u0632\u0628\u0627\u0646 \u0641\u0627\u0631\u0633\u06cc \u0641\u0639\u0627\u0644 \u0634\u062f":"English enabled", false);
                }
                default -> { }
            }
            // Redraws after any handled tap, which also rebuilds hitTargets for the changed state
            // or page.
            invalidate(); return true;
        }
        // A tap that hits no target is still consumed.
        return true;
    }
}
