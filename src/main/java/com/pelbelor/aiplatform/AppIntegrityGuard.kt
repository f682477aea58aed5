/*
 * Runs a one-time chain of startup checks on the installed app and its own process, then keeps
 * rechecking some of them on a background thread, ending the process as soon as any check fails.
 * enforce first checks static facts (package name, debuggable flag, signing certificate digest,
 * required entries in the APK and native library folder), then runtime signs (debugger, tracer,
 * injected libraries or threads, an open loopback port, su files). Every failure goes through
 * abort, which never returns, so each check is a plain if with no error value to pass on. The
 * watchdog reuses the same helpers every four seconds but skips the root and package name checks.
 */
package com.pelbelor.aiplatform

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import android.os.Process
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import kotlin.system.exitProcess

object AppIntegrityGuard {

    private const val EXPECTED_PACKAGE = "com.pelbelor.aiplatform"

    private const val EXPECTED_SIGNER_SHA256 =
        "A300052274FD146BEAA549C1CE9B34461771AFB3DB3C6992C99D3027C8EBDCF9"

    // 终止进程，必须硬退出。
    private fun abort(): Nothing {
        // killProcess is tried first; if it throws or the process outlives it, exitProcess(0) ends
        // the JVM, which is what lets the Nothing return type hold.
        try {
            Process.killProcess(Process.myPid())
        } catch (_: Throwable) {
        }
        exitProcess(0)
    }

    // 签名 Hex 的统一格式：去空白、去分隔符、转大写，便于比对。
    private fun normalizeHex(raw: String): String {
        // Only colons are removed and trim touches only the ends, so "ab:cd" becomes "ABCD".
        return raw.trim().uppercase().replace(":", "")
    }

    // 取当前安装包第一张签名证书的 SHA-256。
    @Suppress("DEPRECATION")
    private fun signingCertSha256(context: Context): String? {
        return try {
            val sig: Signature? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val si = context.packageManager
                        .getPackageInfo(
                            context.packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES,
                        )
                        .signingInfo
                    if (si == null) {
                        null
                    } else {
                        val sigs =
                            if (si.hasMultipleSigners()) si.apkContentsSigners
                            else si.signingCertificateHistory
                        sigs?.firstOrNull()
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val info = context.packageManager
                        .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    info.signatures?.firstOrNull()
                }
            // A null at any step (no signing info, an empty array) yields null, as does any
            // exception, and both callers treat null as a failed check.
            sig?.toByteArray()?.let { sha256Hex(it) }
        } catch (_: Exception) {
            null
        }
    }

    // 对字节数组求 SHA-256，返回大写十六进制串。
    private fun sha256Hex(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        // %02X gives two uppercase digits per byte, negative bytes included, so a 32-byte digest
        // becomes 64 characters in the same form normalizeHex produces.
        return d.joinToString("") { "%02X".format(it) }
    }

    // 校验应用包名与编译期常量一致。
    private fun checkPackageName(context: Context) {
        if (context.packageName != EXPECTED_PACKAGE) abort()
    }

    // 校验 debug 标志：可调试即中止。
    private fun checkNotDebuggable(context: Context) {
        val isDebuggable =
            context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (isDebuggable) abort()
    }

    // 校验签名指纹与硬编码期望指纹一致。
    private fun checkSignature(context: Context) {
        val expected = normalizeHex(EXPECTED_SIGNER_SHA256)
        // A missing digest aborts before any comparison takes place.
        val actual = signingCertSha256(context) ?: abort()
        // When the expected value normalizes to empty, a present digest is accepted instead of
        // compared.
        if (expected.isEmpty()) {
            if (actual.isEmpty()) abort()
            return
        }
        if (actual != expected) abort()
    }

    // 校验 APK 包含 Flutter 的原生库与资源。
    private fun checkApkPayload(context: Context) {
        if (!apkHasRequiredPayload(context)) abort()
    }

    // 校验 apk 中存在 libflutter.so、libapp.so 与 flutter_assets。
    private fun apkHasRequiredPayload(context: Context): Boolean {
        return try {
            val apk = File(context.applicationInfo.sourceDir)
            // A missing file or one under 1024 bytes fails without being opened as a zip.
            if (!apk.isFile || apk.length() < 1024) return false
            val names = ArrayList<String>()
            // An app bundle install keeps the native libraries in split APKs beside the base APK.
            for (path in listOf(apk.path) + context.applicationInfo.splitSourceDirs.orEmpty()) {
                // Entry names from the base and every split are pooled, so each required entry may
                // come from a different file.
                ZipFile(path).use { zip ->
                    val e = zip.entries()
                    while (e.hasMoreElements()) names.add(e.nextElement().name)
                }
            }
            // Suffix and prefix matching means a library under any ABI folder counts. An
            // unreadable zip throws, and the whole check returns false.
            names.any { it.endsWith("libflutter.so") } &&
                names.any { it.endsWith("libapp.so") } &&
                names.any { it.startsWith("assets/flutter_assets/") }
        } catch (_: Exception) {
            false
        }
    }

    // 校验原生库文件存在。
    private fun checkNativeLibsPresent(context: Context) {
        // The extracted libraries are checked first; the APK scan runs only when either file is
        // missing, which also covers libraries stored inside the APK.
        val libDir = File(context.applicationInfo.nativeLibraryDir)
        val hasFlutter = File(libDir, "libflutter.so").isFile
        val hasApp = File(libDir, "libapp.so").isFile
        if (!hasFlutter || !hasApp) {
            // 库目录中缺失时退化为扫 APK 条目。
            if (!apkHasRequiredPayload(context)) abort()
        }
    }

