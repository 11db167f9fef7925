/*
 * Stand-in for BitmapFactory.decodeFileDescriptor under Robolectric's legacy graphics, which reads
 * on from the descriptor's position and closes it: reads the whole file from its start, leaving
 * the descriptor open and where it was, as Android does, and decodes the bytes as Robolectric does.
 */
package fr.lantelio.sereva.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowRewindingBitmapFactory extends ShadowBitmapFactory {
    /** Returns null, with outWidth and outHeight set, for inJustDecodeBounds. */
    @Implementation protected static Bitmap decodeFileDescriptor(FileDescriptor descriptor, Rect padding,
            BitmapFactory.Options options) {
        try {
            byte[] bytes = ShadowPdfProcessor.contents(descriptor);
            return ShadowBitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException unreadable) {
            return null;
        }
    }
}
