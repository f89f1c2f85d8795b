package net.garnetor.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

/** Test pictures: drawn faces with a white or a dark pupil, and their photo-store entries. */
public class Photos {
    public static final int SKIN = Color.rgb(224, 172, 140);

    /** A face on a blue background; the left eye's pupil is white when whitePupil. */
    public static Bitmap face(int width, int height, boolean whitePupil) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(60, 90, 160));
        Paint p = new Paint();
        p.setColor(SKIN);
        float bw = width * 0.4f, bh = height * 0.6f, left = (width - bw) / 2, top = height * 0.2f;
        c.drawRect(new RectF(left, top, left + bw, top + bh), p);
        float eyeY = top + 0.4f * bh, r = 0.11f * bw;
        p.setColor(whitePupil ? Color.WHITE : Color.rgb(30, 20, 20));
        c.drawCircle(width / 2f - 0.2f * bw, eyeY, r, p);
        p.setColor(Color.rgb(30, 20, 20));
        c.drawCircle(width / 2f + 0.2f * bw, eyeY, r, p);
        return b;
    }

    /** A picture with no face in it. */
    public static Bitmap noFace(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(40, 120, 60));
        return b;
    }

    /** Puts the picture into the photo store as the camera app would; returns its id. */
    public static int insert(Bitmap bitmap, long dateTakenMillis) {
        String uri = MediaStore.Images.Media.insertImage(Host.context().getContentResolver(),
                bitmap, "photo", null);
        int id = (int) ContentUris.parseId(Uri.parse(uri));
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATE_TAKEN, dateTakenMillis);
        Host.context().getContentResolver().update(Uri.parse(uri), v, null, null);
        return id;
    }

    /** The picture as an NV21 camera frame (full-range BT.601). */
    public static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x], r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
                out[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * bl);
                if (x % 2 == 0 && y % 2 == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) clamp(128 + 0.5 * r - 0.4187 * g - 0.0813 * bl);
                    out[i + 1] = (byte) clamp(128 - 0.1687 * r - 0.3313 * g + 0.5 * bl);
                }
            }
        }
        return out;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
