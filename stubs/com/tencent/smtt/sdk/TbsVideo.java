package com.tencent.smtt.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Plain stand-in for a video player engine, which is not rebuilt: it reports the player usable
 * and opens the url as a video with a VIEW intent.
 */
public class TbsVideo {
    /**
     * Always true in this stub, while the real TbsVideo reports false when its player can't be
     * used.
     */
    public static boolean canUseTbsPlayer(Context context) {
        return true;
    }

    public static void openVideo(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
