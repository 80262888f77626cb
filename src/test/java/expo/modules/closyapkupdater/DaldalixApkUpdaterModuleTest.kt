/*
 * Runs the updater module end to end and checks three things after each call: the string its
 * promise settled to, the phases of the logged progress events, and the files left in the cache
 * folder. Each test drives the module through UpdaterExample, which calls module functions the way
 * JavaScript does. All downloads come from one UpdateServer, started for the whole class, which
 * serves target/downloads over HTTPS and has two extra routes: one for redirects and one for an
 * oversized answer. Expected hashes are computed from the same files the server sends, so a test
 * can pass either a matching hash or a wrong one. JUnit builds a new instance for every test, so
 * each test gets a fresh example, Robolectric app and cache.
 */
package expo.modules.closyapkupdater

import android.content.Intent
import com.sun.net.httpserver.HttpsServer
import device.UpdateServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class DaldalixApkUpdaterModuleTest {
  private val example = UpdaterExample()
  /**
   * Lowercase hex SHA-256 of app-2.apk, the hash that a correct prepare of app-2.apk must
   * advertise.
   */
  private val update = sha256("app-2.apk")
  /**
   * A getter rather than a stored value, so each read lists the folder as it is now; a folder that
   * does not exist yet reads as an empty list.
   */
  private val cache get() = File(example.context.cacheDir, "daldalix-updates").list().orEmpty().toList()

  /**
   * Builds the official HTTPS URL from a file name and passes the version as a Double, since
   * JavaScript numbers arrive as doubles; by default it advertises build 2 with the app-2.apk
   * hash.
   */
  private fun UpdaterExample.prepare(file: String, version: Int = 2, hash: String = update) = call("prepare", "https://app-updates.example/downloads/$file", version.toDouble(), hash)
  /**
   * Reads the phase out of each logged progress event: a line such as "event progress
   * {phase=verifying, downloaded=...}" gives "verifying".
   */
  private fun phases() = example.lines.filter { it.startsWith("event") }.map { it.substringAfter("phase=").substringBefore(',') }

  @Test
  fun installPermissionIsAskedOnThisPackagesSettingsScreen() {
    // The init block of UpdaterExample starts with install permission denied.
    assertEquals("resolved false", example.call("canInstall"))
    assertEquals("resolved null", example.call("openInstallSettings"))
    // The settings intent must point at this package only; after it starts, call plays the user
    // granting the permission, which is why canInstall then answers true.
    assertEquals("package:app.daldalix.mobile", example.started.single().dataString)
    assertEquals("resolved true", example.call("canInstall"))
    example.appContext.currentActivity = null
    // Once there is no current activity, the settings screen cannot be opened and the promise
    // rejects.
    assertEquals("rejected ERR_APK_PERMISSION Activity unavailable", example.call("openInstallSettings"))
  }

  @Test
  fun prepareDownloadsAndVerifiesTheUpdateIntoTheCache() {
    assertEquals("resolved null", example.prepare("app-2.apk"))
    // Progress events repeat each phase many times while downloading, so only the order of
    // distinct phases is compared.
    assertEquals(listOf("downloading", "verifying", "ready"), phases().distinct())
    // The verified APK is kept under the name <build>-<sha256>.apk.
    assertEquals(listOf("2-$update.apk"), cache)
  }

  /**
   * FileProvider keeps its roots for the process, and Robolectric gives each test new folders: only
   * this test opens the installer.
   */
  @Test
  fun launchInstallerStartsAndroidsInstallerWithAFileProviderUri() {
    example.prepare("app-2.apk")
    // Grants the install permission through the simulated user before launching.
    example.call("openInstallSettings")
    assertEquals("resolved null", example.call("launchInstaller", 2.0, update))
    // Second to last, because call logs the started activity and then the "launchInstaller:
    // resolved null" line; the logged fields are action, content URI, MIME type and clip label.
    assertEquals("started android.intent.action.VIEW content://app.daldalix.mobile.daldalix.updates/daldalix_updates/2-$update.apk application/vnd.android.package-archive Daldalix update", example.lines[example.lines.size - 2])
    // The installer may read the content URI only if this flag is set.
    assertNotEquals(0, example.started.last().flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  @Test
  fun cancelAndDestroyStopARunningDownloadAndLeaveNoPart() {
    // Stops the download in two ways: by a cancel call, started without waiting because prepare is
    // still running, and by destroying the host.
    for (stop in listOf<UpdaterExample.() -> Unit>({ start("cancel") }, { host.destroy() })) {
      val example = UpdaterExample()
      // Stops at the first progress event that reports bytes received, so the download is cut
      // mid-transfer; the value is compared to 0.0 because numbers are doubles.
      example.host.addListener("progress") { if (it["downloaded"] != 0.0) example.stop() }
      assertEquals("rejected ERR_APK_CANCELLED Update cancelled", example.prepare("app-2.apk"))
      assertEquals(listOf<String>(), cache)
    }
  }

  @Test
  fun onlyTheOfficialLocationAndWellFormedMetadataAreAccepted() {
    // Same host and path, but the http scheme is refused before anything is fetched.
    assertEquals("rejected ERR_APK_INVALID Only the official HTTPS APK location is allowed", example.call("prepare", "http://app-updates.example/downloads/app-2.apk", 2.0, update))
    assertEquals("rejected ERR_APK_INVALID Invalid release metadata", example.prepare("app-2.apk", hash = "not-a-sha256"))
  }

  @Test
  fun anApkThatFailsVerificationIsRefusedAndDeleted() {
    // The downloaded app-2.apk bytes are checked against the hash of app-1.apk, so the checksum
    // check fails.
    assertEquals("rejected ERR_APK_CHECKSUM APK checksum mismatch", example.prepare("app-2.apk", hash = sha256("app-1.apk")))
    // The hash matches here, so it is the signer that differs from that of the installed
    // app-1.apk.
    assertEquals("rejected ERR_APK_SIGNATURE APK signer does not match installed app", example.prepare("app-2-other.apk", hash = sha256("app-2-other.apk")))
    val mismatch = "rejected ERR_APK_INVALID APK package or build number does not match the advertised update"
    assertEquals(mismatch, example.prepare("app-1.apk", 1, sha256("app-1.apk")))
    // The file really is app-2.apk, but it is advertised as build 3, so the build number does not
    // match.
    assertEquals(mismatch, example.prepare("app-2.apk", 3))
    // Every refused download has been deleted, not kept in the cache.
    assertEquals(listOf<String>(), cache)
  }

  @Test
  fun aSecondPrepareWhileOneRunsIsBusy() {
    var second: String? = null
    // second is set only once, so only one extra prepare is issued; get() waits inside the
    // listener, while the first prepare is still mid-download, until that second call settles.
    example.host.addListener("progress") { if (second == null) second = example.start("prepare", "https://app-updates.example/downloads/app-2.apk", 2.0, update).get() }
    assertEquals("resolved null", example.prepare("app-2.apk"))
    assertEquals("rejected ERR_APK_BUSY An update is already running", second)
  }

  @Test
  fun aVerifiedCachedCopyIsReusedAndOtherCachedFilesRemoved() {
    example.prepare("app-2.apk")
    // Plants a stale partial file from another build next to the verified copy.
    File(example.context.cacheDir, "daldalix-updates/1-old.apk.part").writeText("old")
    // Clears the log so that phases() sees only the second prepare.
    example.lines.clear()
    assertEquals("resolved null", example.prepare("app-2.apk"))
    // There is no downloading phase: the cached copy is verified again and reused.
    assertEquals(listOf("verifying", "ready"), phases())
    // The planted .part file has been removed, and only the verified APK remains.
    assertEquals(listOf("2-$update.apk"), cache)
  }

  @Test
  fun redirectsAreFollowedForAtMostSixHopsOnTheOfficialHost() {
    assertEquals("rejected ERR_APK_INVALID Only the official HTTPS APK location is allowed", example.prepare("redirect/away.apk"))
    // redirect/6.apk goes through 6, 5, 4, 3, 2 and 1 before reaching app-2.apk, which is six
    // redirects and seven requests; one redirect too many.
    assertEquals("rejected ERR_APK_DOWNLOAD Too many redirects", example.prepare("redirect/6.apk"))
    // Five redirects lead to app-2.apk on the sixth request, which is still within the limit.
    assertEquals("resolved null", example.prepare("redirect/5.apk"))
  }

  @Test
  fun serverAnswersOtherThanAFileWithinTheLimitAreRefused() {
    // The server answers 404 for a file missing from target/downloads.
    assertEquals("rejected ERR_APK_DOWNLOAD APK server did not return a complete file", example.prepare("missing.apk"))
    // Only the announced length exceeds the limit; no body is ever sent.
    assertEquals("rejected ERR_APK_INVALID APK exceeds safe size limit", example.prepare("huge.apk"))
  }

  @Test
  fun launchInstallerNeedsThePermissionAndNoCancel() {
    example.prepare("app-2.apk")
    // Refused before anything is started, because the permission has not been granted.
    assertEquals("rejected ERR_APK_PERMISSION Installation permission is required", example.call("launchInstaller", 2.0, update))
    example.call("openInstallSettings")
    example.call("cancel")
    // A cancel after a finished prepare still makes the next launch reject.
    assertEquals("rejected ERR_APK_CANCELLED Update cancelled", example.call("launchInstaller", 2.0, update))
    // The only activity started was the settings screen; the installer never was.
    assertEquals(1, example.started.size)
  }

  companion object {
    private lateinit var server: HttpsServer

    @BeforeClass @JvmStatic
    fun serve() {
      // Listens on port 443 for the whole class and serves the files by name.
      server = UpdateServer.start(Path.of("target/downloads"))
      // redirect/<n>.apk redirects n times, by relative Locations, to app-2.apk; away.apk to another host.
      server.createContext("/downloads/redirect/") { exchange ->
        val hop = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".apk")
        // HttpServer picks the longest matching context, so these paths take this route rather
        // than /downloads/. "3" answers "2.apk", which is relative to /downloads/redirect/; "1"
        // answers "../app-2.apk", which resolves to /downloads/app-2.apk.
        exchange.responseHeaders.add("Location", when (hop) { "away" -> "https://elsewhere.example/downloads/app-2.apk"; "1" -> "../app-2.apk"; else -> "${hop.toInt() - 1}.apk" })
        // The -1 length sends the redirect with no body.
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
      }
      // Announces one byte more than the 512 MiB limit.
      server.createContext("/downloads/huge.apk") { it.sendResponseHeaders(200, 512L * 1024 * 1024 + 1); it.close() }
    }

    @AfterClass @JvmStatic
    fun stop() = server.stop(0)
  }
}

/**
 * Reads the whole file and formats each byte as two lowercase hex digits, the same form as the
 * hashes that tests advertise.
 */
private fun sha256(file: String) = MessageDigest.getInstance("SHA-256").digest(File("target/downloads/$file").readBytes()).joinToString("") { "%02x".format(it) }
