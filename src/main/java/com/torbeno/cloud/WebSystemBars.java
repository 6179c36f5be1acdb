/*
 * Makes the status and navigation bars transparent and paints behind them with a custom Drawable
 * that is the background of the root layout. The page color fills the whole area, and the status
 * and navigation colors fill the top and bottom inset strips. Colors start from values saved in
 * SharedPreferences and are then updated from JSON posted by the page script that
 * appearanceScript() returns. updateAppearance() parses on the calling thread, applies the change
 * on the UI thread, saves the colors and reapplies the window settings; after dispose() it changes
 * nothing more.
 */
package com.torbeno.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

/** 让 Android 系统栏透明，并把页面、顶部和底部组件的背景色延伸到对应的系统栏。 */
final class WebSystemBars {
    private final Activity activity;
    private final WebView webView;
    private final SharedPreferences preferences;
    private final BarBackground background = new BarBackground();
    /**
     * Volatile so a dispose() call is seen by later applyWindowAppearance calls and by UI tasks
     * posted from updateAppearance.
     */
    private volatile boolean disposed;

    WebSystemBars(Activity activity, WebView webView, SharedPreferences preferences) {
        this.activity = activity;
        this.webView = webView;
        this.preferences = preferences;
        // Saved colors from an earlier run are used when present, otherwise these fallbacks; the
        // window is styled right away with them.
        background.pageColor = preferences.getInt("webPageColor", Color.rgb(247, 247, 253));
        background.statusColor = preferences.getInt("webStatusColor", Color.WHITE);
        background.navigationColor = preferences.getInt("webNavigationColor", Color.WHITE);
        applyWindowAppearance();
    }

    void dispose() {
        disposed = true;
    }

    FrameLayout createRoot() {
        FrameLayout root = new FrameLayout(activity);
        root.setBackground(background);
        // Stores the top and bottom bar insets in the drawable so its colored strips match the
        // bars, and pads the content so it sits between them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // 底部留白取系统栏与输入法高度中的较大者。
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The drawable gets only the bar insets, not the keyboard height, so the bottom strip
            // stays bar-sized while the content padding grows with the keyboard.
            background.topInset = bars.top;
            background.bottomInset = bars.bottom;
            background.invalidateSelf();
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // Consumed, so child views do not receive and apply the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        return root;
    }

