// Stand-ins for the device, for Robolectric: with them an APK file is parsed and its v2/v3
// signatures verified by the framework's own code, as on a phone.
package device

import android.content.pm.SigningInfo
import android.os.incremental.IncrementalManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor

/**
 * The framework memory-maps an APK through an Android-only DirectByteBuffer constructor; answering
 * true here makes it read the file instead.
 */
@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
  companion object {
    /**
     * Always true here; Android answers true only for files on incremental storage.
     */
    @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor) = true
  }
}

/**
 * Replaces Robolectric's own shadow, which answers null for apkContentsSigners, so that the
 * framework's real class answers.
 */
@Implements(SigningInfo::class)
class ShadowSigningInfo
