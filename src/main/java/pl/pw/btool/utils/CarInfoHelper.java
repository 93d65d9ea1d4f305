/*
 * Builds a CarInfo from the car model, engine and year stored in AppConfig, plus the motor ECU
 * currently held by AppContext, and formats it as a short "model / year / engine" line. getCarInfo
 * returns null when no engine is configured, so callers must check for null before formatting.
 */
package pl.pw.btool.utils;

import android.content.Context;

import pl.pw.btool.AppContext;
import pl.pw.btool.config.AppConfig;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.interf.ecu.MotorEcu;

public class CarInfoHelper {

	public static CarInfo getCarInfo(Context ctx) {
		AppConfig appConfig = AppConfig.getInstance(ctx);
		CarEngine engine = CarEngine.ofNullable(appConfig.getString(AppConfig.ConfigKey.CAR_ENGINE));
		// The config value is missing or is not a known CarEngine name.
		if (engine == null) {
			return null;
		}

		CarInfo carInfo = new CarInfo();
		carInfo.setModel(CarModel.ofNullable(appConfig.getString(AppConfig.ConfigKey.CAR_MODEL)));
		carInfo.setEngine(CarEngine.ofNullable(appConfig.getString(AppConfig.ConfigKey.CAR_ENGINE)));
		carInfo.setYear(appConfig.getInt(AppConfig.ConfigKey.CAR_YEAR));
		MotorEcu motor = AppContext.getInstance().getMotor();
		// Only the simple name of the ECU implementation class is kept. It is null when no motor
		// ECU is set.
		carInfo.setEngineEcu(motor != null ? motor.getClass().getSimpleName() : null);

		return carInfo;
	}

	public static String formatCarInfo(CarInfo carInfo) {
		// With AUTODETECT there is no specific engine to describe, so only the model and year are
		// shown.
		if (carInfo.getEngine() == CarEngine.AUTODETECT) {
			// The model must be non-null here, because name() is called on it directly.
			return String.format("%s / %s", carInfo.getModel().name(), carInfo.getYear());
		}
		return String.format("%s / %s / %s",
				carInfo.getModel().name(),
				carInfo.getYear(),
				carInfo.getEngine().getEngineType().getDescription());
	}

}
