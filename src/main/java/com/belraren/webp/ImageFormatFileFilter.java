/*
 * Accepts a file when its lowercased name ends with the given extension and, if a prefix was
 * supplied, its name does not start with that prefix. The prefix check is case-sensitive.
 */
package com.belraren.webp;

import java.io.File;
import java.io.FileFilter;

public class ImageFormatFileFilter implements FileFilter {
    String ext, prefix;

    public ImageFormatFileFilter(String ext, String prefix) {
        this.ext = ext;
        this.prefix = prefix;
    }
    public ImageFormatFileFilter(String ext) {
        this.ext = ext;
    }
    @Override
    public boolean accept(File file) {
        // Only the name is lowercased, so the extension must be given in lowercase: "png" accepts
        // "A.PNG", but "PNG" accepts nothing.
        if(file.getName().toLowerCase().endsWith(ext))
        {
            if(this.prefix != null)
            {
                return !file.getName().startsWith(this.prefix);
            }
            return this.prefix == null;
        }
        return false;
    }
}
