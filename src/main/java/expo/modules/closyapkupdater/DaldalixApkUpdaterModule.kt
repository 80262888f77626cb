/*
 * Downloads an update APK into a private cache folder, checks it, and opens the Android package
 * installer on it. The checks are SHA-256, package name, build number, signer and minimum SDK, all
 * compared against the running app. JavaScript calls prepare first, then launchInstaller with the
 * same version and hash. Both queue their file work on one single-thread worker, so a download and
 * an install check never overlap. busy allows one prepare at a time, cancelled stops loops at
 * their next check, generation lets launchInstaller detect a later cancel, and connection lets
 * other threads disconnect the live download.
 */
package expo.modules.closyapkupdater

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DaldalixApkUpdaterModule : Module() {
  /**
   * Single thread, so prepare and launchInstaller's verification run strictly in submission order.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  private val cancelled = AtomicBoolean(false)
  /**
   * Bumped by cancel and OnDestroy; launchInstaller captures it before queueing and compares it
   * again on the main thread.
   */
  private val generation = AtomicLong(0)
  /**
   * 512 MiB cap, applied to Content-Length, to bytes actually read, and to the file length in
   * verify.
   */
  private val maxBytes = 512L * 1024L * 1024L
  /**
   * Free space that must still remain after writing, so the download cannot fill the device.
   */
  private val reserveBytes = 20L * 1024L * 1024L
  /**
   * Written by the worker and disconnected from cancel or OnDestroy on other threads, so it must
   * be visible across threads.
   */
  @Volatile private var connection: HttpURLConnection? = null

  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  /**
   * Evaluated on every access, so the folder is recreated if it was removed; failure throws
   * ERR_APK_STORAGE.
   */
  private val directory get() = File(context.cacheDir, "daldalix-updates").apply { if (!exists() && !mkdirs()) fail("STORAGE", "Cannot create private update directory") }

  override fun definition() = ModuleDefinition {
    Name("DaldalixApkUpdater")
    Events("progress")
    // shutdownNow also interrupts the worker, and later prepare or launchInstaller calls can no
    // longer queue work.
    OnDestroy { generation.incrementAndGet(); cancelled.set(true); connection?.disconnect(); worker.shutdownNow() }

    // busy is not cleared here; the running prepare clears it in its finally. cancelled stays true
    // until the next prepare resets it, so launchInstaller fails with CANCELLED until then.
    Function("cancel") { generation.incrementAndGet(); cancelled.set(true); connection?.disconnect() }
    AsyncFunction("canInstall") { canInstall() }
    AsyncFunction("openInstallSettings") {
      val activity = appContext.currentActivity ?: fail("PERMISSION", "Activity unavailable")
      try { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))) } catch (e: Exception) { fail("PERMISSION", "Cannot open installation settings", e) }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("prepare") { downloadUrl: String, version: Int, hash: String, promise: Promise ->
      if (!busy.compareAndSet(false, true)) {
        promise.reject("ERR_APK_BUSY", "An update is already running", null)
      } else {
        cancelled.set(false)
        worker.execute {
          // The finally always clears busy before the promise settles, so a failed or cancelled run
          // does not block the next prepare.
          var settle = { promise.resolve(null) }
          // CodedExceptions keep their own code, such as ERR_APK_CHECKSUM. Any other exception
          // becomes ERR_APK_CANCELLED when cancelled is set, since a disconnect usually surfaces
          // as an IOException, and ERR_APK_DOWNLOAD otherwise.
          try { prepare(downloadUrl, version, hash) } catch (e: CodedException) { settle = { promise.reject(e.code, e.message, e) } } catch (e: Exception) { val code = "ERR_APK_${if (cancelled.get()) "CANCELLED" else "DOWNLOAD"}"; settle = { promise.reject(code, "Update download failed", e) } } finally { connection?.disconnect(); connection = null; busy.set(false) }
          settle()
        }
      }
    }

    AsyncFunction("launchInstaller") { version: Int, hash: String, promise: Promise ->
      val requestedGeneration = generation.get()
      worker.execute {
        try {
          // verify rehashes and rechecks the cached file, because it may have changed since
          // prepare; on any failure it deletes the file.
          ensureActive(); val file = apkFile(version, hash); verify(file, version, hash)
          Handler(Looper.getMainLooper()).post {
            try {
              // Catches a cancel that arrived between the worker's check and this posted block.
              if (requestedGeneration != generation.get()) fail("CANCELLED", "Update cancelled")
              // The APK, including its signature, was already verified on the worker; the installer is started here on the main thread.
              ensureActive()
              if (!canInstall()) fail("PERMISSION", "Installation permission is required")
              val activity = appContext.currentActivity ?: fail("INSTALLER", "Activity unavailable")
              val uri = FileProvider.getUriForFile(context, "${context.packageName}.daldalix.updates", file)
              activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, since the file lives in
                // this app's private cache.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri("${context.applicationInfo.loadLabel(context.packageManager)} update", uri)
              })
              promise.resolve(null)
            } catch (e: CodedException) { promise.reject(e.code, e.message, e) } catch (e: Exception) { promise.reject("ERR_APK_INSTALLER", "Cannot open Android installer", e) }
          }
        } catch (e: CodedException) { promise.reject(e.code, e.message, e) } catch (e: Exception) { promise.reject("ERR_APK_INVALID", "Cannot validate cached APK", e) }
      }
    }
  }

  /**
   * Every code gets the ERR_APK_ prefix, so fail("STORAGE", …) rejects with ERR_APK_STORAGE.
   */
  private fun fail(code: String, message: String, cause: Throwable? = null): Nothing = throw CodedException("ERR_APK_$code", message, cause)
  /**
   * Before Android 8 there is no per-app install permission to check, so this is true there.
   */
  private fun canInstall() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
  private fun ensureActive() { if (cancelled.get()) fail("CANCELLED", "Update cancelled") }

  private fun apkFile(version: Int, hash: String): File {
    // The hash must be exactly 64 hex characters. Version 42 with hash "AB…" gives "42-ab….apk",
    // so the name is independent of the hash's case.
    if (version <= 0 || !hash.matches(Regex("[a-fA-F0-9]{64}"))) fail("INVALID", "Invalid release metadata")
    return File(directory, "$version-${hash.lowercase(Locale.ROOT)}.apk")
  }

  private fun validateUrl(url: URL) {
    // Requires https, the one allowed host, no explicit port, no user info, a path under
    // /downloads/ ending in .apk, and no fragment. A query string is not checked.
    if (url.protocol != "https" || url.host != "app-updates.example" || url.port != -1 || url.userInfo != null || !url.path.startsWith("/downloads/") || !url.path.endsWith(".apk") || url.ref != null) {
      fail("INVALID", "Only the official HTTPS APK location is allowed")
    }
  }

  /**
   * Numbers are sent as Double for the JavaScript side; total is -1 when the server gives no
   * length.
   */
  private fun progress(phase: String, downloaded: Long = 0, total: Long = 0) = sendEvent(
    "progress", mapOf("phase" to phase, "downloaded" to downloaded.toDouble(), "total" to total.toDouble())
  )

  private fun availableBytes(): Long = StatFs(directory.absolutePath).availableBytes

  private fun prepare(downloadUrl: String, version: Int, hash: String) {
    validateUrl(URL(downloadUrl))
    val destination = apkFile(version, hash)
    // Removes every other file, including stale .part files and older APKs, so only one update is
    // kept.
    directory.listFiles()?.filter { it != destination }?.forEach { it.delete() }
    // An already cached APK is only re-verified, not downloaded again.
    if (destination.exists()) { progress("verifying"); verify(destination, version, hash); progress("ready"); return }
    // Before the size is known, at least the reserve plus 1 MiB must be free.
    if (availableBytes() < reserveBytes + (1024L * 1024L)) fail("STORAGE", "Insufficient storage")

    val part = File(directory, "${destination.name}.part")
    try {
      var target = URL(downloadUrl)
      var redirects = 0
      // Redirects are followed manually so every hop is checked against the allowed location.
      while (true) {
        // The counter is checked before each request, so at most six redirects are followed before
        // failing.
        if (redirects >= 6) fail("DOWNLOAD", "Too many redirects")
        ensureActive(); validateUrl(target)
        connection = (target.openConnection() as HttpURLConnection).apply {
          instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 30_000
          setRequestProperty("Accept-Encoding", "identity"); setRequestProperty("Accept", "application/vnd.android.package-archive")
        }
        val status = connection!!.responseCode
        if (status in listOf(301, 302, 303, 307, 308)) {
          val location = connection!!.getHeaderField("Location") ?: fail("DOWNLOAD", "Invalid redirect")
          // A relative Location resolves against the current URL; the new target is validated at
          // the top of the loop.
          connection!!.disconnect(); target = URL(target, location); redirects++; continue
        }
        if (status != HttpURLConnection.HTTP_OK) fail("DOWNLOAD", "APK server did not return a complete file")
        break
      }
      // This is -1 when the length is unknown, which skips the size and space prechecks below.
      val total = connection!!.contentLengthLong
      if (total > maxBytes) fail("INVALID", "APK exceeds safe size limit")
      if (total > 0 && availableBytes() < reserveBytes + total) fail("STORAGE", "Insufficient storage")
      val started = System.nanoTime(); var lastEvent = 0L; var downloaded = 0L
      progress("downloading", 0, total)
      connection!!.inputStream.use { input -> FileOutputStream(part).use { output ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          // A 600 second limit on the whole transfer, on top of the 30 second per-read timeout.
          ensureActive(); if ((System.nanoTime() - started) / 1_000_000_000L > 600) fail("DOWNLOAD", "Download timed out")
          val count = input.read(buffer); if (count < 0) break; downloaded += count
          if (downloaded > maxBytes) fail("INVALID", "APK exceeds safe size limit")
          // Free space is rechecked before each chunk, since the length may be unknown or the disk
          // may fill meanwhile.
          if (availableBytes() < reserveBytes + count) fail("STORAGE", "Insufficient storage")
          output.write(buffer, 0, count); val now = System.currentTimeMillis()
          // Throttles events to at most one per 250 ms.
          if (now - lastEvent >= 250) { progress("downloading", downloaded, total); lastEvent = now }
        }
      } }
      // With a known length the byte count must match exactly; without one it only has to be
      // nonzero.
      ensureActive(); if (downloaded == 0L || (total > 0 && downloaded != total)) fail("DOWNLOAD", "Incomplete APK download")
      progress("verifying"); verify(part, version, hash)
      // The rename happens only after verification, so the final name only ever holds a checked
      // file.
      if (!part.renameTo(destination)) fail("STORAGE", "Cannot finalize update file")
      progress("ready")
    } catch (e: Throwable) { part.delete(); throw e }
    part.delete()
  }

  private fun verify(file: File, version: Int, hash: String) {
    try {
      if (!file.isFile || file.length() <= 0 || file.length() > maxBytes) fail("INVALID", "APK missing or invalid")
      val digest = MessageDigest.getInstance("SHA-256")
      FileInputStream(file).use { input -> val buffer = ByteArray(64 * 1024); while (true) {
        ensureActive(); val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count)
      }}
      // The digest is formatted as lowercase hex and compared ignoring case with the advertised
      // hash.
      if (!digest.digest().joinToString("") { "%02x".format(it) }.equals(hash, ignoreCase = true)) fail("CHECKSUM", "APK checksum mismatch")

      // Android 9 and later use the signing-certificate API; older versions use the deprecated
      // signatures flag.
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
      val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: fail("INVALID", "Cannot read APK package")
      val installed = context.packageManager.getPackageInfo(context.packageName, flags)
      fun build(info: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
      fun signers(info: PackageInfo): Set<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        info.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
      else @Suppress("DEPRECATION") info.signatures.orEmpty().map { it.toCharsString() }.toSet()

      // The package must be this app, at exactly the advertised build, and newer than installed.
      // With 41 installed and 42 advertised, an archive at build 42 passes; one at 41 fails.
      if (archive.packageName != context.packageName || build(archive) != version.toLong() || build(archive) <= build(installed))
        fail("INVALID", "APK package or build number does not match the advertised update")
      val trusted = signers(installed)
      // The signer sets must be equal, and an empty installed set is rejected, so an unsigned
      // match cannot pass.
      if (trusted.isEmpty() || signers(archive) != trusted) fail("SIGNATURE", "APK signer does not match installed app")
      if (archive.applicationInfo != null && archive.applicationInfo!!.minSdkVersion > Build.VERSION.SDK_INT) fail("INVALID", "APK requires a newer Android version")
    } catch (e: Exception) { file.delete(); throw e }
  }
}
