/*
 * Loads the vudroidplus native library at most once, guarded by a static flag.
 */
package com.alnolor.pdf.document;

public class VuDroidLibraryLoader
{
    private static boolean alreadyLoaded = false;
    
    public static void load()
    {
        if (!alreadyLoaded)
        {
            System.loadLibrary("vudroidplus");
            alreadyLoaded = true;
        }
    }
}
