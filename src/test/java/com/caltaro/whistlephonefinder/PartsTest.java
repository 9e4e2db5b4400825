/*
 * Checks three entry points outside the main screen, each driven through Robolectric shadows. A
 * watch message must start WhistleService exactly once with the saved options, the widget's image
 * must open LoadingActivity, and the live wallpaper engine must draw its wall image stretched to
 * each new surface size.
 */
package com.caltaro.whistlephonefinder;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.service.wallpaper.WallpaperService;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wear message, the widget and the live wallpaper. */
public class PartsTest extends AppTest {

    @Test
    public void watchMessageStartsServiceOnceWithSavedOptionsAndAlertsAtOnce() {
        // Saved before the message arrives, so the started intent's WHISTLE_VIBRATE extra must
        // reflect it.
        prefs().putBoolean("SHARED_WHISTLE_VIBRATION", true);
        WearMessageListenerService wear = Robolectric.setupService(WearMessageListenerService.class);
        // A message on any other path must start nothing.
        wear.onMessageReceived(message("/other"));
        assertNull(shadowOf(app).getNextStartedService());

        wear.onMessageReceived(message("/FIND_PHONE"));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WhistleService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("WHISTLE_RUN_ONE", false));
        assertTrue(intent.getBooleanExtra("WHISTLE_VIBRATE", false));
        // The queue is empty after one pop, so one message starts the service once, not twice.
        assertNull(shadowOf(app).getNextStartedService());

        // Running the captured intent shows what it asks for: vibration right away while detection
        // stays off, so the service alerts without waiting for a whistle.
        ServiceController<WhistleService> service =
                Robolectric.buildService(WhistleService.class, intent).create().startCommand(0, 1);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
        assertFalse(detecting());
        service.destroy();
    }

    @Test
    public void widgetImageOpensTheApp() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The shadow creates a widget with this layout for the provider and returns its id;
        // getViewFor gives the views the provider set up, and the click fires the image's pending
        // intent.
        int id = shadowOf(widgets).createWidget(WhistleWidgetProvider.class, R.layout.whistle_appwidget);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.iv_widget).performClick();
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wallpaperDrawsTheWallImageScaledToTheSurface() throws Exception {
        WallpaperService.Engine engine =
                Robolectric.setupService(WhistleWallpaperService.class).onCreateEngine();
        // The wallpaper host allows drawing once it has attached the surface.
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        // The holder's lockCanvas gives null while this private flag is false, so the canvas below
        // could not be read.
        drawingAllowed.setAccessible(true);
        drawingAllowed.set(engine, true);
        // A portrait surface of 300 by 500 is the first size the engine sees.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 300, 500);
        Canvas canvas = engine.getSurfaceHolder().lockCanvas();
        // The shadow canvas keeps a text record of its draw calls; the wall drawable must fill the
        // surface exactly, with bitmap filtering on.
        assertEquals("Bitmap for resource:com.caltaro.whistlephonefinder:drawable/wall"
                + " scaled to 300 x 500 with filter true", shadowOf(canvas).getDescription());
        // Posting unlocks the holder, so the next lockCanvas can succeed.
        engine.getSurfaceHolder().unlockCanvasAndPost(canvas);

        // Swapping to 500 by 300 checks that the image is scaled again to the new size rather than
        // kept at the first one.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 500, 300);
        canvas = engine.getSurfaceHolder().lockCanvas();
        assertTrue(shadowOf(canvas).getDescription().endsWith("scaled to 500 x 300 with filter true"));
    }

    /**
     * A minimal event: only the path varies, and the request id, empty data and source node are
     * fixed.
     */
    private static MessageEvent message(final String path) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "watch"; }
        };
    }
}
