/*
 * Defines the face-detection contract and the mutable Face and Eye boxes it returns. A detector
 * builds boxes in the coordinates of the image it analysed, calls applyScaleFactor to map them to
 * the original image, then calls clipToBounds to round them and keep them inside that image. After
 * clipping, either eye may be null if it ended up under 10 pixels in width or height. getRect and
 * cropFromImage then work on the final boxes.
 */
package net.garnetor.garnetor_android.detector;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface FaceDetector {
    class Face {
        public float getX() { return m_x; }
        public float getY() { return m_y; }
        public float getW() { return m_w; }
        public float getH() { return m_h; }
        /**
         * Corners are truncated toward zero; after clipToBounds they are whole numbers, so the
         * rectangle matches the box exactly.
         */
        public Rect getRect() {
            return
                new Rect(
                    (int)m_x,
                    (int)m_y,
                    (int)(m_x + m_w),
                    (int)(m_y + m_h)
                );
        }
        /**
         * Bitmap.createBitmap throws if the region falls outside the image, so the box should
         * already be clipped against this image.
         */
        public Bitmap cropFromImage(Bitmap image) {
            return
                Bitmap.createBitmap(
                    image,
                    (int)Math.ceil(m_x),
                    (int)Math.ceil(m_y),
                    (int)Math.ceil(m_w),
                    (int)Math.ceil(m_h)
                );
        }
        public Eye getLeftEye() { return m_left_eye; }
        public Eye getRightEye() { return m_right_eye; }
        /**
         * Dividing works because the factor is scaled size over original size: with factor 0.5, a
         * box at x 30 and width 40 becomes x 60 and width 80.
         */
        public void applyScaleFactor(float scaleFactor) {
            m_x /= scaleFactor;
            m_y /= scaleFactor;
            m_w /= scaleFactor;
            m_h /= scaleFactor;
            m_left_eye.applyScaleFactor(scaleFactor);
            m_right_eye.applyScaleFactor(scaleFactor);
        }
        /**
         * Rounds, clamps the position to [0, w] and [0, h], limits the sizes to the same ranges,
         * then shrinks each size so the far edge stays inside: with w 100, x 90 and width 30, the
         * width becomes 10.
         */
        public void clipToBounds(int w, int h) {
            // sometimes passed values are floating point!
            m_x = Math.round(m_x);
            m_y = Math.round(m_y);
            m_w = Math.round(m_w);
            m_h = Math.round(m_h);
            // continue w/ clipping
            if(m_x < 0)
                m_x = 0;
            if(m_y < 0)
                m_y = 0;
            if(m_x > w)
                m_x = w;
            if(m_y > h)
                m_y = h;
            if(m_w < 0)
                m_w = 0;
            if(m_h < 0)
                m_h = 0;
            if(m_w > w)
                m_w = w;
            if(m_h > h)
                m_h = h;
            if(m_x + m_w > w)
                m_w = w - m_x;
            if(m_y + m_h > h)
                m_h = h - m_y;
            m_left_eye.clipToBounds(w, h);
            m_right_eye.clipToBounds(w, h);
            // Eyes under 10 pixels in either dimension are discarded, so getLeftEye and
            // getRightEye can return null afterwards.
            if(m_left_eye.isTooSmall())
                m_left_eye = null;
            if(m_right_eye.isTooSmall())
                m_right_eye = null;
        }
        /**
         * Package-private, so only code in this package can build faces.
         */
        Face(float x, float y, float w, float h, Eye left, Eye right) {
            m_x = x;
            m_y = y;
            m_w = w;
            m_h = h;
            m_left_eye = left;
            m_right_eye = right;
        }
        private float m_x, m_y, m_w, m_h;
        private Eye m_left_eye;
        private Eye m_right_eye;
    }

    class Eye {
        public float getX() { return m_x; }
        public float getY() { return m_y; }
        public float getW() { return m_w; }
        public float getH() { return m_h; }
        public Bitmap cropFromImage(Bitmap image) {
            return
                Bitmap.createBitmap(
                    image,
                    (int)Math.ceil(m_x),
                    (int)Math.ceil(m_y),
                    (int)Math.ceil(m_w),
                    (int)Math.ceil(m_h)
                );
        }
        public void applyScaleFactor(float scaleFactor) {
            m_x /= scaleFactor;
            m_y /= scaleFactor;
            m_w /= scaleFactor;
            m_h /= scaleFactor;
        }
        /**
         * Uses the same rounding and clamping as Face.clipToBounds.
         */
        public void clipToBounds(int w, int h) {
            // sometimes passed values are floating point!
            m_x = Math.round(m_x);
            m_y = Math.round(m_y);
            m_w = Math.round(m_w);
            m_h = Math.round(m_h);
            // continue w/ clipping
            if(m_x < 0)
                m_x = 0;
            if(m_y < 0)
                m_y = 0;
            if(m_x > w)
                m_x = w;
            if(m_y > h)
                m_y = h;
            if(m_w < 0)
                m_w = 0;
            if(m_h < 0)
                m_h = 0;
            if(m_w > w)
                m_w = w;
            if(m_h > h)
                m_h = h;
            if(m_x + m_w > w)
                m_w = w - m_x;
            if(m_y + m_h > h)
                m_h = h - m_y;
        }
        /**
         * A dimension of exactly 10 is large enough.
         */
        public boolean isTooSmall() {
            return m_w < 10 || m_h < 10;
        }
        Eye(float x, float y, float w, float h) {
            m_x = x;
            m_y = y;
            m_w = w;
            m_h = h;
        }
        private float m_x, m_y, m_w, m_h;
    }

    Face[] detect(Bitmap input);
}
