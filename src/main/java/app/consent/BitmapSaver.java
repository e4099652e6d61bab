/*
 * Writes a decoded bitmap to a file path and then closes the stream it was decoded from, either on
 * its own thread through start or inline through run. The file is JPEG unless the path ends in
 * ".png", and that check is case-sensitive, so ".PNG" still gives JPEG.
 */
package app.consent;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapSaver extends Thread {
    public final Bitmap bitmap;
    public final String path;
    public final InputStream source;

    public BitmapSaver(BitmapDownloadTask task, Bitmap bitmap, String path, InputStream source) {
        super();
        this.bitmap = bitmap;
        this.path = path;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            // A null bitmap throws here. The catch logs it and the finally block still closes the
            // source stream.
            if (bitmap.getByteCount() > 0) {
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                if (path.endsWith(".png"))
                    format = Bitmap.CompressFormat.PNG;
                File file = new File(path);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(format, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                source.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
