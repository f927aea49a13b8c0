/*
 * Keeps the latest screen-capture frame in one static bitmap and serves crops of it. refresh hides
 * the overlay, waits 80 ms, pulls the newest Image from the static reader and copies its first
 * plane into the bitmap. getColor clamps a touch point and hands the area around it to a PathView.
 * The bitmap is reused until the frame size changes, and getColorOld is a synchronous variant that
 * returns one pixel. All state is static and shared by every caller.
 */
package com.velvolix.loupe.ui.autoloupe;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.view.View;

import com.velvolix.loupe.util.UiUtil;

import java.nio.ByteBuffer;

public class GBData {
    /**
     * Assigned from outside this class. While it is null, refresh does nothing and getColorOld
     * returns -1.
     */
    public static ImageReader reader;
    private static Bitmap bitmap;
    /**
     * Size of the last frame copied; a change in size forces a new bitmap.
     */
    private static int oldheight = 0;
    private static int oldwidth = 0;
    private static final String TAG = "GBData";

    public static int getColor(View moveView, PathView screen_zoom, int x, int y) {
        // Nothing is drawn until refresh has filled the bitmap.
        if (UiUtil.isBitmapNotNull(bitmap)) {
            if (x < 0) {
                x = 0;
            }
            if (x > bitmap.getWidth() - 1) {
                x = bitmap.getWidth() - 1;
            }
            if (y < 0) {
                y = 0;
            }
            if (y > bitmap.getHeight() - 1) {
                y = bitmap.getHeight() - 1;
            }
            if (bitmap != null) {
                // The crop box spans RADIUS in each direction around the clamped point. For
                // example, RADIUS 300 and x 100 give left -50 and right 250, and clipBitmap then
                // trims the box to the bitmap.
                int left = x - PathView.RADIUS / 2;
                int top = y - PathView.RADIUS / 2;
                int right = PathView.RADIUS / 2 + x;
                int bottom = PathView.RADIUS / 2 + y;
                screen_zoom.setBitmap(clipBitmap(bitmap, left, top, right, bottom), x, y);
            } else {
                refresh(moveView, true);
            }
        }
        // The result is -1 in every case, so callers get the crop through screen_zoom and not
        // through this value.
        return -1;
    }

    private static Bitmap clipBitmap(Bitmap bitmap, int left, int top, int right, int bottom) {
        // Each edge is clamped into [0, size], so near a border the crop shrinks instead of
        // running outside; the left -50, right 250 case becomes a crop 250 pixels wide.
        if (left < 0) {
            left = 0;
        } else if (left > bitmap.getWidth()) {
            left = bitmap.getWidth();
        }
        if (top < 0) {
            top = 0;
        } else if (top > bitmap.getHeight()) {
            top = bitmap.getHeight();
        }
        if (right < 0) {
            right = 0;
        } else if (right > bitmap.getWidth()) {
            right = bitmap.getWidth();
        }
        if (bottom < 0) {
            bottom = 0;
        } else if (bottom > bitmap.getHeight()) {
            bottom = bitmap.getHeight();
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    public static void refresh(View moveView, boolean needInvisible) {
        if (reader == null) {
            return;
        }
        if (needInvisible) {
            // Alpha 0 keeps the overlay out of the captured frame, and every path through the
            // runnable restores it.
            moveView.setAlpha(0);
        }
        // The frame is read 80 ms later, after the overlay has been made transparent.
        moveView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Image image = reader.acquireLatestImage();
                // When there is no new frame, the old bitmap is kept and only the alpha is
                // restored.
                if (image == null) {
                    if (needInvisible) {
                        moveView.setAlpha(1);
                    }
                    return;
                }

                // --------解析图片------------
                int width = image.getWidth();
                int height = image.getHeight();
                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Plane rows can be padded beyond width × pixelStride, so the bitmap is widened by
                // that padding in pixels to let copyPixelsFromBuffer fit each row. For example,
                // width 1080, pixelStride 4 and rowStride 4352 give 32 bytes of padding and a
                // bitmap 1088 pixels wide.
                int rowPadding = rowStride - pixelStride * width;
                if (bitmap == null || oldwidth != width || oldheight != height) {
                    bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    oldwidth = width;
                    oldheight = height;
                }
                bitmap.copyPixelsFromBuffer(buffer);
                // Closing returns the Image to the reader, which can only hand out a limited
                // number of images at once.
                image.close();
                if (needInvisible) {
                    moveView.setAlpha(1);
                }
            }
        }, 80);
    }

    // ------------------老方法----------------------------
    public static int getColorOld(int x, int y) {
        if (reader == null) {
            Log.w(TAG, "getColor: reader is null");
            return -1;
        }
        Image image = reader.acquireLatestImage();
        if (image == null) {
            // With no new frame, the last copied bitmap answers. x and y must lie inside it,
            // because getPixel throws otherwise.
            if (bitmap != null) {
                return bitmap.getPixel(x, y);
            } else {
                Log.w(TAG, "getColor: image is null");
                return -1;
            }
        }
        // --------解析图片------------
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * width;
        if (bitmap == null || oldwidth != width || oldheight != height) {
            bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            oldwidth = width;
            oldheight = height;
        }
        bitmap.copyPixelsFromBuffer(buffer);
        image.close();
        return bitmap.getPixel(x, y);
    }
}
