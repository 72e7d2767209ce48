/*
 * Returns true only when external storage is mounted with read and write access.
 */
package clar.ghana.luna;

import android.os.Environment;

public class StorageUtil
{
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
