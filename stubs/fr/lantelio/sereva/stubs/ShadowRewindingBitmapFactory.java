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
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowRewindingBitmapFactory extends ShadowBitmapFactory {
    /** Returns null, with outWidth and outHeight set, for inJustDecodeBounds. */
    @Implementation protected static Bitmap decodeFileDescriptor(FileDescriptor descriptor, Rect padding,
            BitmapFactory.Options options) {
        try {
            // The stream is left open: closing it would close the caller's descriptor.
            FileChannel channel = new FileInputStream(descriptor).getChannel();
            ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
            while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) { }
            return ShadowBitmapFactory.decodeByteArray(bytes.array(), 0, bytes.position(), options);
        } catch (IOException unreadable) {
            return null;
        }
    }
}
