package com.nordetor.mjxgnyyqsb.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Robolectric's bitmap decoding, with a phone's answer to a file it can't read yet (still being written): null. */
@Implements(BitmapFactory.class)
public class HostBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try {
            return ShadowBitmapFactory.decodeFile(pathName, options);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
