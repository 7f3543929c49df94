/*
 * Checks GpsUtils against Robolectric's LocationManager. gpsTurnedOn follows the GPS provider's
 * enabled flag, and Play Services are reported missing. When GPS is on, turnGPSOn answers true at
 * once; when it is off, turnGPSOn opens the location source settings without answering. Each test
 * gets a new activity, which is also set as UnityPlayer.currentActivity.
 */
package com.welvora.unityandroidbluetoothlelib.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsUtilsTest {

    private Activity activity;
    private GpsUtils gpsUtils;
    /**
     * Collects each value that turnGPSOn passes to its listener, so a test can count the answers.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        gpsUtils = new GpsUtils(activity);
    }

    @Test
    public void gpsTurnedOnReportsTheGpsProvider() {
        setGps(true);
        assertTrue(gpsUtils.gpsTurnedOn());
        setGps(false);
        assertFalse(gpsUtils.gpsTurnedOn());
    }

    @Test
    public void playServicesAreMissingUnderRobolectric() {
        assertFalse(gpsUtils.isGooglePlayServicesAvailable(activity));
    }

    @Test
    public void turnGpsOnWithGpsOnAnswersTrue() {
        setGps(true);
        gpsUtils.turnGPSOn(answers::add);

        assertEquals(1, answers.size());
        assertTrue(answers.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void turnGpsOnWithGpsOffOpensLocationSettings() {
        setGps(false);
        gpsUtils.turnGPSOn(answers::add);

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // With GPS off, the listener is not called during the call itself.
        assertTrue(answers.isEmpty());
    }

    private void setGps(boolean on) {
        // Sets the GPS provider's enabled flag through the shadow, and gpsTurnedOn reads this flag
        // back.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }
}
