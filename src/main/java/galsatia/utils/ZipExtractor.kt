/*
 * Streams a zip archive entry by entry into a directory. Each entry's path is checked against the
 * canonical target before anything is written.
 */
package galsatia.utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

object ZipExtractor {

    /**
     * Extracts every entry of zipFile into targetDirectory, keeping the folders of the archive and
     * overwriting files of the same name. An entry that would land outside targetDirectory fails
     * the whole extraction.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: File, targetDirectory: File) {
        // The trailing separator keeps a sibling such as /data/out2 from passing the prefix check
        // for /data/out.
        val targetPath = targetDirectory.canonicalPath + File.separator
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(targetDirectory, entry.name)
                if (!file.canonicalPath.startsWith(targetPath)) {
                    throw IOException("Zip entry outside target directory: " + entry.name)
                }
                // A file's parent folder is created even when the archive has no entry for it.
                val dir = if (entry.isDirectory) file else file.parentFile
                if (!dir.isDirectory && !dir.mkdirs()) {
                    throw IOException("Failed to create directory " + dir.absolutePath)
                }
                if (!entry.isDirectory) {
                    // copyTo reads only up to the end of the current entry.
                    FileOutputStream(file).use { out -> zip.copyTo(out) }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }
}
