package com.galdafen.av

import java.io.File
import java.security.MessageDigest

object SecurityUtils {
    // Hex SHA-256 of the file's bytes, or null when it cannot be read
    fun calculateSHA256(file: File): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        file.forEachBlock { buffer, bytesRead -> digest.update(buffer, 0, bytesRead) }
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
