/*
 * Shows each bitmap that BitmapDownloadTask delivers in the ImageView given to the constructor,
 * replacing whatever image that view held.
 */
package app.reader.recording;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.columns.huiben.hbMain;

import app.consent.BitmapDownloadTask;

public class BitmapImageViewTarget implements BitmapDownloadTask.BitmapListener{
    public BitmapImageViewTarget(hbMain self, ImageView imageView){
        this.imageView = imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public final ImageView imageView;
}