    void applyWindowAppearance() {
        if (disposed) return;
        Window window = activity.getWindow();
        // Content is laid out under the system bars, which is why createRoot pads for the insets.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 28) window.setNavigationBarDividerColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // A luminance above 0.5 requests dark icons on a light bar: white (1.0) gets dark icons
        // and black (0.0) gets light ones.
        bars.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(background.statusColor) > 0.5d);
        bars.setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(background.navigationColor) > 0.5d);
        // The window background is made transparent so the root drawable is what shows behind the
        // bars.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        webView.setBackgroundColor(background.pageColor);
    }

    void updateAppearance(String json) {
        // Input that is null or longer than 256 characters is dropped before parsing.
        if (json == null || json.length() > 256) return;
        try {
            JSONObject value = new JSONObject(json);
            // A missing key yields an empty string, which parseColor rejects. Because the
            // exception is caught below, an update is applied only when all three colors are
            // valid.
            int page = parseColor(value.optString("background"));
            int status = parseColor(value.optString("status"));
            int navigation = parseColor(value.optString("navigation"));
            activity.runOnUiThread(() -> {
                // Identical colors skip the redraw, the preferences write and the window restyle.
                if (disposed || background.pageColor == page && background.statusColor == status
                        && background.navigationColor == navigation) return;
                background.pageColor = page;
                background.statusColor = status;
                background.navigationColor = navigation;
                background.invalidateSelf();
                // 保存颜色，下次启动时直接使用。
                preferences.edit().putInt("webPageColor", page)
                        .putInt("webStatusColor", status).putInt("webNavigationColor", navigation).apply();
                applyWindowAppearance();
            });
        } catch (Exception ignored) {
        }
    }

    private static int parseColor(String value) {
        // Accepts only #RRGGBB: forms with alpha, shorthand or names are rejected.
        if (!value.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Invalid system bar color");
        }
        return Color.parseColor(value);
    }

    static String appearanceScript() {
        // Returns JavaScript that installs once per page through a window flag and batches changes
        // into one animation frame. It then posts the page, header and nav colors as JSON to the
        // bridge's updateSystemBars method. Header and nav colors are alpha-blended over the page
        // color: rgba(0,0,0,0.5) over white gives #808080. Unparseable colors fall back to white.
        return """
                (() => {
                  if (window.__ZL_SYSTEM_BARS_INSTALLED) return;
                  window.__ZL_SYSTEM_BARS_INSTALLED = true;
                  const rgba = value => {
                    if (/^#[0-9a-f]{6}$/i.test(String(value))) return [1,3,5].map(i=>parseInt(value.slice(i,i+2),16)).concat(1);
                    const values = String(value).match(/[\\d.]+/g)?.map(Number);
                    return values?.length >= 3 ? [values[0], values[1], values[2], values[3] ?? 1] : [255,255,255,1];
                  };
                  const blend = (front, back) => front.slice(0,3).map((v,i) => Math.round(v*front[3]+back[i]*(1-front[3])));
                  const hex = rgb => '#' + rgb.slice(0,3).map(v => Math.min(255,Math.max(0,v)).toString(16).padStart(2,'0')).join('');
                  let queued = false;
                  const sync = () => {
                    queued = false;
                    const page = document.querySelector('#root > div');
                    if (!page || !window.ZebraLinkShell?.updateSystemBars) return;
                    // The cosmic page is transparent over a body gradient. A transparent
                    // computed RGB is not black; resolve the palette rather than a transition frame.
                    const body = getComputedStyle(document.body);
                    const pageColor = body.getPropertyValue('--color-background').trim();
                    const gradientBase = body.backgroundImage.match(/rgba?\\([^)]*\\)/)?.[0];
                    const bg = rgba(pageColor && pageColor !== 'transparent' ? pageColor : gradientBase || body.backgroundColor);
                    const surface = element => element ? blend(rgba(getComputedStyle(element).backgroundColor),bg) : bg;
                    window.ZebraLinkShell.updateSystemBars(JSON.stringify({
                      background: hex(bg), status: hex(surface(document.querySelector('header'))),
                      navigation: hex(surface(document.querySelector('nav')))
                    }));
                  };
                  const schedule = () => { if (!queued) { queued=true; requestAnimationFrame(sync); } };
                  new MutationObserver(schedule).observe(document.body,{attributes:true,attributeFilter:['class']});
                  const root = document.getElementById('root');
                  if (root) new MutationObserver(schedule).observe(root,{childList:true});
                  document.addEventListener('transitionend',event => {
                    if ([document.body,document.querySelector('#root > div'),document.querySelector('header'),document.querySelector('nav')].includes(event.target)) schedule();
                  });
                  window.addEventListener('resize',schedule);
                  schedule();
                })();
                """;
    }

    /**
     * Drawn in order: the page color over the full bounds, then the status strip at the top, then
     * the navigation strip at the bottom. Its fields are written from the UI thread before
     * invalidateSelf().
     */
    private static final class BarBackground extends Drawable {
        final Paint paint = new Paint();
        int pageColor;
        int statusColor;
        int navigationColor;
        int topInset;
        int bottomInset;

        @Override
        public void draw(Canvas canvas) {
            paint.setColor(pageColor);
            canvas.drawRect(getBounds(), paint);
            paint.setColor(statusColor);
            // With an inset of 0 the strip has zero height, so only the page color shows there.
            canvas.drawRect(0, 0, getBounds().right, topInset, paint);
            paint.setColor(navigationColor);
            canvas.drawRect(0, getBounds().bottom - bottomInset, getBounds().right, getBounds().bottom, paint);
        }

        /**
         * Alpha and color filters are ignored, and the drawable always reports itself opaque.
         */
        @Override public void setAlpha(int alpha) {
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
