/*
 * Provides a live wallpaper that draws one fixed drawable, scaled to the surface size, when the
 * wallpaper becomes visible or its surface changes size. Decoding runs in two passes: bounds only
 * to choose a sample factor, then a subsampled decode that is finally scaled exactly to the
 * surface. The engine guards its bitmap with a lock shared by loading and drawing, and drops it
 * when the surface is destroyed.
 */
package com.caltaro.whistlephonefinder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class WhistleWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public static Bitmap loadScaledBitmap(Resources res, int rid, int width, int height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final Bitmap srcBitmap = decodeSampledBitmap(res, rid, width, height);

        // The result is exactly width by height, so the image's aspect ratio is not kept.
        return Bitmap.createScaledBitmap(srcBitmap, width, height, true);
    }

    private static Bitmap decodeSampledBitmap(Resources res, int rid, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, rid, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, rid, options);
    }

    /**
     * Divides by the shorter raw side. For a 3000 wide, 4000 high image into 1000 by 1000, w is
     * not above h, so round(3000/1000) gives 3; if neither side exceeds its target the factor
     * stays 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        // Raw height and width of image
        final int h = options.outHeight;
        final int w = options.outWidth;
        int inSampleSize = 1;

        if (h > height || w > width) {
            if (w > h) {
                inSampleSize = Math.round((float) h / (float) height);
            } else {
                inSampleSize = Math.round((float) w / (float) width);
            }
        }

        return inSampleSize;
    }



    private class WallpaperEngine extends Engine {
        private Bitmap wallpaper;
        private int width, height;
        private Paint paint = new Paint();
        private Object bitmapLock = new Object();
        private int pendingValue;

        public WallpaperEngine(){
            paint.setAntiAlias(true);
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10f);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if(visible){
                drawWallpaper();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // The bitmap is dropped here and reloaded in onSurfaceChanged when a surface comes
            // back.
            wallpaper=null;
            System.gc();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;
            // The scaled bitmap always matches the last requested size, so a change that keeps the
            // size reuses it.
            if(wallpaper==null || wallpaper.getWidth()!=width || wallpaper.getHeight()!=height)
                loadWallpaper(pendingValue);

            super.onSurfaceChanged(holder, format, width, height);
        }

        private void drawWallpaper(){
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try{
                // lockCanvas can return null when the surface is not ready, so drawing and
                // unlocking both check for null.
                c = holder.lockCanvas();
                synchronized (bitmapLock){
                    if(c!=null && wallpaper!=null){
                        c.drawBitmap(wallpaper, 0, 0, paint);
                    }
                }
            }finally {
                if(c!=null){
                    holder.unlockCanvasAndPost(c);
                }
            }
        }

        private void loadWallpaper(int value){
            synchronized(bitmapLock){
                // Decoding under the lock makes a concurrent drawWallpaper wait rather than draw
                // while the bitmap is replaced.
                wallpaper = loadScaledBitmap(getResources(), R.drawable.wall, width, height);
            }
            drawWallpaper();
        }

    }
}
