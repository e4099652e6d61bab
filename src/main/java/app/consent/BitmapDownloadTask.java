package app.consent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a bitmap from params[0], saves it to params[1], and hands the bitmap to listener on the
 * main thread.
 */
public class BitmapDownloadTask extends AsyncTask {
    public final app.consent.BitmapDownloadTask.BitmapListener listener;
    public final boolean saveInBackground;

    @Override
    public Object doInBackground(Object[] objects) {
        String[] params = {(String) objects[0], (String) objects[1]};
        String imgUrl = params[0];
        String savePath = params[1];
        Bitmap bitmap = null;
        try {
            InputStream input = new URL(imgUrl).openStream();
            bitmap = BitmapFactory.decodeStream(input);
            // In background mode, writing and closing the stream move to a BitmapSaver thread. The
            // listener may then receive the bitmap before the file exists.
            if (saveInBackground) {
                BitmapSaver saver = new BitmapSaver(this, bitmap, savePath, input);
                saver.start();
            } else {
                try {
                    if (bitmap.getByteCount() > 0) {
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        // Same format rule as BitmapSaver: only a lowercase ".png" suffix gives PNG.
                        if (savePath.endsWith(".png"))
                            format = Bitmap.CompressFormat.PNG;
                        File file = new File(savePath);
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            bitmap.compress(format, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                } finally {
                    input.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If opening the URL throws, bitmap stays null and the listener receives null.
        return bitmap;
    }

    @Override
    public void onPostExecute(Object o) {
        Bitmap bitmap = (Bitmap) o;
        // listener is called without a null check, so it must be non-null.
        listener.onBitmapLoaded(bitmap);
    }

    public BitmapDownloadTask(app.consent.BitmapDownloadTask.BitmapListener listener, boolean saveInBg) {
        this.listener = listener;
        this.saveInBackground = saveInBg;
    }

    public interface BitmapListener {
        void onBitmapLoaded(Bitmap bmp);
    }
}
