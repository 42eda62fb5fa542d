/*
 * Drives the BojiLocation plugin through BridgeTest's page-side helpers, with Robolectric shadows
 * controlling the installed packages, the GPS and network providers and the permission dialog.
 * Each test posts a call and checks that no reply arrives while the call still waits on the
 * dialog, a fix or the clock. It then reads the reply's data or error code.
 */
package com.pelleza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class BojiLocationPluginTest extends BridgeTest {

    /**
     * Grants both coarse and fine location; used wherever a test needs full location access.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Turns the GPS and network providers on or off and returns the shadow, so a test can push
     * simulated fixes through it.
     */
    private ShadowLocationManager providers(boolean gps, boolean network) {
        ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        return lm;
    }

    @Test
    public void isGooglePlayServicesAvailable() throws Exception {
        // With nothing installed under the Play services package name the answer is false, and
        // installing a PackageInfo with that name turns it true.
        assertFalse(data(post("BojiLocation", "isGooglePlayServicesAvailable", new JSONObject())).getBoolean("available"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(data(post("BojiLocation", "isGooglePlayServicesAvailable", new JSONObject())).getBoolean("available"));
    }

    @Test
    public void getCurrentPositionAsksPermissionThenResolvesFirstFix() throws Exception {
        ShadowLocationManager lm = providers(true, false);
        String id = post("BojiLocation", "getCurrentPosition", new JSONObject());
        // No reply yet: the call is still waiting on the permission dialog.
        assertNull(reply(id));
        answerPermission(LOCATION);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(8f);
        fix.setTime(1765000000000L);
        lm.simulateLocation(fix);
        // idle(0) runs the main-looper tasks already queued, letting the delivered fix reach the
        // pending call.
        idle(0);

        JSONObject result = data(id);
        JSONObject coords = result.getJSONObject("coords");
        assertEquals(31.23, coords.getDouble("latitude"), 1e-9);
        assertEquals(121.47, coords.getDouble("longitude"), 1e-9);
        assertEquals(8.0, coords.getDouble("accuracy"), 1e-6);
        // The reply's timestamp is the fix's own time in milliseconds, not the time the reply was
        // sent.
        assertEquals(1765000000000L, result.getLong("timestamp"));

        // 用户只给了「大致位置」：照样定位
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String coarse = post("BojiLocation", "getCurrentPosition", new JSONObject());
        // Only coarse location is granted in this answer, yet the call still resolves with the
        // fix's latitude.
        answerPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        lm.simulateLocation(fix);
        idle(0);
        assertEquals(31.23, data(coarse).getJSONObject("coords").getDouble("latitude"), 1e-9);
    }

    @Test
    public void getCurrentPositionRejectsRefusalAndNoProvider() throws Exception {
        providers(false, false);
        String refused = post("BojiLocation", "getCurrentPosition", new JSONObject());
        // Answering with no arguments denies every requested permission.
        answerPermission();
        assertEquals("LOCATION_PERMISSION_DENIED", errorCode(refused));

        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // Permission is already granted and both providers are off, so the call fails straight
        // away without a dialog.
        assertEquals("LOCATION_SERVICES_DISABLED", errorCode(post("BojiLocation", "getCurrentPosition", new JSONObject())));
    }

    @Test
    public void newerRequestSupersedesAndNoFixTimesOut() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        providers(false, true);
        String first = post("BojiLocation", "getCurrentPosition", new JSONObject());
        String second = post("BojiLocation", "getCurrentPosition", new JSONObject());
        // Posting a second call while the first is still waiting rejects the first at once.
        assertEquals("LOCATION_SUPERSEDED", errorCode(first));

        // At 19 999 ms after the posts there is still no reply; one more millisecond reaches 20
        // 000 ms and the second call times out.
        idle(19999);
        assertNull(reply(second));
        idle(1);
        assertEquals("LOCATION_TIMEOUT", errorCode(second));
    }
}
