/*
 * Classifies a bitmap into three probabilities using a native network built from the app's raw
 * model resource. The constructor reads the model bytes and keeps the handle returned by
 * allocNetwork. detect resizes the image to the network's input size, packs it into a reused RGB
 * byte buffer and hands the buffer and handle to evaluateWithNetwork. finalize frees the handle,
 * and the static block loads the native library only when Config.PREFERRED_DETECTOR is 1.
 */
package net.garnetor.garnetor_android.detector;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.ui.Application;

class CppGarnetorDetector implements GarnetorDetector {
    public enum Mode {
        kFastMode,
        kAccurateMode
    }

    public CppGarnetorDetector(Mode mode) {
        byte[] tinyModelBytes;
        try {
            // A missing or unreadable model is rethrown unchecked, so construction fails outright
            // instead of leaving a zero handle.
            tinyModelBytes = readRawResource(R.raw.pre_trained_networks);
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
        // Both modes load the same bytes and differ only in the first argument passed to
        // allocNetwork.
        switch(mode) {
            case kFastMode:
                m_networkHandle = allocNetwork(2, tinyModelBytes);
                break;
            case kAccurateMode:
                m_networkHandle = allocNetwork(10, tinyModelBytes);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        freeNetwork(m_networkHandle);
        m_networkHandle = 0;
    }

    @Override
    public Probabilities detect(Bitmap input, boolean manageImageLifetime) {
        int network_input_width = getNetworkInputImageWidth(m_networkHandle);
        int network_input_height = getNetworkInputImageHeight(m_networkHandle);
        // The buffer is allocated on first use and then reused, and its size assumes this handle's
        // input size never changes.
        if(m_byteArray == null)
            m_byteArray = new byte[network_input_width * network_input_height * 3];
        Bitmap scaled = Bitmap.createScaledBitmap(input, network_input_width, network_input_height, false);
        // ARGB_8888 lets getPixel return full 8-bit channels whatever the source config was.
        Bitmap converted = scaled.copy(Bitmap.Config.ARGB_8888, false);
        int k = 0;
        for(int y = 0; y < network_input_height; ++y) {
            for(int x = 0; x < network_input_width; ++x) {
                int color = converted.getPixel(x, y);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                // Pixels are stored row by row as interleaved R, G, B with alpha dropped; in a
                // 4-pixel-wide input, pixel (1, 2) starts at index (2 * 4 + 1) * 3 = 27. The byte
                // cast keeps the low 8 bits, so 200 is stored as -56.
                m_byteArray[k++] = (byte)r;
                m_byteArray[k++] = (byte)g;
                m_byteArray[k++] = (byte)b;
            }
        }
        converted.recycle();
        // Scaling returns the input itself when it is immutable and already the network size.
        if(scaled != input)
            scaled.recycle();
        float[] probabilities = new float[3];
        evaluateWithNetwork(
            m_networkHandle, m_byteArray,
            network_input_width, network_input_height, 
            probabilities
        );
        // The output order is normal, garnetor, pseudo, matching the Probabilities constructor.
        return new Probabilities(probabilities[0], probabilities[1], probabilities[2]);
    }

    private long m_networkHandle = 0;
    private byte[] m_byteArray = null;

    /**
     * Copies the whole resource in 16000-byte chunks until read returns -1, and closes the stream
     * even if a read throws.
     */
    private static byte[] readRawResource(int resourceID) throws IOException {
        InputStream inputStream = Application.getAppContext().getResources().openRawResource(resourceID);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 16000;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        try {
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }

    private static native long allocNetwork(int scanline_bytes, byte[] data);
    private static native void freeNetwork(long networkHandle);
    private static native void evaluateWithNetwork(
            long networkHandle,
            byte[] packed_rgb,
            int w, int h,
            float[] out_probabilities
    );
    private static native int getNetworkInputImageWidth(long networkHandle);
    private static native int getNetworkInputImageHeight(long networkHandle);
    
    static {
        if(Config.PREFERRED_DETECTOR == 1)
            System.loadLibrary("cpp_garnetor_detector");
    }
}
