/*
 * Draws an image with detection results over it. Callers supply a background bitmap, a status
 * text, and Results with a scale factor through the setters. onDraw paints them in that order: a
 * box around each face, and for each eye a box and a label tile coloured normal or garnetor
 * according to DecisionModule.isGarnetor. Detector coordinates are multiplied by the scale factor
 * before drawing. Every constructor calls init, which builds the paints and the two label bitmaps
 * once.
 */
package net.garnetor.garnetor_android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.detector.DecisionModule;
import net.garnetor.garnetor_android.detector.DecisionModuleFactory;
import net.garnetor.garnetor_android.detector.FaceDetector;
import net.garnetor.garnetor_android.detector.GarnetorDetector;
import net.garnetor.garnetor_android.detector.Results;
import net.garnetor.garnetor_android.model.Constants;

public class ScreenOverlayView extends View
{
    private static final String TAG = "ScreenOverlayView";

    private String m_text = null;
    private TextPaint m_textPaint = null;

    /**
     * Owned by this view: setBitmap recycles the previous bitmap when a new one is set.
     */
    private Bitmap m_bitmap = null;

    private final DecisionModule m_decisionModule = DecisionModuleFactory.defaultInstance();
    private Results m_results = null;
    /**
     * Multiplies detector coordinates into view pixels; 1.0 leaves them unchanged.
     */
    private float m_scaledFactor = 1.0f;

    private Paint m_facePaint = null;
    private Paint m_normalEyePaint = null;
    private Paint m_garnetorEyePaint = null;

    /**
     * Pre-rendered 175x70 label tiles, scaled to each eye's width when drawn.
     */
    private Bitmap m_normalBitmap = null;
    private Bitmap m_garnetorBitmap = null;

    public ScreenOverlayView(Context context)
    {
        super(context);
        init(null, 0);
    }

    public ScreenOverlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public ScreenOverlayView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        m_textPaint = new TextPaint();
        m_textPaint.setColor(Color.RED);
        m_textPaint.setTextSize(50);
        m_textPaint.setTextAlign(Paint.Align.CENTER);

        // Stroke width is 5 dp in pixels plus 0.5; for example, density 2 gives 10.5.
        final float scale = getResources().getDisplayMetrics().density;
        float thickness = scale * 5.0f + 0.5f;

        int color_face = Constants.SCREENING_MODE_FACE_PAINT_COLOR;
        int color_normal = Constants.SCREENING_MODE_NORMAL_PAINT_COLOR;
        int color_garnetor = Constants.SCREENING_MODE_GARNETOR_PAINT_COLOR;

        m_facePaint = new Paint();
        m_facePaint.setStyle(Paint.Style.STROKE);
        m_facePaint.setColor(color_face);
        m_facePaint.setStrokeWidth(thickness);

        m_normalEyePaint = new Paint();
        m_normalEyePaint.setStyle(Paint.Style.STROKE);
        m_normalEyePaint.setColor(color_normal);
        m_normalEyePaint.setStrokeWidth(thickness);

        m_garnetorEyePaint = new Paint();
        m_garnetorEyePaint.setStyle(Paint.Style.STROKE);
        m_garnetorEyePaint.setColor(color_garnetor);
        m_garnetorEyePaint.setStrokeWidth(thickness);

