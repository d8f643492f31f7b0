/*
 * Writes a fixed header block into the activity log before logcat monitoring starts. It names the
 * log source and format, the tags being watched and the message patterns mapped to link, sample,
 * upload and auth events. Blank gray lines separate the sections. This text only describes the
 * filtering and does no filtering itself.
 */
package ai.zalvitor.edgeconnect

fun logMonitoringIntro(mainActivity: MainActivity) {
    mainActivity.log("", mainActivity.GRAY)
    mainActivity.log("─── LOGCAT MONITORING ───", mainActivity.CYAN)
    mainActivity.log("Source: /dev/log/main (Android logcat)", mainActivity.GRAY)
    mainActivity.log("Format: brief (tag: message)", mainActivity.GRAY)
    mainActivity.log("", mainActivity.GRAY)
    mainActivity.log("Filtering for PTT AI tags:", mainActivity.GRAY)
    mainActivity.log("  • SensorRelay - watch→phone data", mainActivity.GRAY)
    mainActivity.log("  • ZerobusUploader - phone→cloud uploads", mainActivity.GRAY)
    mainActivity.log("  • WatchData - raw sensor packets", mainActivity.GRAY)
    mainActivity.log("", mainActivity.GRAY)
    // Each pattern line pairs a quoted text fragment with the event it is read as.
    mainActivity.log("Key patterns watched:", mainActivity.GRAY)
    mainActivity.log("  'Watch connected:' → BT link up", mainActivity.GRAY)
    mainActivity.log("  'Watch disconnected' → BT link down", mainActivity.GRAY)
    mainActivity.log("  'heart_rate=' → HR sample", mainActivity.GRAY)
    mainActivity.log("  'spo2=' → SpO2 sample", mainActivity.GRAY)
    mainActivity.log("  'Uploaded X records' → ZeroBus batch", mainActivity.GRAY)
    mainActivity.log("  'Upload failed' → ZeroBus error", mainActivity.GRAY)
    mainActivity.log("  'Got 401' → auth token expired", mainActivity.GRAY)
    mainActivity.log("", mainActivity.GRAY)
}
