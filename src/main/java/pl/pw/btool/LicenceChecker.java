/*
 * Decides whether the licence is valid. A build whose features mark it as already licensed always
 * passes. Otherwise the stored licence number must be non-empty and the stored expiration must be
 * later than EpochDay.now().
 */
package pl.pw.btool;

import android.content.Context;
import android.text.TextUtils;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.utils.EpochDay;

public class LicenceChecker {

    public static boolean isValid(Context ctx) {
        if (Customizations.getFeatures().isAlreadyLicenced()) {
            return true;
        }
        AppConfig config = AppConfig.getInstance(ctx);
        String licNumber = config.getString(AppConfig.ConfigKey.LICENCE_NO);
        long licExpiration = config.getInt(AppConfig.ConfigKey.LICENCE_EXPIRATION);
        // An expiration equal to now fails, so a licence that expires today counts as expired.
        return !(TextUtils.isEmpty(licNumber) || licExpiration <= EpochDay.now());
    }

    public static long getRemainingDays(Context ctx) {
        if (!isValid(ctx)) {
            return 0;
        }
        AppConfig config = AppConfig.getInstance(ctx);
        long licExpiration = config.getInt(AppConfig.ConfigKey.LICENCE_EXPIRATION);
        // An invalid licence gives 0; otherwise the result is the plain difference, for example
        // expiration 105 and now 100 give 5.
        return licExpiration - EpochDay.now();
    }

}
