package kmobile.library.utils;

import com.liulishuo.okdownload.core.Util;

public class ConvertValueUtil {

    /**
     * The bytes read and the total as human-readable sizes, such as "1.2 MB / 4.5 MB".
     */
    public static String getProgressDisplayLine(long read, long total) {
        return Util.humanReadableBytes(read, true) + " / " + Util.humanReadableBytes(total, true);
    }
}
