/*
 * Host fixes for the Robolectric host, not stand-ins for anything of the app's, so that the
 * framework's own APK signature check (PackageManager.getPackageArchiveInfo with
 * GET_SIGNING_CERTIFICATES, which UpdateManager uses) works on a JDK: the check maps the APK
 * through java.nio.DirectByteBuffer, a class the JDK does not let Android's code reach, so this
 * reads the same bytes with a FileChannel and digests them the same way; and Robolectric's own
 * SigningInfo shadow drops the signers that the check found (Signers).
 */
package stubs;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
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

    /** A SigningInfo made by the framework gives the signers of its SigningDetails. */
    @Implements(SigningInfo.class)
    public static class Signers extends ShadowSigningInfo {
        @RealObject private SigningInfo signing;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            SigningDetails details = ReflectionHelpers.getField(signing, "mSigningDetails");
            return set != null || details == null ? set : details.getSignatures();
        }
    }
}
