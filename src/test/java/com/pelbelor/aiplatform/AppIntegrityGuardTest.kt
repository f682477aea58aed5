/*
 * Tests AppIntegrityGuard under Robolectric: a payload check that must find the Flutter libraries
 * in a split APK, and an enforce that must abort both on a debuggable build and on a foreign
 * signer. assertAborts is top-level and also serves MainActivityTest.
 */
package com.pelbelor.aiplatform

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Process
import java.io.FileOutputStream
import java.security.Permission
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Runs block and asserts that it killed this process and called exitProcess(0). A SecurityManager
 * turns the exit into an exception, so the test's JVM goes on.
 */
@Suppress("DEPRECATION")
fun assertAborts(block: () -> Unit) {
  // Clears kills from earlier calls, so the second assertAborts in a test cannot pass on the first
  // one's kill.
  ShadowProcess.clearKilledProcesses()
  // Stays null if block never tries to exit, and then the final assertEquals fails.
  var exitStatus: Int? = null
  System.setSecurityManager(object : SecurityManager() {
    // Allowing every other permission keeps the test's own calls working, including the later
    // setSecurityManager(null).
    override fun checkPermission(perm: Permission) {}

    override fun checkExit(status: Int) {
      exitStatus = status
      throw SecurityException("exit $status")
    }
  })
  try {
    // checkExit's SecurityException, or any other throw, ends here; the assertions alone decide
    // the outcome.
    block()
  } catch (_: Throwable) {
  } finally {
    System.setSecurityManager(null)
  }
  assertTrue(ShadowProcess.wasKilled(Process.myPid()))
  assertEquals(0, exitStatus)
}

@RunWith(RobolectricTestRunner::class)
class AppIntegrityGuardTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * Writes a zip with 1024 zero bytes under each entry name and returns its path.
   */
  private fun apk(name: String, vararg entries: String): String {
    val file = folder.newFile(name)
    ZipOutputStream(FileOutputStream(file)).use { zip ->
      zip.setLevel(0)
      for (entry in entries) {
        zip.putNextEntry(ZipEntry(entry))
        zip.write(ByteArray(1024))
      }
    }
    return file.path
  }

  @Test
  fun findsFlutterLibrariesInAppBundleSplit() {
    val app = RuntimeEnvironment.getApplication()
    val info = app.applicationInfo
    // The libraries sit only in the split, so finding them needs splitSourceDirs.
    info.sourceDir = apk("base.apk", "assets/flutter_assets/AssetManifest.json")
    info.splitSourceDirs = arrayOf(
      apk("split_config.arm64_v8a.apk", "lib/arm64-v8a/libflutter.so", "lib/arm64-v8a/libapp.so"),
    )
    // The method is private, so it is reached by reflection and invoked with the AppIntegrityGuard
    // object as receiver.
    val payloadCheck = AppIntegrityGuard::class.java
      .getDeclaredMethod("apkHasRequiredPayload", Context::class.java)
      .apply { isAccessible = true }
    assertEquals(true, payloadCheck.invoke(AppIntegrityGuard, app))
  }

  @Test
  fun refusesDebuggableBuildAndForeignSigner() {
    val app = RuntimeEnvironment.getApplication()
    val flags = app.applicationInfo.flags
    app.applicationInfo.flags = flags or ApplicationInfo.FLAG_DEBUGGABLE
    assertAborts { AppIntegrityGuard.enforce(app) }

    // Restoring the flags leaves the signer as the only reason for the second abort.
    app.applicationInfo.flags = flags
    val signingInfo = SigningInfo()
    Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature("0102")))
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = app.packageName
      applicationInfo = app.applicationInfo
      this.signingInfo = signingInfo
    })
    assertAborts { AppIntegrityGuard.enforce(app) }
  }
}
