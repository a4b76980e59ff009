package ai.lanvera.mobile

// Result of saving one clipboard image: its URI and its pixel dimensions.
internal data class SavedClipboardImage(val uri: String, val width: Int, val height: Int)
