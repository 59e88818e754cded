/*
 * Host fix for the Robolectric host, not a stand-in for anything of the app's: the framework's
 * APK signature check (PackageManager.getPackageArchiveInfo with GET_SIGNING_CERTIFICATES, which
 * UpdateManager uses) maps the APK through java.nio.DirectByteBuffer, a class the JDK does not let
 * Android's code reach. This reads the same bytes with a FileChannel and digests them the same way.
 */
package stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ApkDataHost {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(
            @org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // The channel is not closed: closing it would close the descriptor that the caller owns.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (bytes.hasRemaining()) {
            if (channel.read(bytes, position + bytes.position()) < 0) throw new java.io.EOFException();
        }
        bytes.flip();
        Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, bytes);
    }
}
