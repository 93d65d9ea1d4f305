/*
 * Builds an ACTION_SEND intent for reporting a problem by mail. The subject carries the app
 * version and the formatted car info. The body carries the user's description, an empty VIN prompt
 * and the current connection profile's settings. The app log file is attached when it exists and
 * is readable. The intent is returned unsent, so the caller has to start it.
 */
package pl.pw.btool.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.log4j.Logger;

import pl.pw.btool.R;
import pl.pw.btool.calc.Base64Util;
import pl.pw.btool.config.ActivityConnectionSettings;
import pl.pw.btool.config.CarConnectionProfile;
import pl.pw.btool.logging.Log4jHelper;

public class ProblemReporter {
	private static final Logger log = Log4jHelper.getLogger(ProblemReporter.class);


	public static Intent prepareMail(Context ctx, String description) {
		String appVersion = AppVersion.get(ctx);
		CarInfo carInfo = CarInfoHelper.getCarInfo(ctx);
		// getCarInfo returns null when no engine is configured, and the subject then simply lacks
		// car details.
		String carInfoStr = carInfo == null ? "" : CarInfoHelper.formatCarInfo(carInfo);
		CarConnectionProfile connectionProfile = ActivityConnectionSettings.getCurrentCarProfile(ctx);

		Base64Util b64 = new Base64Util();
		// The recipient address is stored Base64-encoded and decoded at runtime.
		String to = b64.decode("YnRvb2wuZXhwZXJ0QGdtYWlsLmNvbQ==");

		Intent email = new Intent(Intent.ACTION_SEND);

		String subjectText = "bimmer-tool problem " + appVersion + " " + carInfoStr;
		String preamble = ctx.getText(R.string.lbl_problem_description) + ": " + description
				+ "\n"+ ctx.getText(R.string.lbl_vin_seven_digits)+ ": " + "\n\n";


		if (connectionProfile != null) {
			String appSettings = connectionProfile.toDetailedString();
			// Puts each setting on its own line, so "a=1, b=2" becomes "a=1,\nb=2".
			appSettings = appSettings.replaceAll(", ",",\n");
			preamble += "\n----\n" + "Application settings: " + appSettings;
		}

		email.setType("plain/text");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		email.putExtra(Intent.EXTRA_SUBJECT, subjectText);

		email.putExtra(Intent.EXTRA_TEXT,preamble);

		// since Android N the log file has to be shared through a FileProvider
		try {
			// getExternalFilesDir can return null when external storage is unavailable. The
			// resulting exception lands in the catch below, and the mail goes out without an
			// attachment.
			String logFilePath = ctx.getExternalFilesDir(null).getAbsolutePath() + "/btool-app.log";
			File logFile = new File(logFilePath);
			if (logFile.exists() && logFile.canRead()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// The authority must match a FileProvider declared in the manifest, or
					// getUriForFile throws.
					Uri uri = FileProvider.getUriForFile(ctx,
							"pl.pw.btool.lite.provider", logFile);
					// Grants the receiving mail app read access to the content URI.
					email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					email.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					Uri uri = Uri.fromFile(logFile);
					email.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}
		} catch (Exception ex) {
			log.error("Cannot attach app log", ex);
		}
		return email;
	}

}
