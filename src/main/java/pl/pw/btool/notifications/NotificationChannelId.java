package pl.pw.btool.notifications;

/**
 * Notification channels; name() is the channel id, getChannelId() the id of its notification.
 */
public enum NotificationChannelId {
    APPLICATION("Application", android.R.drawable.ic_dialog_info, 1);

    private final CharSequence title;
    private final int icon;
    private final int channelId;

    NotificationChannelId(CharSequence title, int icon, int channelId) {
        this.title = title;
        this.icon = icon;
        this.channelId = channelId;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getChannelId() {
        return channelId;
    }
}
