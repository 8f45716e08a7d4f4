/*
 * Single callback that receives a resolved Location together with its Address.
 */
package com.dradaria.reyun.sdk;

import android.location.Address;
import android.location.Location;

public interface LocationCallback {

	public void onLocationResolved(Location location, Address address);
}
