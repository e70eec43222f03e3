/*
 * Reads a whole asset file from the application context into a byte array and turns a read failure
 * into an unchecked exception whose message is the file name.
 */
package ralrarex.android.resource;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

/**
 * Reads the app's asset files.
 */
public class AssetLoader {

    public static final byte[] load(String file) {
        InputStream in = null;
        try {
            in = IApplication.getInstance().getContext().getAssets().open(file);
            return StreamUtil.readAll(in);
        } catch (IOException e) {
            throw new RuntimeException(file, e);
        } finally {
            if (in != null) {
                // A failed close is ignored, so it neither replaces the returned bytes nor hides
                // the exception already thrown.
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
