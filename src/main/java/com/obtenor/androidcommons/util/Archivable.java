/*
 * Objects that write themselves into a KeyedArchiver, paired with an Unarchiver that rebuilds them
 * and may throw ArchiveException.
 */
package com.obtenor.androidcommons.util;

public interface Archivable {
    void archive(KeyedArchiver archiver);

    interface Unarchiver<T extends Archivable> {
        T unarchive(KeyedArchiver archiver) throws KeyedArchiver.ArchiveException;
    }
}
