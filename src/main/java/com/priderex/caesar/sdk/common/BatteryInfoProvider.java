/*
 * Reads the latest sticky battery-changed broadcast and copies health, presence, charge status,
 * power source, level, technology, temperature and voltage into the caller's map as strings under
 * battery_ keys. Nothing is written when the context is null or no such broadcast exists. An
 * exception while reading is only logged, so the map keeps just the keys put before the failure.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.util.Map;

import org.json.JSONObject;

public class BatteryInfoProvider {

	/**
	 * 获取当前手机各种电池信息
	 * 
	 * @param mMap
	 *            当前信息map
	 */
	public static void getBatteryJSONInfo(Context mContext,
			Map<String, String> mMap) {
		JSONObject battertJson = new JSONObject();
		Intent batteryInfoIntent = null;
		if (mContext != null) {
			// A null receiver registers nothing and just returns the most recent sticky battery
			// broadcast, or null if none exists, so no unregister call is needed.
			batteryInfoIntent = mContext.registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		if (batteryInfoIntent != null) {
			try {
				int health = batteryInfoIntent.getIntExtra(
						BatteryManager.EXTRA_HEALTH, 0);
				// Every value other than the three matched ones is reported as bad, including the
				// 0 default for a missing extra and states such as cold or dead.
				String health_result = "bad";
				if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
					health_result = "good";
				} else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
					health_result = "over_heat";
				} else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
					health_result = "over_voltage";
				}
				mMap.put("battery_health", health_result);

				boolean present = batteryInfoIntent.getBooleanExtra(
						BatteryManager.EXTRA_PRESENT, false);
				String present_result = "false";
				if (present) {
					present_result = "true";
				}
				mMap.put("battery_present", present_result);

				int status = batteryInfoIntent.getIntExtra(
						BatteryManager.EXTRA_STATUS, -1);
				// Not-charging, unknown and a missing extra (-1) all fall through to this default
				// and read as discharging.
				String status_result = "discharging";
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					status_result = "charging";
				} else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
					status_result = "discharging";
				} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
					status_result = "full";
				}
				mMap.put("battery_status", status_result);

				int plugged = batteryInfoIntent.getIntExtra(
						BatteryManager.EXTRA_PLUGGED, -1);
				String plugged_result = "unplugged";
				if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
					plugged_result = "ac";
				} else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
					plugged_result = "usb";
				} else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
					plugged_result = "wireless";
				}
				mMap.put("battery_plugged", plugged_result);

				int level = batteryInfoIntent.getIntExtra(
						BatteryManager.EXTRA_LEVEL, -1);
				// This is the raw level, not divided by the scale extra, so it is not necessarily
				// a percent; a missing extra gives -1.
				String level_result = String.valueOf(level);
				mMap.put("battery_level", level_result);

				String technology = batteryInfoIntent
						.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
				mMap.put("battery_technology", technology);

				// Android reports tenths of a degree Celsius, so 312 is stored as the string 312,
				// meaning 31.2 degrees; a missing extra gives -1.
				int temperature = batteryInfoIntent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, -1);
				String temperature_result = String.valueOf(temperature);
				mMap.put("battery_temperature", temperature_result);

				int voltage = batteryInfoIntent.getIntExtra(
						BatteryManager.EXTRA_VOLTAGE, -1);
				String voltage_result = String.valueOf(voltage);
				mMap.put("battery_voltage", voltage_result);

			} catch (Exception e) {
				PriderexLogger.d("BatteryInfoProvider", "getBatteryJSONInfo", e);
			}
		}
	}

}
