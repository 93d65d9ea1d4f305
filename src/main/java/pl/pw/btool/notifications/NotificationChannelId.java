/*
 * Fixed table of notification channels, each holding the title shown for the channel, the icon
 * drawn in its notification and the numeric id that its notification is posted under.
 */
package pl.pw.btool.notifications;

/**
 * Notification channels; name() is the channel id, getNotificationId() the id of its notification.
 */
public enum NotificationChannelId {
    APPLICATION("Application", android.R.drawable.ic_dialog_info, 1);

    private final CharSequence title;
    private final int icon;
    private final int notificationId;

    NotificationChannelId(CharSequence title, int icon, int notificationId) {
        this.title = title;
        this.icon = icon;
        this.notificationId = notificationId;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getNotificationId() {
        return notificationId;
    }
}
