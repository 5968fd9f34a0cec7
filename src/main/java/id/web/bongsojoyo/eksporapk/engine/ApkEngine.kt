/*
 * Copies an installed app's APK files out to a chosen URI, and installs APKs from a URI through
 * the platform PackageInstaller session API. Export writes either a byte-for-byte copy of one APK
 * or, for split apps, a ZIP holding base.apk plus each split under its own file name, which is the
 * layout the import detection looks for. Import sniffs the picked file, then either streams one
 * APK or extracts the bundled splits to a cache folder. Either way it writes everything into one
 * session and commits it with a broadcast PendingIntent. Both suspend entry points run on the IO
 * dispatcher and return failures as a Result rather than throwing.
 */
package id.web.bongsojoyo.eksporapk.engine

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import id.web.bongsojoyo.eksporapk.model.AppInfo
import id.web.bongsojoyo.eksporapk.receiver.InstallResultReceiver
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApkEngine {

    /**
     * Chunk size shared by every copy loop and copyTo call here (8 KiB).
     */
    private const val BUFFER_SIZE = 8192
    /**
     * Prefix for stream names inside a session; names only need to be unique within their own
     * session.
     */
    private const val SESSION_NAME_PREFIX = "eksporapk_install_"

    // ─── EXPORT ───────────────────────────────────────────────

    /**
     * Ekspor aplikasi ke file APK.
     * Monolithic: copy langsung
     * Split APK: bundle ke ZIP dengan extension .apk
     */
    suspend fun exportApp(
        context: Context,
        appInfo: AppInfo,
        outputUri: Uri,
        onProgress: ((Long) -> Unit)? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val outputStream: OutputStream = context.contentResolver
                .openOutputStream(outputUri)
                ?: error("Failed to open output stream for URI: $outputUri")

            // use closes the output even on failure. The split path needs both the flag and a
            // non-empty list, so a split-flagged app with a null list exports only sourceDir.
            outputStream.use { out ->
                if (appInfo.isSplitApk && !appInfo.splitSourceDirs.isNullOrEmpty()) {
                    // Split APK → bundle ZIP
                    exportAsBundledApk(appInfo, out, onProgress)
                } else {
                    // Monolithic → direct copy
                    exportAsMonolithic(appInfo.sourceDir, out, onProgress)
                }
            }
        }
    }

    private fun exportAsMonolithic(
        sourceDir: String,
        outputStream: OutputStream,
        onProgress: ((Long) -> Unit)?
    ) {
        val sourceFile = File(sourceDir)
        var totalCopied = 0L
        FileInputStream(sourceFile).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            // read returns -1 at end of file; progress is cumulative, e.g. after three full chunks
            // the callback gets 24576.
            while (input.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                totalCopied += bytesRead
                onProgress?.invoke(totalCopied)
            }
        }
        outputStream.flush()
    }

    private fun exportAsBundledApk(
        appInfo: AppInfo,
        outputStream: OutputStream,
        onProgress: ((Long) -> Unit)?
    ) {
        // Closing the ZipOutputStream also closes the wrapped output stream.
        ZipOutputStream(outputStream).use { zipOut ->
            var totalCopied = 0L

            // Base APK
            totalCopied += writeFileToZip(
                zipOut, File(appInfo.sourceDir), "base.apk"
            )
            // Progress here is per whole file, not per chunk: a 10 MB base and two 1 MB splits
            // report 10, 11 and 12 MB.
            onProgress?.invoke(totalCopied)

            // Split APKs
            appInfo.splitSourceDirs?.forEach { splitPath ->
                val splitFile = File(splitPath)
                // Entries use the bare file name; if two splits share a name, putNextEntry throws
                // ZipException and the export returns a failed Result.
                val entryName = splitFile.name
                totalCopied += writeFileToZip(zipOut, splitFile, entryName)
                onProgress?.invoke(totalCopied)
            }

            // finish writes the ZIP central directory; without it the archive would not be
            // readable.
            zipOut.finish()
        }
    }

    /**
     * Returns the uncompressed bytes read from the file, not the compressed size written to the
     * ZIP.
     */
    private fun writeFileToZip(zipOut: ZipOutputStream, file: File, entryName: String): Long {
        zipOut.putNextEntry(ZipEntry(entryName))
        var written = 0L
        FileInputStream(file).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                zipOut.write(buffer, 0, bytesRead)
                written += bytesRead
            }
        }
        zipOut.closeEntry()
        return written
    }

    // ─── IMPORT / INSTALL ─────────────────────────────────────

    /**
     * Install APK dari URI.
     * Jika file adalah ZIP (bundled split APK), ekstrak dulu lalu install.
     */
    suspend fun installFromUri(
        context: Context,
        fileUri: Uri
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Detection consumes one stream and installation opens another, so the URI must be
            // readable twice.
            val isBundled = detectBundledApk(context, fileUri)

            if (isBundled) {
                installBundledApk(context, fileUri)
            } else {
                installSingleApk(context, fileUri)
            }
        }
    }

    /**
     * Deteksi apakah file bundled APK (ZIP) dengan naming convention .apk extension.
     * Mengecek apakah ZIP berisi minimal satu file .apk tanpa classes.dex/AndroidManifest.xml.
     */
    private fun detectBundledApk(context: Context, fileUri: Uri): Boolean {
        return try {
            context.contentResolver.openInputStream(fileUri)?.use { input ->
                val bis = BufferedInputStream(input)
                // mark lets reset rewind after the two-byte peek, so ZipInputStream still starts
                // at the first byte.
                bis.mark(4)
                val b1 = bis.read()
                val b2 = bis.read()
                bis.reset()

                // Anything that is not a ZIP goes to the single-APK install path.
                if (b1 != 0x50 || b2 != 0x4B) { // "PK" magic bytes for ZIP
                    return false
                }

                var isBundled = false
                var hasDex = false
                ZipInputStream(bis).use { zis ->
                    var entry: ZipEntry?
                    while (zis.nextEntry.also { entry = it } != null) {
                        val name = entry?.name ?: continue
                        // A normal APK is itself a ZIP with these entries at its root, so finding
                        // them marks the file as a plain APK, even if it also embeds a nested
                        // .apk.
                        if (name == "classes.dex" || name == "AndroidManifest.xml") {
                            hasDex = true
                        }
                        // The suffix match ignores case, so "base.APK" counts.
                        if (!entry!!.isDirectory && name.endsWith(".apk", true)) {
                            isBundled = true
                        }
                        zis.closeEntry()
                    }
                }
                // Bundled APK: at least one .apk entry, no dex/manifest in root
                isBundled && !hasDex
            } ?: false
        } catch (e: Exception) {
            // Any read or ZIP error counts as not bundled, so the single-APK path then reports the
            // real error.
            false
        }
    }

    /**
     * Install single monolithic APK.
     */
    private fun installSingleApk(context: Context, fileUri: Uri) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        // The session id also names the written streams and serves as the PendingIntent request
        // code.
        val sessionId = packageInstaller.createSession(params)

        packageInstaller.openSession(sessionId).use { session ->
            try {
                context.contentResolver.openInputStream(fileUri)?.use { input ->
                    val size = getStreamSize(context, fileUri)
                    session.openWrite("$SESSION_NAME_PREFIX$sessionId", 0, size).use { output ->
                        input.copyTo(output, BUFFER_SIZE)
                        // fsync flushes the written bytes to storage before the session is
                        // committed.
                        session.fsync(output)
                    }
                } ?: error("Failed to open input stream for: $fileUri")
            } catch (e: Exception) {
                // Closing alone leaves the session with the installer; abandoning it frees it.
                session.abandon()
                throw e
            }

            // Commit is reached only if writing succeeded; use closes the session after commit.
            commitSession(context, session, sessionId)
        }
    }

    /**
     * Install bundled split APK (ZIP containing multiple .apk files).
     */
    private fun installBundledApk(context: Context, fileUri: Uri) {
        val tempDir = File(context.cacheDir, "apk_install")
        // Leftovers from an earlier run are removed so only this archive's APKs get installed.
        if (tempDir.exists()) tempDir.deleteRecursively()
        tempDir.mkdirs()

        try {
            // Extract bundled APK
            val extractedFiles = extractApksFromZip(context, fileUri, tempDir)
            if (extractedFiles.isEmpty()) {
                error("No APK files found in the bundle")
            }

            // Calculate total size
            val totalSize = extractedFiles.sumOf { it.length() }

            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                setSize(totalSize)
            }
            val sessionId = packageInstaller.createSession(params)

            packageInstaller.openSession(sessionId).use { session ->
                try {
                    // The index keeps stream names distinct, e.g. eksporapk_install_42_0 and
                    // eksporapk_install_42_1.
                    extractedFiles.forEachIndexed { index, file ->
                        session.openWrite("$SESSION_NAME_PREFIX${sessionId}_$index", 0, file.length())
                            .use { output ->
                                file.inputStream().use { input ->
                                    input.copyTo(output, BUFFER_SIZE)
                                }
                                session.fsync(output)
                            }
                    }
                } catch (e: Exception) {
                    session.abandon()
                    throw e
                }
                commitSession(context, session, sessionId)
            }
        } finally {
            // Runs on both success and failure; by then the APKs have already been written into
            // the session.
            tempDir.deleteRecursively()
        }
    }

    private fun extractApksFromZip(
        context: Context,
        zipUri: Uri,
        outputDir: File
    ): List<File> {
        val files = mutableListOf<File>()
        context.contentResolver.openInputStream(zipUri)?.use { input ->
            ZipInputStream(input).use { zis ->
                var entry: ZipEntry?
                while (zis.nextEntry.also { entry = it } != null) {
                    if (entry!!.isDirectory) continue
                    // Taking only the last path part flattens the entry, so "splits/config.apk"
                    // lands directly in outputDir as "config.apk".
                    val entryName = File(entry!!.name).name
                    if (!entryName.endsWith(".apk", true)) continue

                    val outFile = File(outputDir, entryName)
                    FileOutputStream(outFile).use { fos ->
                        zis.copyTo(fos, BUFFER_SIZE)
                    }
                    files.add(outFile)
                    // Skipped entries are not closed here; the next nextEntry call closes the open
                    // entry itself.
                    zis.closeEntry()
                }
            }
        } ?: error("Failed to open archive stream")
        // Files come back in archive order, which sets the index used for their session stream
        // names.
        return files
    }

    private fun commitSession(
        context: Context,
        session: PackageInstaller.Session,
        sessionId: Int
    ) {
        val intent = Intent(context, InstallResultReceiver::class.java).apply {
            action = "id.web.bongsojoyo.eksporapk.INSTALL_RESULT"
            putExtra("session_id", sessionId)
        }
        // Android 12 and later require an explicit mutability flag; mutable lets the installer add
        // its status extras to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT

        // Using sessionId as the request code keeps each session's PendingIntent distinct;
        // FLAG_UPDATE_CURRENT refreshes the extras if one is reused.
        val pendingIntent = PendingIntent.getBroadcast(
            context, sessionId, intent, flags
        )
        session.commit(pendingIntent.intentSender)
    }

    /**
     * Returns -1 when there is no cursor, no row or no SIZE column, otherwise the provider's
     * reported size.
     */
    private fun getStreamSize(context: Context, uri: Uri): Long {
        var size = -1L
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (cursor.moveToFirst() && sizeIndex >= 0) {
                size = cursor.getLong(sizeIndex)
            }
        }
        return size
    }

    // ─── UTILITIES ────────────────────────────────────────────

    /**
     * Hitung total ukuran aplikasi (base + split APKs).
     */
    fun calculateAppSize(sourceDir: String, splitSourceDirs: Array<String>?): Long {
        // File.length gives 0 for a missing path, so a missing split adds nothing.
        var total = File(sourceDir).length()
        splitSourceDirs?.forEach { total += File(it).length() }
        return total
    }

    /**
     * Generate proposed file name untuk ekspor.
     */
    fun generateExportFileName(appInfo: AppInfo): String {
        // Removes every character except ASCII letters, digits, dot, underscore, hyphen and space,
        // turns spaces into underscores and keeps 50 characters; e.g. "My App! 2" with version 1.3
        // becomes "My_App_2_v1.3.apk".
        val safeName = appInfo.appName
            .replace(Regex("[^a-zA-Z0-9._\\- ]"), "")
            .replace(" ", "_")
            .take(50)
        return "${safeName}_v${appInfo.versionName}.apk"
    }
}
