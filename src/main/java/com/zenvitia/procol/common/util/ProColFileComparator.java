package com.zenvitia.procol.common.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the entries of a folder: folders first, then by name.
 */
public class ProColFileComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        File f2 = (File) o2;
        // A folder sorts before a file, whatever their names.
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? -1 : 1;
        }
        // The comparison is case-sensitive by character code, so "B.txt" sorts before "a.txt".
        return f1.getName().compareTo(f2.getName());
    }
}
