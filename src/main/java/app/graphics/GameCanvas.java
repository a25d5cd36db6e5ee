/*
 * Connects Android view callbacks to a J2ME-style game canvas. GameSurface forwards draw, touch,
 * key, size and focus events here, and subclasses supply paint and the key and pointer hooks.
 * Frames are normally painted into one shared back-buffer image, which is then blitted to the
 * screen with optional scale, offset and bitmap filtering. The static settings are process-wide
 * and are read during drawing. Key and touch handlers are created lazily on the first event and
 * chosen by SDK level, while reflection hands each frame's canvas to a GLLib class in the
 * subclass's package.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.lifecycle.Platform;

import com.solsatra.android.startup.DeviceIdProvider;

import java.lang.reflect.Method;

//! low-level graphic canvas
public abstract class GameCanvas extends Scene {

    /**
     * LEFT, RIGHT and KEY_19, KEY_20 and KEY_23 take Android's D-pad codes; every other KEY_
     * constant holds the number in its name.
     */
    public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final int KEY_4 = 4;
    public static final int KEY_19 = KeyEvent.KEYCODE_DPAD_UP;
    public static final int KEY_20 = KeyEvent.KEYCODE_DPAD_DOWN;
    public static final int KEY_23 = KeyEvent.KEYCODE_DPAD_CENTER;
    public static final int KEY_9 = 9;
    public static final int KEY_10 = 10;
    public static final int KEY_11 = 11;
    public static final int KEY_12 = 12;
    public static final int KEY_48 = 48;
    public static final int KEY_49 = 49;
    public static final int KEY_50 = 50;
    public static final int KEY_51 = 51;
    public static final int KEY_52 = 52;
    public static final int KEY_53 = 53;
    public static final int KEY_54 = 54;
    public static final int KEY_55 = 55;
    public static final int KEY_56 = 56;
    public static final int KEY_57 = 57;
    public static final int KEY_42 = 42;
    public static final int KEY_35 = 35;

    private static final float SCALE_STEP = 0.1f;

    /**
     * Each constructor overwrites this, so it refers to the most recently built canvas.
     */
    public static GameCanvas instance = null;

    /**
     * When true, the touch overlay is drawn over the frame in both drawing paths.
     */
    public static boolean usePaintBuffer = false;
    public static boolean showDebug = false;
    /**
     * updateScreenSize switches this off for good when no buffer exists and no valid screen size
     * is known.
     */
    public static boolean useBackBuffer = true;
    /**
     * Set by createTouchHandler from the pointer lookup; 1 whenever that lookup fails.
     */
    public static int pointerCount = 1;
    /**
     * Enables the reflective lookup of GLLib in the subclass's package, both for the per-frame
     * canvas hand-off and for the pointer methods.
     */
    public static boolean useGLLib = true;
    /**
     * Applied to the screen canvas around the back-buffer blit, and divided out of touch
     * coordinates by LegacyTouchHandler.
     */
    static float scaleX = 1.0f;
    static float scaleY = 1.0f;
    /**
     * onDraw scales only while this is set; setScale turns it on, and setScaled toggles it without
     * touching the factors.
     */
    private static boolean scaleEnabled = false;
    /**
     * Position of the back buffer's top-left corner before scaling; touch coordinates subtract it
     * after dividing by the scale.
     */
    static int offsetX = 0;
    static int offsetY = 0;

    /**
     * Size forced by setOffsetAndSize for the next buffer that updateScreenSize creates; ignored
     * until bufferSizeSet is true.
     */
    private static int bufferWidth = 0;
    private static int bufferHeight = 0;
    private static boolean bufferSizeSet = false;

    /**
     * Shared by all canvases; updateScreenSize recycles the old bitmap before replacing it.
     */
    private static Image backBuffer;
    /**
     * Passed to drawBitmap; while null the back buffer is drawn without a Paint.
     */
    private static Paint bitmapPaint = null;

    /**
     * Start of the current one-second FPS window and the frames counted in it, both used only by
     * drawDebugInfo.
     */
    static long fpsTimestamp = 0;
    static int frameCount = 1;
    static int fps = 0;

    /**
     * BACK reaches the game as Android's code 4, which the game maps; MENU as the negative soft
     * key code -8.
     */
    static int keyBack = KeyEvent.KEYCODE_BACK;
    static int keyMenu = -8;

    /**
     * Cleared by configureKeyEvents; while false, only MENU and BACK reach the game.
     */
    static boolean keyEventsEnabled = true;
    TouchOverlay touchOverlay;
    KeyInput keyHandler;

    /**
     * Set on the first hookCanvas call whether or not the lookup succeeds, so the lookup runs only
     * once. canvasMethod stays null if the lookup failed before the method was found.
     */
    private boolean canvasHooked = false;
    private Method canvasMethod = null;

    /**
     * -1 until a display reports its size; until then getWidth and getHeight fall back to the
     * view's own size.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;
    /**
     * Last window focus state seen, used to drop repeated focus callbacks.
     */
    boolean focused = false;

    public GameCanvas() {
        super();
        // The canvas becomes instance before the screen size is read, and that read may create or
        // replace the shared back buffer.
        instance = this;
        updateScreenSize();
    }

    /**
     * The offsets apply from the next frame; the size applies only when updateScreenSize next
     * recreates the buffer.
     */
    public static void setOffsetAndSize(int x_offset, int y_offset, int width, int height){

        GameCanvas.bufferWidth = width;
        GameCanvas.bufferHeight = height;

        GameCanvas.offsetX = x_offset;
        GameCanvas.offsetY = y_offset;
        bufferSizeSet = true;
    }

    /**
     * One filtering Paint is created and reused while filtering is enabled; disabling it drops the
     * Paint.
     */
    public static void setBitmapFilter(boolean bitmapFilter) {
        if (bitmapFilter) {
            if (bitmapPaint == null) {
                bitmapPaint = new Paint();
                bitmapPaint.setFilterBitmap(true);
            }
        } else {
            bitmapPaint = null;
        }
    }

    /**
     * The two listed Build.MODEL values always disable non-MENU/BACK keys whatever the argument;
     * every other model takes the argument.
     */
    public static void configureKeyEvents(boolean enabled) {
        new Build();
        String device = Build.MODEL;
        if (device.compareTo("XT300") == 0 || device.compareTo("GT-I5510") == 0) {
            keyEventsEnabled = false;
        } else {
            keyEventsEnabled = enabled;
        }
    }

    public static void setKeyBack(int keyCode) {
        keyBack = keyCode;
    }

    public static void setKeyMenu(int keyCode) {
        keyMenu = keyCode;
    }

    /** Whether images are drawn with dithering. */
    static boolean dithering = false;
    /** The bounds of the image cache, in bytes; the maximum is never below the minimum. */
    static int minCacheSize = 0;
    static int maxCacheSize = 0;

    public static void setDithering(boolean enabled) {
        dithering = enabled;
    }

    /**
     * Raising the minimum lifts the maximum with it: with min 0 and max 3000,
     * setMinCacheSize(5000) leaves both at 5000.
     */
    public static void setMinCacheSize(int bytes) {
        minCacheSize = bytes;
        maxCacheSize = Math.max(maxCacheSize, bytes);
    }

    /**
     * The maximum is clamped to the minimum: with min 5000, setMaxCacheSize(2000) stores 5000.
     */
    public static void setMaxCacheSize(int bytes) {
        maxCacheSize = Math.max(minCacheSize, bytes);
    }

    public static void setScaled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public static void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
        scaleEnabled = true;
    }

    /**
     * Reads the default display's size through the context from DeviceIdProvider. If any link in
     * that chain is null, the earlier values, or -1, are kept; the back buffer is then brought in
     * line.
     */
    private void updateScreenSize() {
        Context context = DeviceIdProvider.getContext();
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    screenWidth = display.getWidth();
                    screenHeight = display.getHeight();
                    String message = "orientation: " + display.getOrientation();
                } else {
                    String message = "Can't detect screen size. display is null!!! Using default: " + screenWidth + "x" + screenHeight;
                }
            } else {
                String message = "Can't detect screen size. windowManager is null!!! Using default: " + screenWidth + "x" + screenHeight;
            }
        } else {
            String message = "Can't detect screen size. context is null!!! Using default: " + screenWidth + "x" + screenHeight;
        }
        // The buffer is rebuilt only when it is missing or its size differs from the screen; when
        // bufferSizeSet is true, the forced size replaces the screen size.
        if (useBackBuffer) {
            if ((backBuffer == null) || (screenWidth != backBuffer.getWidth()) || (screenHeight != backBuffer.getHeight())) {
                // Without a valid size, an existing buffer is kept; with no buffer at all, back
                // buffering is turned off.
                if ((screenWidth > 0) && (screenHeight > 0)) {
                    String message = "Creating buffer " + screenWidth + ", " + screenHeight;
                    if (backBuffer != null) {

                        // The old bitmap is recycled before the new one is allocated, so two full
                        // buffers are never held at once.
                        backBuffer.bitmap.recycle();
                        backBuffer.bitmap = null;
                        backBuffer = null;
                    }
                    if(bufferSizeSet){
                        backBuffer = Image.createEmpty(bufferWidth, bufferHeight);
                    } else {
                        backBuffer = Image.createEmpty(screenWidth, screenHeight);
                    }

                } else if (backBuffer == null) {
                    String message = "Can not Creating buffer " + screenWidth + ", " + screenHeight + " ==> Not USE_BACKBUFFER";
                    useBackBuffer = false;
                }
            }
        }
    }

    private void drawOverlay(Graphics g) {
        if (touchOverlay != null) {
            touchOverlay.draw(g);
        }
    }

    /**
     * The rectangle is ignored; the whole view is invalidated, and postInvalidate can be called
     * off the UI thread.
     */
    public final void invalidateRect(int x, int y, int width, int height) {
        postInvalidate();
    }

    protected void keyPressed(int key_code) {
    }

    protected void keyReleased(int key_code) {
    }

    protected abstract void paint(Graphics g);

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    /**
     * Hands the canvas being drawn to GLLib's static SetAndroidCanvas before each paint; the
     * lookup needs a parameter of exactly the canvas's runtime class.
     */
    public void hookCanvas(Canvas canvas) {
        if (useGLLib) {
            if (!canvasHooked) {
                canvasHooked = true;
                try {
                    String packageName = getClass().getPackage().getName();
                    String packageMessage = "Class Package Name: " + packageName;

                    packageName = packageName + ".GLLib";
                    String searchMessage = "GLLib Search Name: " + packageName;

                    Class glLib = Class.forName(packageName);

                    canvasMethod = glLib.getDeclaredMethod("SetAndroidCanvas", new Class[]{canvas.getClass()});

                    if (!canvasMethod.isAccessible()) {
                        canvasMethod.setAccessible(true);
                    }
                    // The null receiver means SetAndroidCanvas is called as a static method.
                    canvasMethod.invoke(null, canvas);
                } catch (Exception e) {
                    // Failures are swallowed and painting goes on without the hand-off.
                    String message = "Exception: " + e;
                }
            } else if (canvasMethod != null) {

                try {
                    canvasMethod.invoke(null, canvas);
                } catch (Exception e) {
                    String message = "Calling SetAndroidCanvas had exception: " + e;
                }

            }
        }
    }

    public boolean onPointer(float x, float y) {
        return false;
    }

    @Override
    public boolean handleKey(KeyEvent event){
        if(keyHandler == null){
            keyHandler = createKeyHandler();
        }

        return keyHandler.handleKey(event);
    }

    public void setFullscreen(boolean enabled) {

    }

    protected void hideNotify() {

    }

    protected void showNotify() {

    }

    @Override
    public void onResize(int width, int height) {
        // The screen size and buffer are refreshed before sizeChanged, so layout sees the current
        // buffer. sizeChanged gets the arguments, not screenWidth/screenHeight.
        String message = "onSizeChange: " + width + ", " + height;
        updateScreenSize();
        sizeChanged(width, height);
    }

    public void onSize(int width, int height) {
    }

    @Override
    public int getHeight() {
        return screenHeight == -1 ? super.getHeight() : screenHeight;
    }

    @Override
    public int getWidth() {
        return screenWidth == -1 ? super.getWidth() : screenWidth;
    }

    public int getKeyAction(int keyCode) {
        return 0;
    }

    public String getKeyName(int keyCode) {
        // The name is built from the raw code; for example, 21 gives ANDROID_KEY_21.
        return "ANDROID_KEY_" + keyCode;
    }

    public int getKeyCode(int keyCode) {
        return 0;
    }

    protected void onKeyRepeat(int keyCode) {
    }

    /**
     * Passes the raw Android code on unmapped, unlike the key handlers, which map codes through
     * toGameKey first.
     */
    public void onKeyDown(int keyCode) {

        this.keyPressed(keyCode);
    }

    public void onKeyUp(int keyCode) {
        this.keyReleased(keyCode);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (!Platform.suspended) {
            if (!useBackBuffer) {
                this.hookCanvas(canvas);
                // The overlay is drawn only when usePaintBuffer is set; otherwise the two branches
                // paint the same.
                if (usePaintBuffer) {
                    Graphics g = new Graphics(canvas);
                    this.paint(g);
                    this.drawOverlay(g);
                } else {
                    Graphics g = new Graphics(canvas);
                    this.paint(g);
                }
            } else {
                // GLLib receives the buffer's canvas rather than the screen's, so its drawing
                // lands in the buffer.
                Graphics g = backBuffer.getGraphics();
                this.hookCanvas(g.canvas);
                this.paint(g);

                // save and restore bracket the scale so that it affects only this blit, not the
                // buffer's own drawing.
                if(scaleEnabled) {
                    canvas.save();
                    canvas.scale(scaleX, scaleY);
                }
                if (usePaintBuffer) {
                    drawOverlay(g);
                }
                if (showDebug) {
                    drawDebugInfo(g);
                }

                // With scale 2 and offset 10, buffer pixel 0 lands at screen x 20.
                canvas.drawBitmap(backBuffer.bitmap, offsetX , offsetY , bitmapPaint);

                if (scaleEnabled) {
                    canvas.restore();
                }


                // Resets the buffer's clip to its full size so the next frame's paint does not
                // inherit a clip left by this one.
                g.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            }

            // Until sceneReady is set, the pending runnable runs again after every drawn frame.
            if (!SceneManager.sceneReady && SceneManager.pendingRunnable != null) {
                SceneManager.pendingRunnable.run();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The touch handler is created on the first touch event and reused afterwards.
        if(touchOverlay == null) {
            touchOverlay = createTouchHandler();
        }
        return touchOverlay.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // All focus changes are ignored while Platform.detached is set.
        if (!Platform.detached) {
            if (focused == hasWindowFocus) {
                String message = "onWindowFocusChanged IGNORED twice!: " + hasWindowFocus;
            } else {
                String message = "onWindowFocusChanged: " + hasWindowFocus;
                if (hasWindowFocus) {
                    showNotify();
                    Platform.focusLost = false;
                    postInvalidate();
                } else if (!Platform.focusLost) {
                    Platform.focusLost = true;
                    hideNotify();
                }
                focused = hasWindowFocus;
            }
        }
    }

    /**
     * Looks up two pointer methods, on GLLib when useGLLib is set and on this class otherwise, to
     * learn the pointer count; any failure counts as one pointer.
     */
    public TouchOverlay createTouchHandler(){

        Method method = null;
        try {
            Class clazz = this.getClass();
            if (useGLLib) {
                clazz = Class.forName(getClass().getPackage().getName() + ".GLLib");
            }
            Method pointerMethod = clazz.getDeclaredMethod("Pointer_GetNumPointers");

            if (!pointerMethod.isAccessible()) {
                pointerMethod.setAccessible(true);
            }

            method = clazz.getDeclaredMethod("Pointer_SetCurrentPointer", Integer.TYPE);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }

            // invoke(this) is used, and the receiver is ignored when the method is static.
            pointerCount = (Integer) pointerMethod.invoke(this);
        } catch (Exception e) {
            pointerCount = 1;
        }

        // One pointer or a missing setter falls back to the single-touch handler. Otherwise the
        // SDK level picks: below 5 single-touch, 5 to 7 LegacyTouchOverlay, 8 and up
        // MultiTouchOverlay.
        if (pointerCount == 1 || method == null) {
            return new LegacyTouchHandler(this);
        }

        // Build.VERSION.SDK is a string, so it is parsed before the comparison.
        int version = Integer.parseInt(Build.VERSION.SDK);
        if (version < 5) {
            return new LegacyTouchHandler(this);
        } else if (version < 8) {
            return new LegacyTouchOverlay(this, method);
        } else {
            return new MultiTouchOverlay(this, method);
        }
    }

    /**
     * SDK levels below 5 get LegacyKeyHandler, which handles MENU without startTracking.
     */
    public KeyInput createKeyHandler(){
        int version = Integer.parseInt(Build.VERSION.SDK);
        if (version < 5) {
            return new LegacyKeyHandler(this);
        }
        return new KeyHandler(this);
    }

    public boolean isFullscreen() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isPaused() {
        return false;
    }

    public final void requestRepaint() {
        postInvalidate();
    }

    /**
     * Blocks the calling thread for about 15 ms; an interrupt just ends the wait early.
     */
    public final void sleepFrame() {
        try {
            Thread.sleep(15L);
        } catch (Exception e) {
        }
    }

    /**
     * Runs once per buffered frame while showDebug is set, counting frames and publishing the
     * count once 1000 ms have passed. For example, 59 counted frames plus the 60th call that
     * crosses the second set fps to 60 and restart the count. Memory figures are in KiB, with used
     * memory taken as total minus free.
     */
    public void drawDebugInfo(Graphics g) {
        long time = System.currentTimeMillis();
        if (time - fpsTimestamp >= 1000 ) {
            fps = frameCount + 1;
            frameCount = 0;
            fpsTimestamp = System.currentTimeMillis();
        } else {
            frameCount = frameCount + 1;
        }
        g.setColor(0);
        // A 180x32 box at top-left is filled first, behind the two text rows at y 2 and 17.
        g.fillRect(0, 0, 180, 32);
        g.setColor(16711680);
        long value = Runtime.getRuntime().freeMemory() / 1024L;
        long total = Runtime.getRuntime().totalMemory() / 1024L;
        long max = Runtime.getRuntime().maxMemory() / 1024L;
        g.drawString("FREE: " + value + ". TOLTAL: " + total + ". FPS : " + fps, 2, 2, 0);
        g.drawString("MEM: " + (total - value) + ". MAX: " + max, 2, 17, 0);
        String maxMemoryMessage = " Maximum Memory: " + max;
        String totalMemoryMessage = " Total Memory: " + total;
        String freeMemoryMessage = " Free Memory: " + value;
        String usedMemoryMessage = " Use Memory: " + (total - value);
        String fpsMessage = " FPS: " + fps;
    }

    @Override
    protected void sizeChanged(int width, int height) {
    }
}
