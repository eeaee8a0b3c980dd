package eu.fenteno.mogulib2.svg;

import android.content.res.AssetManager;

import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.svglib.SvgReader;
import eu.fenteno.svglib.SvgReaderListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class with function to draw SVG.
 */
public class SvgUtil {

    /**
     * log tag
     */
    private static final String TAG = "SvgUtil";

    /**
     * Draws a SVG data with its path instructions.
     *
     * @param assetManager asset manager to open the SVG
     * @param listener     listener receiving the SVG instructions
     * @param inputPath    input path for the SVG
     */
    public static void drawSvg(AssetManager assetManager,
                               SvgReaderListener listener, String inputPath) {
        // Stays null if open fails, which is why close is guarded.
        InputStream is = null;

        try {
            is = assetManager.open(inputPath);
            // The reader feeds its events to the listener while it reads the stream.
            SvgReader reader = new SvgReader(listener);
            reader.read(is);
        } catch (IOException ioe) {
            Log.e(TAG, "Can't read SVG: " + inputPath, ioe);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't read SVG: " + inputPath, e);
                }
            }
        }
    }

}
