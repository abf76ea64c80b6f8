/*
 * Holds what notification code needs from a context: the application's icon resource id, the
 * system NotificationManager and a Random. Its one helper pulls content ids out of a list of
 * communications.
 */
package com.ralrelix.internal.communication.delivery;

import android.app.NotificationManager;
import android.content.Context;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.communication.Communication;
import com.ralrelix.logging.Logger;

import java.util.List;
import java.util.Random;

public class NotificationHelper {
    private static final Logger log = LoggerFactory.getLogger(NotificationHelper.class.getName());
    Random random = new Random();
    final Context context;
    int iconResId;
    NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.iconResId = context.getApplicationInfo().icon;
        Integer.valueOf(this.iconResId);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the identifiers in list order, so communications a and b give {"a", "b"}; an empty
     * list gives an empty array.
     */
    static String[] extractContentIds(List<Communication> communications) {
        String[] contentIds = new String[communications.size()];
        for (int i = 0; i < communications.size(); i++) {
            contentIds[i] = communications.get(i).identifier;
        }
        return contentIds;
    }
}
