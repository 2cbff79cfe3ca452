/*
 * Stand-in for com.google.android.gms.location.LocationServices (play-services-location): the real
 * fused location client asks the Google Play services app, which this device doesn't have, so its
 * every request fails. getFusedLocationProviderClient gives the stand-in client below.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

  private LocationServices() {
  }

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
