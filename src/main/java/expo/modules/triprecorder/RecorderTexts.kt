package expo.modules.triprecorder

/** Notification channel names, titles and texts used by the recorder. */
data class RecorderTexts(
    val channelRecording: String,
    val channelFinished: String,
    val recordingTitle: String,
    val recordingText: String,
    val stopAction: String,
    val finishedTitle: String,
    val finishedText: String,
    val promptTitle: String,
    val promptText: String,
)
