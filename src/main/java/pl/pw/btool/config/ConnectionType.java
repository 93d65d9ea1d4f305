/*
 * Lists the four link kinds with their display text, and looks a constant up by its exact name
 * without throwing on an unknown name, unlike valueOf.
 */
package pl.pw.btool.config;

/**
 * How the phone reaches the car's adapter. description is the text the dashboard shows.
 */
public enum ConnectionType {
    USB("USB"), BT("Bluetooth"), BLE("Bluetooth LE"), NET("WiFi");

    public final String description;

    ConnectionType(String description) {
        this.description = description;
    }

    /**
     * The constant of that exact name, or null for null or an unknown name.
     */
    public static ConnectionType ofNullable(String name) {
        // Matching is case-sensitive: "bt" gives null, "BT" gives BT; a null name matches nothing
        // because name() is never null.
        for (ConnectionType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
