package app.consent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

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
            // listener may then receive the bitmap before the file exists. Otherwise the same saver
            // runs on this thread, so the file is written first.
            BitmapSaver saver = new BitmapSaver(this, bitmap, savePath, input);
            if (saveInBackground) {
                saver.start();
            } else {
                saver.run();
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
