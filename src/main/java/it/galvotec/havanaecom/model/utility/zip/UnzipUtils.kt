package it.galvotec.havanaecom.model.utility.zip

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.zip.ZipFile

object UnzipUtils {

    private const val BUFFER_SIZE = 4096

    /**
     * Extract the content of the file on the disk in the target directory
     * @param zipFilePath the Zip file absolute Path
     * @param destDirectory the target directory
     */
    fun unzip(zipFilePath: File, destDirectory: String, updateProgress: (percentage: Int) -> Unit) {
        // create the destination directory if it does not exist
        val destDir = File(destDirectory)
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        // Canonical paths resolve ".." and symlinks, so the prefix check below compares real
        // locations.
        val destCanonicalPath = destDir.canonicalPath

        // Get the zipped file list entry
        ZipFile(zipFilePath).use { zip ->
            val entries = Collections.list(zip.entries())

            val size = entries.size
            var extractedEntryCounter = 0
            for (entry in entries) {
                zip.getInputStream(entry).use { ins ->
                    val fullpathname = destDirectory + File.separator + entry.name
                    // reject entries that would be written outside the target directory
                    val targetCanonicalPath = File(fullpathname).canonicalPath
                    // Appending the separator keeps a sibling such as "dest2" from passing as
                    // inside "dest"; an entry resolving to the target itself is allowed.
                    if (targetCanonicalPath != destCanonicalPath &&
                        !targetCanonicalPath.startsWith(destCanonicalPath + File.separator)
                    ) {
                        throw IOException("Zip entry outside of target directory: " + entry.name)
                    }
                    if (!entry.isDirectory) {
                        // if the entry is a file, extract it
                        // make sure the destination directory exists, if not then create the directory
                        val parentDirectory = File(getParentDirPath(fullpathname))
                        if (!parentDirectory.exists()) {
                            parentDirectory.mkdirs()
                        }

                        // Now extract file
                        extractFile(ins, fullpathname)
                    } else {
                        val directory = File(fullpathname)
                        directory.mkdir()
                    }
                    extractedEntryCounter++

                    updateProgress((((extractedEntryCounter.toDouble()/size))*100).toInt())
                }
            }
        }
    }

    private fun getParentDirPath(fileOrDirPath: String): String {
        // With "/" as separator, a trailing separator is skipped before searching, so "a/b/" gives
        // "a" and "a/b/c.txt" gives "a/b".
        val endIndex = fileOrDirPath.lastIndexOf(
            File
                .separatorChar, if (fileOrDirPath
                .endsWith(File.separator)
        ) fileOrDirPath.length - 2 else fileOrDirPath.length - 1
        )
        return fileOrDirPath.substring(0, endIndex)
    }

    /**
     * Extract a file entry from a Zip file
     * @param inputStream the input stream of the file content
     * @param destFilePath the file destination path
     */
    private fun extractFile(inputStream: InputStream, destFilePath: String) {
        BufferedOutputStream(FileOutputStream(destFilePath)).use { bos ->
        val bytesIn = ByteArray(BUFFER_SIZE)
        var read: Int

        // Copies in BUFFER_SIZE chunks, writing only the bytes actually read, until read returns
        // -1 at end of stream.
        while ((inputStream.read(bytesIn).also { read = it }) != -1) {
            bos.write(bytesIn, 0, read)
        }
        }
    }
}
