/*
 * fromJson reloads the held list from stored JSON; getAll then hands out that live list, and
 * getFirst reads its head.
 */
package pl.pw.btool.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The saved car connection profiles: the JSON list stored under CAR_CONN_PROFILES.
 */
public class CarConnectionProfileManager {

    /**
     * A TypeToken keeps the element type that a plain List.class would lose to erasure, so Gson
     * builds CarConnectionProfile objects.
     */
    private static final Type PROFILE_LIST_TYPE = new TypeToken<List<CarConnectionProfile>>() {
    }.getType();

    private final List<CarConnectionProfile> profiles = new ArrayList<>();

    /** Replaces the held profiles with those in json; null or blank json means none. */
    public void fromJson(String json) {
        profiles.clear();
        if (StringUtils.isNotBlank(json)) {
            // Gson returns null for a JSON null literal. Malformed text throws
            // JsonSyntaxException, after the old list has already been cleared.
            List<CarConnectionProfile> read = new Gson().fromJson(json, PROFILE_LIST_TYPE);
            if (read != null) {
                profiles.addAll(read);
            }
        }
    }

    List<CarConnectionProfile> getAll() {
        // This is the held list itself, not a copy; changes to it change what getFirst returns.
        return profiles;
    }

    /** The first saved profile, or null when there is none. */
    public CarConnectionProfile getFirst() {
        return profiles.isEmpty() ? null : profiles.get(0);
    }
}
