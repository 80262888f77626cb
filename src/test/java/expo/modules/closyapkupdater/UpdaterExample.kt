/*
 * Hosts the updater module on Robolectric and calls its functions by name the way the app's
 * JavaScript would. Construction sets up an activity, an AppContext and a ModuleHost, then makes
 * app-1.apk the installed package with install permission denied. start hands a call to the host
 * and returns a future holding the settled promise as text. call goes further: it pumps the main
 * looper until that future is done, records every activity started, and plays the user granting
 * permission on the settings screen. The lines and started lists are the shared record that tests
 * read afterwards.
 */
package expo.modules.closyapkupdater

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.Collections
import java.util.concurrent.CompletableFuture

/**
 * The start: plays the Expo runtime and the app's JavaScript on Robolectric (the device), calling the
 * module as the app does, e.g. `mvn -q test -Dtest=UpdaterExample -Dcalls="canInstall; cancel"`.
 */
@RunWith(RobolectricTestRunner::class)
class UpdaterExample {
  val context = RuntimeEnvironment.getApplication()
  /**
   * setup() takes the activity through create, start and resume, so that the module can start
   * activities from it.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val appContext = AppContext(context, activity)
  val host = ModuleHost(DaldalixApkUpdaterModule(), appContext)
  /**
   * Synchronized, because progress listeners log from whichever thread the module emits on while
   * the test thread reads.
   */
  val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
  val started = mutableListOf<Intent>()

  init {
    // The installed app is the build's resource APK, signed with the release key.
    val flags = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
    // Starts denied, so that only the simulated user in call can grant it.
    shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
    // The package parsed from app-1.apk becomes this app, so its signing certificates are the ones
    // the installed app reports.
    shadowOf(context.packageManager).installPackage(context.packageManager.getPackageArchiveInfo("target/downloads/app-1.apk", flags))
    // Robolectric's StatFs reports no space for a path that nobody registered: give it the real disk's.
    val blocks = (context.cacheDir.usableSpace / 4096).toInt()
    ShadowStatFs.registerStats(File(context.cacheDir, "daldalix-updates"), blocks, blocks, blocks)
    // Logs every progress event, which is where phases() in the tests finds them.
    host.addListener("progress") { log("event progress $it") }
  }

  fun log(line: String) { lines += line; println(line) }

  /**
   * Calls a function as JavaScript does, without waiting: the future holds how its promise settled.
   */
  fun start(name: String, vararg args: Any?) = CompletableFuture<String>().also { result ->
    host.call(name, args.toList(), object : Promise {
      override fun resolve(value: Any?) { result.complete("resolved $value") }
      // A missing message shows as "null" in the text.
      override fun reject(code: String, message: String?, cause: Throwable?) { result.complete("rejected $code $message") }
    })
  }

  /**
   * Calls a function and awaits it, pumping the main looper, then logs the activities that it started.
   */
  fun call(name: String, vararg args: Any?): String {
    val result = start(name, *args)
    // Functions queued on MAIN are only posted to the main Handler, and Robolectric runs them only
    // when the looper is idled, so the wait keeps idling it; after 60 seconds it gives up.
    val deadline = System.currentTimeMillis() + 60_000
    while (!result.isDone && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(1) }
    // nextStartedActivity answers null once no started activity is left, which ends the sequence.
    generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
      started += it
      log("started ${it.action} ${it.data} ${it.type} ${it.clipData?.description?.label}")
      // Plays the user on this package's "install unknown apps" screen.
      if (it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES && it.data == Uri.parse("package:${context.packageName}")) shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    }
    // Gives "pending" if the promise did not settle before the deadline.
    return result.getNow("pending").also { log("$name: $it") }
  }

  /**
   * Each call in -Dcalls is split on single spaces, and numeric words become doubles: for example,
   * "launchInstaller 2 abc" calls launchInstaller(2.0, "abc").
   */
  @Test
  fun run() = System.getProperty("calls").split(';').map { it.trim().split(' ') }.forEach { call(it[0], *it.drop(1).map { arg -> arg.toDoubleOrNull() ?: arg }.toTypedArray()) }
}