    // 调试侧检测：Debug API 任一命中即中止。
    private fun checkDebugger() {
        // These calls report only a Java-level debugger; native tracing is covered by
        // isBeingTraced.
        if (Debug.isDebuggerConnected()) abort()
        if (Debug.waitingForDebugger()) abort()
    }

    // 读取 /proc/self/status 的 TracerPid，非 0 表示进程正被 ptrace 跟踪。
    private fun isBeingTraced(): Boolean {
        return try {
            BufferedReader(FileReader("/proc/self/status")).use {
                // A missing TracerPid line means not traced, and an unparsable value counts as 0.
                // Example: "TracerPid:\t1234" parses to 1234, so the result is true.
                val line = it.readLines().firstOrNull { l -> l.startsWith("TracerPid:") }
                    ?: return false
                val pid = line.substringAfter(":").trim().toIntOrNull() ?: 0
                pid != 0
            }
        } catch (_: Exception) {
            false
        }
    }

    // Frida 宿主检测：内存映射形态 → 线程命名 → 本机监听端口，任一命中即判定注入。
    private fun hasFrida(): Boolean {
        // Stops at the first hit; the socket probe, which can wait up to 80 ms, runs only if both
        // file scans find nothing.
        val patterns = arrayOf("frida", "gadget", "xposed", "substrate", "magisk")
        if (mapsContains(patterns)) return true
        if (threadLooksInjected()) return true
        if (fridaPortOpen()) return true
        return false
    }

    // 扫描自身进程内存映射文件，判定是否装载了注入工具的动态库。
    private fun mapsContains(patterns: Array<String>): Boolean {
        return try {
            BufferedReader(FileReader("/proc/self/maps")).use {
                // Each line is lowercased first, so matching ignores case and a pattern anywhere
                // in a mapped path counts; reading stops at the first matching line.
                it.lineSequence().any { line ->
                    val l = line.lowercase()
                    patterns.any { p -> l.contains(p) }
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    // 扫描线程命名，匹配 frida / gum-js。
    private fun threadLooksInjected(): Boolean {
        try {
            // Each entry is one thread; a thread that exits mid-scan leaves an unreadable comm and
            // is skipped instead of failing the scan.
            val tasks = File("/proc/self/task").listFiles() ?: return false
            val comms = tasks.mapNotNull {
                try {
                    File(it, "comm").readText().trim().lowercase()
                } catch (_: Exception) {
                    null
                }
            }
            if (comms.isEmpty()) return false
            return comms.any { it.contains("frida") || it.contains("gum-js") }
        } catch (_: Exception) {
        }
        return false
    }

    // 探测本机 Frida 默认监听端口是否可连。
    private fun fridaPortOpen(): Boolean {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress("127.0.0.1", 27042), 80)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    // 检测 su 路径、su 命令、Magisk 痕迹，命中则判定 ROOT。
    private fun isRooted(): Boolean {
        val paths = arrayOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/sbin/.magisk",
            "/data/adb/magisk",
        )
        if (paths.any { File(it).exists() }) return true
        try {
            val path = System.getenv("PATH") ?: return false
            // Each directory listed in PATH is also tested for a file named su.
            path.split(":").any { File(it, "su").exists() }.let {
                if (it) return true
            }
        } catch (_: Exception) {
        }
        return false
    }

    // 守护线程：周期复检调试、注入、签名与 APK 载荷，任一命中即中止。
    private fun watchdogLoop(context: Context) {
        while (true) {
            try {
                // Sleeping first means the rechecks begin four seconds after startup; an interrupt
                // ends the loop and the thread without aborting.
                Thread.sleep(4000)
            } catch (_: InterruptedException) {
                return
            }
            if (Debug.isDebuggerConnected()) abort()
            if (isBeingTraced()) abort()
            if (hasFrida()) abort()
            // Uses the Boolean form of the signature check, so a missing digest or a mismatch
            // aborts here.
            if (!hasPinnedSignature(context)) abort()
            if (!apkHasRequiredPayload(context)) abort()
        }
    }

    // 校验安装包签名是否仍为硬编码期望值，用于守护线程静默校验。
    // 期望值留空时仅要求签名存在。
    private fun hasPinnedSignature(context: Context): Boolean {
        val expected = normalizeHex(EXPECTED_SIGNER_SHA256)
        val actual = signingCertSha256(context) ?: return false
        return if (expected.isEmpty()) actual.isNotEmpty() else actual == expected
    }

    // 启动常驻守护线程，启动期校验通过后周期复检。
    private fun startWatchdog(context: Context) {
        // As a daemon thread it does not keep the JVM from exiting.
        thread(
            isDaemon = true,
            name = "app-integrity",
        ) { watchdogLoop(context) }
    }

    // 完整启动校验入口，包含 ROOT / Frida / TracerPid 检测。
    fun enforce(context: Context) {
        // 1. 静态特征：包名不匹配直接退出。
        checkPackageName(context)
        // 2. debug 标志。
        checkNotDebuggable(context)
        // 3. 签名指纹。
        checkSignature(context)
        // 4. APK 关键载荷完整性。
        checkApkPayload(context)
        // 5. 原生库完整性。
        checkNativeLibsPresent(context)

        // 6. 启动时运行检测。
        checkDebugger()
        if (isBeingTraced()) abort()
        if (hasFrida()) abort()
        if (isRooted()) abort()

        // Passing the application context keeps the long-lived thread from referencing the caller,
        // which may be an activity.
        startWatchdog(context.applicationContext)
    }
}
