/*
 * Robolectric tests of Util.convert_NV21_to_RGB and the detector pipeline. The converter tests use
 * a 4x2 NV21 frame, with eight Y bytes followed by one V,U pair per 2x2 block, and check colour, a
 * quarter turn and mirroring pixel by pixel. The detector tests run ResultsFactory with the
 * default fast detector on drawn eye crops and faces, and ask the DecisionModule whether each
 * result counts.
 */
package net.garnetor.garnetor_android.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.host.Host;
import net.garnetor.host.Photos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {
    private GarnetorDetector detector;

    @Before
    public void setUp() throws Exception {
        new Host();
        detector = GarnetorDetectorFactory.defaultFastDetector();
    }

    /**
     * Opaque ARGB grey with all three channels set to y.
     */
    private static int grey(int y) {
        return 0xFF000000 | (y << 16) | (y << 8) | y;
    }

    /** A 4x2 frame: Y = 10, 20, ... 80 in reading order, grey (U = V = 128). */
    private static byte[] greyFrame() {
        byte[] f = new byte[12];
        for (int i = 0; i < 8; i++) f[i] = (byte) (10 * (i + 1));
        // Bytes 8 and 9 are V and U of the left block, and 10 and 11 those of the right block; 128
        // means zero chroma.
        for (int i = 8; i < 12; i++) f[i] = (byte) 128;
        return f;
    }

    @Test
    public void theConverterTurnsAnNv21FrameIntoOpaqueColours() {
        byte[] frame = greyFrame();
        frame[8] = (byte) 255;  // V of the left 2x2 block: red
        frame[0] = (byte) 200;  // its red goes past 255
        int[] out = new int[8];
        Util.convert_NV21_to_RGB(frame, 4, 2, out, 4, 2, 0, false);
        // Pixel 5 is column 1 of row 1, in the left block with Y = 60: red is 60 + 1.402 * (255 -
        // 128) = 238.05, so 238 within one.
        assertEquals(Math.round(60 + 1.402f * 127), Color.red(out[5]), 1);
        // Pixel 0 has Y = 200: red 200 + 178 clamps to 255, green 200 - 0.714 * 127 is about 109,
        // and blue stays 200 because U is 128.
        assertEquals(Color.rgb(255, 109, 200), out[0]);
        // Green for Y = 60 is 60 - 90.7, below zero, so it clamps to 0.
        assertEquals(0, Color.green(out[5]));
        assertEquals(60, Color.blue(out[5]));
        // out[2] lies in the right block, where V and U are both 128, so it stays plain grey of
        // its Y.
        assertEquals(grey(30), out[2]);
        assertEquals(grey(80), out[7]);
    }

    @Test
    public void theConverterTurnsAQuarterClockwiseIntoRowsOfTheFrameHeight() {
        int[] out = new int[8];
        Util.convert_NV21_to_RGB(greyFrame(), 4, 2, out, 4, 2, 1, false);
        // Each output pair is one source column read bottom row first; for example, column 0 gives
        // 50 then 10.
        int[] expected = {grey(50), grey(10), grey(60), grey(20), grey(70), grey(30), grey(80), grey(40)};
        assertArrayEquals(expected, out);
    }

    @Test
    public void theConverterMirrorsAFrontCameraFrame() {
        int[] out = new int[8];
        Util.convert_NV21_to_RGB(greyFrame(), 4, 2, out, 4, 2, 0, true);
        // Mirroring reverses each row: 10, 20, 30, 40 becomes 40, 30, 20, 10.
        int[] expected = {grey(40), grey(30), grey(20), grey(10), grey(80), grey(70), grey(60), grey(50)};
        assertArrayEquals(expected, out);
    }

    /**
     * A 64x64 brown square with a radius-20 circle of the given colour at its centre.
     */
    private static Bitmap eyeCrop(int centre) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(120, 90, 70));
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(centre);
        c.drawCircle(32, 32, 20, p);
        return b;
    }

    @Test
    public void anEyeWithAWhiteCentreIsGarnetorAndADarkOneIsNot() {
        ResultsFactory factory = new ResultsFactory(FaceDetectorFactory.fastInstance(), detector);
        DecisionModule decision = DecisionModuleFactory.defaultInstance();
        Results white = factory.resultsForImage(eyeCrop(Color.WHITE), true);
        Results dark = factory.resultsForImage(eyeCrop(Color.rgb(20, 20, 20)), true);
        assertTrue(decision.isGarnetor(white.getEyeModeProbs()));
        assertFalse(decision.isGarnetor(dark.getEyeModeProbs()));
    }

    @Test
    public void aDrawnFaceIsFoundAndItsWhitePupilMarksIt() {
        ResultsFactory factory = new ResultsFactory(FaceDetectorFactory.fastInstance(), detector);
        DecisionModule decision = DecisionModuleFactory.defaultInstance();
        Results white = factory.resultsForImage(Photos.face(400, 300, true), false);
        Results dark = factory.resultsForImage(Photos.face(400, 300, false), false);
        Results none = factory.resultsForImage(Photos.noFace(400, 300), false);
        assertEquals(1, white.getFaceResults().length);
        assertTrue(decision.showResultsToUser(white));
        assertFalse(decision.showResultsToUser(dark));
        Results.FaceResult flagged = white.getFaceResults()[0];
        // Two copies of the same flagged face still make the result shown.
        assertTrue(decision.showResultsToUser(new Results(new Results.FaceResult[] {flagged, flagged})));
        assertEquals(0, none.getFaceResults().length);
    }
}
