/*
 * Classifies bitmaps with a TensorFlow model through native methods from the tensorflow_android
 * library, which is loaded when the class is first used. The constructor picks a configuration and
 * calls init, which hands the asset manager and model path to native code. detect then scales each
 * image to the 40x40 input size, runs classify, and turns the class index into a Probabilities
 * object.
 */
package net.garnetor.garnetor_android.detector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.ui.Application;

public class TfGarnetorDetector implements GarnetorDetector
{

    static {
        System.loadLibrary("tensorflow_android");
    }
    
    private native int init(AssetManager assetManager, String model_path, int input_size, String input_name, String output_name);
    public boolean init(int i_input_size, String i_input_name, String i_output_name, 
                                     String i_asset_model_path)
    {
        // The native init returns a negative value on failure; the model file is looked up among
        // the app's assets under this prefix.
        return init(Application.getAppContext().getAssets(), "file:///android_asset/"+i_asset_model_path,
            i_input_size, i_input_name, i_output_name) >= 0;
    }
    public native int classify(Bitmap input);

    
    public static String TAG = "TfGarnetorDetector";
    
    public enum Mode
    {
        kStandardMode
    }

    /**
     * Constructor
     * 
     * option - selects the model configuration to load. Unsupported modes
     *    throw an IllegalArgumentException.
     */
    public TfGarnetorDetector(Mode option)
    {
        boolean init_result = false;
        
        switch(option)
        {
            case kStandardMode:
            {
                // The input size given here matches the 40x40 scaling in detect.
                init_result = init(40, "input", "output", "train.pb");
            } break;
            default:
            {
                throw new IllegalArgumentException();
            }
        }
        
        // A failed init does not stop construction here; the message goes to
        // Config.throwIfDebugging.
        if (!init_result)
            Config.throwIfDebugging("Detector init failed");
    }
    
    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
    }

    private void saveImg(String fileName, Bitmap bmp) {
        File folder = Application.getAppContext().getExternalFilesDir("imgs");
        // Every call writes the same file name, so each saved image replaces the previous one; an
        // IOException is printed, not thrown.
        File file = new File(folder, "" + File.separator + fileName);
        System.out.println(
                "Saved image to " + file.getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public Probabilities detect(Bitmap i_image, boolean manage_image_lifetime)
    {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(i_image, 40, 40, false);
        // Scaling returns the input itself when it is immutable and already 40x40; it is then
        // recycled only at the end, and only when manage_image_lifetime is true.
        if (manage_image_lifetime && scaledBitmap != i_image) {
            i_image.recycle();
        }
        float probabilities[] = new float[3];
        int cls = classify(scaledBitmap);
        // Saved after classify and before the scaled bitmap may be recycled, since a recycled
        // bitmap cannot be compressed.
        saveImg("scaled_eye.jpg",scaledBitmap);
        if (manage_image_lifetime || scaledBitmap != i_image)
            scaledBitmap.recycle();
        // The classes map to one-hot values: class 0 sets the second value, class 1 the first, and
        // any other index leaves all three at 0.
        if (cls == 0) {
            probabilities[1] = 1.f;
        } else if (cls == 1) {
            probabilities[0] = 1.f;
        }
        
        return new Probabilities(probabilities[0], probabilities[1], probabilities[2]);
    }
}
