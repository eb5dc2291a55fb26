/*
 * Empties a folder while keeping the folder itself, and sums file sizes down a directory tree.
 */
package com.obtenor.androidcommons.util

import java.io.File

class DirectoryUtils {

    companion object {

        val logger = Logger(DirectoryUtils::class.java)

        fun deleteEverythingInFolderRecursive(folder: File) {
            if (!folder.isDirectory) {
                return
            }

            // The size is measured both before and after the purge, so the tree is walked twice in
            // addition to the deletion.
            logger.i("Purging $folder of size ${getSizeRecursively(folder)}")

            // listFiles can return null, for example on an I/O error, so orEmpty makes the loop do
            // nothing in that case.
            for (file in folder.listFiles().orEmpty()) {

                file.deleteRecursively()
            }

            logger.i("New size after purge: ${getSizeRecursively(folder)}")
        }

        fun getSizeRecursively(root: File): Long {
            // A file that is not a directory reports its own length, which is 0 if it does not
            // exist.
            if (!root.isDirectory) {
                return root.length()
            }

            var size = 0L

            for (file in root.listFiles().orEmpty()) {
                size += when {
                    file.isDirectory -> getSizeRecursively(file)
                    else -> file.length()
                }
            }

            return size
        }
    }

}
