/*
 * Watches the public Downloads folder and reports each file created or moved into it to a
 * listener, giving an event name and the file's full path. The folder is created if needed before
 * watching starts.
 */
package com.galdafen.av

import android.os.Environment
import android.os.FileObserver
import java.io.File

// Real-time shield: watches Downloads and reports each new file to its listener
class FileWatcherService private constructor(private val dir: File, private val listener: FileEventListener) :
    FileObserver(dir, CREATE or MOVED_TO) {

    interface FileEventListener {
        fun onFileEvent(event: String, file: String)
    }

    companion object {
        fun startWatching(listener: FileEventListener): FileWatcherService {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            downloads.mkdirs()
            return FileWatcherService(downloads, listener).also { it.startWatching() }
        }
    }

    override fun onEvent(event: Int, path: String?) {
        if (path == null) return
        // Only CREATE and MOVED_TO are subscribed, so any event without the MOVED_TO bit is
        // reported as CREATE.
        val name = if (event and MOVED_TO != 0) "MOVED_TO" else "CREATE"
        listener.onFileEvent(name, File(dir, path).path)
    }
}
