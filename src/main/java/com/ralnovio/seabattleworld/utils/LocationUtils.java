/*
 * Starts and stops location updates from a chosen provider kind, reads the best last-known fix and
 * turns it into a country code through Geocoder. The listener only logs each fix, and nothing
 * stores them, so getCountryCode reads getLastKnownLocation afresh each time. Each location call
 * first checks for fine or coarse location permission. With neither granted, it returns false or
 * null, or does nothing.
 */
package com.ralnovio.seabattleworld.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton around the system LocationManager. startLocationUpdates must run first,
 * because it sets context and locationManager, which getLastKnownLocation, getCountryCode and
 * stopLocationUpdates use.
 */
public class LocationUtils {

	private final static String TAG = "Utilities";
	/**
	 * Two minutes in milliseconds; in isBetterLocation, fixes further apart than this are judged
	 * by age alone.
	 */
	private static final int LOCATION_TIMEOUT_MS = 2 * 60000;
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static LocationUtils instance = null;
	private int providerType = 0;
	/**
	 * Static and replaced on each startLocationUpdates; it is null before that, so
	 * getLastKnownLocation and getCountryCode would throw NullPointerException.
	 */
	private static LocationManager locationManager = null;
	private Location lastLocation;
	private Context context;

	public static LocationUtils getInstance() {
		if (instance == null) {
			instance = new LocationUtils();
		}
		return instance;
	}

	/**
	 * Treats two null providers as equal, so a pair without providers still counts as the same
	 * source.
	 */
	private boolean equalsNullSafe(String firstProvider,String secondProvider) {
		if (firstProvider == null) {
			return secondProvider == null;
		}
		return firstProvider.equals(secondProvider);
	}

	private LocationListener locationListener = new LocationListener() {

		// Only logs. The cast drops the fraction, so a latitude of 51.9 is logged as 51, and
		// calling getCountryCode here runs a Geocoder lookup on each fix.
		public void onLocationChanged(Location location) {
			try {
				Log.d(TAG, "onLocationChanged!  " + getCountryCode());
				int lat = (int) location.getLatitude();
				int lng = (int) location.getLongitude();
				Log.d(TAG, "lat:  " + lat);
				Log.d(TAG, "lng:  " + lng);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged!");
		}

		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled!");
		}

		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled!");
		}
	};

	private LocationUtils() {
	}

	/**
	 * Returns "XX" when there is no last-known fix or the Geocoder finds no address, and a
	 * Geocoder I/O failure propagates as IOException. At most one address is requested, and its
	 * country code is returned.
	 */
	public String getCountryCode() throws IOException {
		Geocoder gc = new Geocoder(context, Locale.getDefault());

		Location loc = getLastKnownLocation();

		if (loc == null) {
			return "XX";
		}

		double lat = loc.getLatitude();
		double lng = loc.getLongitude();

		List<Address> lstAdress = gc.getFromLocation(lat, lng, 1);
		if (lstAdress == null || lstAdress.isEmpty()) {
			return "XX";
		}
		return lstAdress.get(0).getCountryCode();
	}

	/**
	 * providerType 0 requires the GPS provider to be enabled, and 1 the network provider. Any
	 * other value, a disabled provider or missing permission returns false. In both cases the
	 * registered provider is whatever getBestProvider picks from empty criteria, enabled or not,
	 * so it need not be the one checked. A cached fix goes to the listener at once. Updates are
	 * asked for at most hourly and after 5 metres of movement.
	 */
	public boolean startLocationUpdates(Activity parentActivity,
										int providerType) {
		this.providerType = providerType;
		boolean success = true;
		// Kept for later permission checks and the Geocoder.
		context = parentActivity.getBaseContext();

		locationManager = (LocationManager) parentActivity.getSystemService(
				Context.LOCATION_SERVICE);

		if (parentActivity.checkCallingOrSelfPermission
				(Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED
				|| parentActivity.checkCallingOrSelfPermission
				(Manifest.permission.ACCESS_COARSE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {
			switch (providerType) {
				case 0: {
					if (locationManager.isProviderEnabled(
							LocationManager.GPS_PROVIDER)) {
						Location location = null;
						Criteria criteria = new Criteria();
						String bestProvider =
								locationManager.getBestProvider(criteria,
										false);
						location = locationManager.getLastKnownLocation
								(bestProvider);

						if (location != null)
							locationListener.onLocationChanged(location);

						locationManager.requestLocationUpdates(
								bestProvider, 60 * 60000, 5.0f,
								locationListener);
					} else
						success = false;
					break;
				}

				case 1: {
					if (locationManager.isProviderEnabled(
							LocationManager.NETWORK_PROVIDER)) {
						Location location = null;
						Criteria criteria = new Criteria();
						String bestProvider =
								locationManager.getBestProvider(criteria,
										false);
						location = locationManager.getLastKnownLocation
								(bestProvider);

						if (location != null)
							locationListener.onLocationChanged(location);

						locationManager.requestLocationUpdates(
								bestProvider, 60 * 60000, 5.0f,
								locationListener);

					} else
						success = false;
					break;
				}

				default:
					success = false;
					break;
			}
		} else
			success = false;

		return success;
	}

	/**
	 * Checks in order: no current fix wins; more than two minutes newer wins; more than two
	 * minutes older loses. After that, more accurate wins, newer and not less accurate wins, and
	 * newer from the same provider and at most 200 metres worse wins. For example, a fix 30 s
	 * newer and 150 m worse wins from the same provider but loses from another.
	 */
	protected boolean isBetterLocation(Location location,
									   Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() -
				currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > LOCATION_TIMEOUT_MS;
		boolean isSignificantlyOlder = timeDelta < -LOCATION_TIMEOUT_MS;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current
		// location, use the new location.
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older,
			// it must be worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate

		int accuracyDelta =
				(int) (location.getAccuracy() -
						currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;

		boolean isMoreAccurate = accuracyDelta < 0;

		// Accuracy is a radius in metres, so a larger value is worse; the difference is truncated
		// to whole metres before these checks.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider =
				equalsNullSafe(location.getProvider(),
						currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness
		// and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}

		return false;
	}

	/**
	 * Asks for the best enabled provider at fine accuracy and returns its cached fix without
	 * waiting for a new one. It returns null when no provider is enabled, permission is missing or
	 * the provider has no cached fix.
	 */
	public Location getLastKnownLocation() {
		Location result = null;

		Criteria criteria = new Criteria();

		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		String bestProvider = locationManager.getBestProvider(criteria, true);

		if (context.checkCallingOrSelfPermission
				(Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission
				(Manifest.permission.ACCESS_COARSE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {
			if (bestProvider != null) {
				result = locationManager.getLastKnownLocation(bestProvider);
			}
		}

		return result;

	}

	/**
	 * Unregisters the shared listener; context must already be set by startLocationUpdates, or
	 * this throws NullPointerException.
	 */
	public void stopLocationUpdates() {
		if (context.checkCallingOrSelfPermission
				(Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission
				(Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(locationListener);
		}
	}
}
