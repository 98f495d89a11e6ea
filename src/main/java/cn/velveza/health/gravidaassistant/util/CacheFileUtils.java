package cn.velveza.health.gravidaassistant.util;

import android.content.Context;

import java.io.File;

public class CacheFileUtils {

    /**
     * The upgrade download's file, {@code name}.apk in the cache dir. A partial file is kept
     * unless {@code deleteOld}, so that a paused download resumes where it stopped.
     */
    public static File getCacheUpgradeFile(final Context context, final String name,
                                           final boolean deleteOld) {
        File file = new File(context.getCacheDir(), name + ".apk");
        if (deleteOld && file.exists()) {
            file.delete();
        }
        return file;
    }

}
