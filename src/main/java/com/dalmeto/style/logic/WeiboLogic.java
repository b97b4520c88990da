package com.dalmeto.style.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmeto.R;
import com.dalmeto.style.ui.SyncActivity;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Push messages about the weibo binding.
 */
public final class WeiboLogic {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(WeiboLogic.class);

    /**
     * One notification per account kind: a second expiry of the same kind replaces the first.
     */
    private static final int NOTIFY_ID_SINA = 0x5A01;
    private static final int NOTIFY_ID_QQ = 0x5A02;

    private WeiboLogic() {
    }

    /**
     * Push type 5: the server says the weibo token of the bound account has expired. networkID
     * names the account kind as the binding does: "sina" or "tencent" ("qq" is taken too). The
     * binding is stored as expired (SyncActivity then offers to bind again) and a notification
     * tells the user; tapping it opens SyncActivity.
     */
    public static void weiboInvalidateMsg(String networkID) {
        LOGGER.i("weibo invalidate, networkID = " + networkID);
        if (networkID == null) {
            return;
        }
        String type = networkID.trim().toLowerCase();
        int notifyId;
        if ("sina".equals(type)) {
            OAuthLogic.saveState("sina", OAuthLogic.FLAG_OVERTIME);
            notifyId = NOTIFY_ID_SINA;
        } else if ("tencent".equals(type) || "qq".equals(type)) {
            OAuthLogic.saveState("tencent", OAuthLogic.FLAG_OVERTIME);
            notifyId = NOTIFY_ID_QQ;
        } else {
            LOGGER.w("unknown weibo networkID: " + networkID);
            return;
        }

        Context ctx = AppContext.getInstance().getApplication();
        Intent intent = new Intent(ctx, SyncActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String title = ctx.getString(R.string.sync_weibo_overtime);
        String content = ctx.getString(R.string.sync_weibo_overtime_content);
        Notification notification = new Notification.Builder(ctx)
                .setSmallIcon(R.drawable.icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, notification);
    }
}