        m_normalBitmap = createBitmapFromText(getContext().getString(R.string.screen_label_normal), 175, 70, color_normal);
        m_garnetorBitmap = createBitmapFromText(getContext().getString(R.string.screen_label_garnetor), 175, 70, color_garnetor);
    }

    private Bitmap createBitmapFromText(String text, int width, int height, int backgroundColor)
    {
        Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Grows the text size by 2, starting at 3, until the text is wider than width minus 10,
        // then steps back one increment. With width 175 the limit is 165, so if size 43 is the
        // first to exceed it, 41 is used. Only the width is fitted; the height is not checked.
        int textSize = 3;
        while (true)
        {
            textPaint.setTextSize(textSize);
            float measureTextWidth = textPaint.measureText(text);
            if (measureTextWidth > width - 10)
            {
                textSize -= 2;
                break;
            }
            else
            {
                textSize += 2;
            }
        }

        textPaint.setTextSize(textSize);

        Rect textBound = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBound);
        int textHeight = textBound.height();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        // Horizontal centring comes from the CENTER alignment. The baseline sits half the text
        // height below the middle: with height 70 and a text height of 30 it lands at 35 + 15 =
        // 50. All of this uses integer division.
        canvas.drawText(text, width/2, height/2+textHeight/2, textPaint);

        return bitmap;
    }

    private void drawRectToCanvas(float x, float y, float w, float h, Canvas canvas, Paint paint)
    {
        // Scales the detector-space position and size separately, so the box keeps its shape at
        // any factor.
        float left = x * m_scaledFactor;
        float top = y * m_scaledFactor;
        float right = left + w * m_scaledFactor;
        float bottom = top + h * m_scaledFactor;
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void drawLabelAboveRect(float x, float y, float w, float h, Canvas canvas, Bitmap labelBitmap)
    {
        float actualX = x * m_scaledFactor;
        float actualY = y * m_scaledFactor;
        float actualW = w * m_scaledFactor;
        // The label keeps the tile's aspect ratio: with a 175x70 tile, a scaled width of 100 gives
        // a height of 40.
        float actualH = actualW * labelBitmap.getHeight() / labelBitmap.getWidth();

        // The label's bottom edge sits on the box's top edge, so it appears just above the eye.
        // The null source rect means the whole tile is stretched into place.
        canvas.drawBitmap(labelBitmap, null, new RectF(actualX, actualY - actualH, actualX + actualW, actualY - actualH + actualH), null);
    }

    /**
     * An eye is drawn only when both its position and its probabilities exist; the colour and
     * label follow isGarnetor.
     */
    private void drawEye(Canvas canvas, FaceDetector.Eye eye, GarnetorDetector.Probabilities probabilities)
    {
        if (eye != null && probabilities != null)
        {
            if (m_decisionModule.isGarnetor(probabilities))
            {
                drawRectToCanvas(eye.getX(), eye.getY(), eye.getW(), eye.getH(), canvas, m_garnetorEyePaint);
                drawLabelAboveRect(eye.getX(), eye.getY(), eye.getW(), eye.getH(), canvas, m_garnetorBitmap);
            }
            else
            {
                drawRectToCanvas(eye.getX(), eye.getY(), eye.getW(), eye.getH(), canvas, m_normalEyePaint);
                drawLabelAboveRect(eye.getX(), eye.getY(), eye.getW(), eye.getH(), canvas, m_normalBitmap);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The background is drawn unscaled at the origin, then the text, then the boxes, so boxes
        // end up on top.
        if (m_bitmap != null)
        {
            canvas.drawBitmap(m_bitmap, 0, 0, null);
        }

        if (m_text != null)
        {
            // The text's baseline sits at the view's centre, horizontally centred by the paint's
            // alignment.
            canvas.drawText(m_text, getWidth()/2, getHeight()/2, m_textPaint);
        }

        if (m_results != null)
        {
            for (Results.FaceResult results_face : m_results.getFaceResults())
            {
                // Null face results, and face results without a face, are skipped.
                if (results_face != null)
                {
                    FaceDetector.Face face = results_face.getFace();
                    if (face != null)
                    {
                        drawRectToCanvas(face.getX(), face.getY(), face.getW(), face.getH(), canvas, m_facePaint);
                        drawEye(canvas, face.getLeftEye(), results_face.getLeftProbabilities());
                        drawEye(canvas, face.getRightEye(), results_face.getRightProbabilities());
                    }
                }
            }
        }
    }

    /**
     * None of the setters calls invalidate, so a change appears only on the next onDraw.
     */
    public void setText(String text)
    {
        m_text = text;
    }

    public void setBitmap(Bitmap bitmap)
    {
        // The previous bitmap is recycled, so callers must not keep using a bitmap after replacing
        // it here.
        if (m_bitmap != null)
        {
            m_bitmap.recycle();
        }
        m_bitmap = bitmap;
    }

    /**
     * scaled_factor must map the coordinate space the results were detected in onto this view's
     * pixels.
     */
    public void setResults(Results results, float scaled_factor)
    {
        m_results = results;
        m_scaledFactor = scaled_factor;
    }
}
