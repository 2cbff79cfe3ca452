package com.quadarix.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * DisplayUtils offers convenience methods for display purposes.
 * <p>
 */
final class DisplayUtils {
    /**
     * Static, so every DisplayUtils instance and the static helpers share the last density read.
     */
    private static float density = 1.0f;
    private static int maxTextureSize = 0;

    final Context context;
    final Resources resources;

    /**
     *  Constructor.
     *  @param context The connected context.
     */
    public DisplayUtils(Context context){
        this.context = context;
        this.resources = context.getResources();
        if(resources != null){
            density = getDisplayMetrics().density;
        }
    }

    /**
     * Converts density-independent pixels to pixels.
     * @param dpSize Size in Density-independent Pixels.
     * @return The size in pixels.
     */
    static int dpToPx(int dpSize) {
        // Truncates toward zero, e.g. 15 dp at density 1.5 gives 22.
        return (int) (dpSize * density);
    }

    /**
     * Returns the display density.
     * @return 1.0 = 160 dpi and scales up or down from here.
     */
    static float getDensity() {
        return density;
    }

    /**
     * Returns the current display metrics.
     * @return the display metrics.
     */
    final DisplayMetrics getDisplayMetrics() {
        return resources.getDisplayMetrics();
    }

    /**
     * Reads the density again, as it can change with the configuration.
     */
    final void onConfigurationChanged() {
        if (resources != null) {
            density = getDisplayMetrics().density;
        }
    }


    /**
     * Returns Size of the screen as a point.
     * @return Point containing width and height of screen.
     */
    final Point getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // From API 31 the size comes from the current window metrics; older versions use the
        // default display.
        if (Build.VERSION.SDK_INT >= 31) {
            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            return new Point(bounds.width(), bounds.height());
        } else {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size;
        }
    }


    /**
     * Refresh the display density.
     */
    final void refreshDensity() {
        // Needs the resources captured by the constructor; a later density change shows only after
        // this runs.
        DisplayMetrics dm = resources.getDisplayMetrics();
        density = dm.density;
    }

    /**
     * Query the device for its max texture size using a temporary pbuffer surface and GL context.
     * A positive result is cached.
     *
     * @return the max texture size.
     */
    static int queryMaxTextureSize() {
        // Check cache
        if (maxTextureSize > 0) {
            // Only a positive value is cached, so a zero result means the next call queries again.
            return maxTextureSize;
        }

        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        // The major and minor EGL version are written to version[0] and version[1].
        EGL14.eglInitialize(display, version, 0, version, 1);

        // Configure
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for one config that can render ES 2 into a pbuffer, because the query needs a
        // current context and no window surface exists here.
        EGL14.eglChooseConfig(display, new int[]{
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        }, 0, configs, 0, 1, configCount, 0);


        // Create surface
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[] {
            EGL14.EGL_WIDTH, 64,
            EGL14.EGL_HEIGHT, 64,
            EGL14.EGL_NONE
        }, 0);

        // Create context
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[] {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        }, 0);

        EGL14.eglMakeCurrent(display, surface, surface, context);

        // Query
        int[] maxTextureSizeArray = new int[1];
        GLES20.glGetIntegerv(3379, maxTextureSizeArray, 0);
        // The value is kept in the static cache before the GL objects are released.
        maxTextureSize = maxTextureSizeArray[0];

        // Unbinds first so the surface and context can be destroyed while no longer current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);

        return maxTextureSize;
    }
}
