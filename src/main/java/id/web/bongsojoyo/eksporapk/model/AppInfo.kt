package id.web.bongsojoyo.eksporapk.model

/**
 * An installed app as the list shows it and ApkEngine exports it.
 * splitSourceDirs is as ApplicationInfo gives it; size is base plus splits.
 */
class AppInfo(
    val appName: String,
    val packageName: String,
    val versionName: String,
    val sourceDir: String,
    val splitSourceDirs: Array<String>?,
    val size: Long
) {
    /**
     * True only when at least one split path exists; null and an empty array both count as a
     * single APK.
     */
    val isSplitApk: Boolean get() = !splitSourceDirs.isNullOrEmpty()
}
