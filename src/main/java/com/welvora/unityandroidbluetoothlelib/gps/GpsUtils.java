/*
 * Checks whether the GPS provider is on and, when it is off, leads the user toward turning it on.
 * The constructor prepares a LocationManager, a Play Services SettingsClient and a high-accuracy
 * settings request. turnGPSOn then picks a route by API level and Play Services availability. With
 * Play Services, turnGoogleGPSOn checks the settings asynchronously and may start the system
 * resolution dialog on the context cast to Activity. Without Play Services, it opens the system
 * location settings screen from Unity's current activity. Every call to onGpsListener passes true,
 * so no route reports false.
 */
package com.welvora.unityandroidbluetoothlelib.gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

public class GpsUtils {

    private static final String TAG = "PhotonGpsUtils";

    /**
     * Must be an Activity whenever turnGoogleGPSOn reaches the settings check, because it is cast
     * to Activity there for the listeners and the resolution dialog.
     */
    private Context context;
    private SettingsClient mSettingsClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationManager  locationManager;

    public GpsUtils(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSettingsClient = LocationServices.getSettingsClient(context);

        // The request is used only to describe the needed settings to checkLocationSettings: high
        // accuracy, a 10000 ms interval and a 2000 ms fastest interval.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10 * 1000);
        mLocationRequest.setFastestInterval(2 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Looks only at the GPS provider, so this is false while network location alone is enabled.
     */
    public boolean gpsTurnedOn(){
       return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void turnGPSOn(GpsUtils.onGpsListener onGpsListener) {

        // Below API 23 the listener gets true at once, without checking the provider or Play
        // Services.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            onGpsListener.gpsStatus(true);
        }
        else{
            if (isGooglePlayServicesAvailable(context)) {
                Log.d(TAG, "turnGPSOn: Google Play Services available");
                turnGoogleGPSOn(onGpsListener);
            } else {
                Log.d(TAG, "turnGPSOn: Google Play Services not available");
                // On this route the listener is not called when GPS is off, so the caller learns
                // nothing of the user's choice in the settings screen.
                if(!gpsTurnedOn())
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    UnityPlayer.currentActivity.startActivity(intent);
                }
                else
                    onGpsListener.gpsStatus(true);
            }
        }
    }

    /**
     * Any result other than SUCCESS counts as unavailable, including the case where Play Services
     * only needs an update.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    private void turnGoogleGPSOn(final onGpsListener onGpsListener) {
        // The settings check is skipped when GPS is already on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (onGpsListener != null) {
                onGpsListener.gpsStatus(true);
            }
        } else {
            // The check is asynchronous. Listeners tied to the Activity are removed when it stops,
            // so a result that arrives after that is dropped.
            mSettingsClient
                    .checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener((Activity) context, new OnSuccessListener<LocationSettingsResponse>() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            // Success means the current settings already satisfy the request.
                            if (onGpsListener != null) {
                                onGpsListener.gpsStatus(true);
                            }
                        }
                    })
                    .addOnFailureListener((Activity) context, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // This cast assumes that every failure is an ApiException.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                // The user can fix the settings in a dialog. Its outcome goes to
                                // the activity's onActivityResult with request code 7767, not to
                                // onGpsListener.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult((Activity) context, 7767);
                                    } catch (IntentSender.SendIntentException sie) {
                                        Log.i(TAG, "PendingIntent unable to execute request.");
                                    }
                                    break;
                                // No dialog can fix this case, so the user is only told by a
                                // toast. Any other status code matches no case, and nothing
                                // happens.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                    Log.e(TAG, errorMessage);
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }
}
