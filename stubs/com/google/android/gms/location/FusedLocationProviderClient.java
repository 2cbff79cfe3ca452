/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location,
 * whose client needs the Google Play services app): getLastLocation() gives the newest of the last
 * locations that the device's enabled providers reported, or null when none has one.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FusedLocationProviderClient {

  private final Context context;

  FusedLocationProviderClient(Context context) {
    this.context = context.getApplicationContext();
  }

  /** The device's last known location, as a completed task. */
  public Task<Location> getLastLocation() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location last = null;
    for (String provider : manager.getProviders(true)) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (last == null || location.getTime() > last.getTime())) {
        last = location;
      }
    }
    return Tasks.forResult(last);
  }
}
