/*
 * Shows one location on an AMap map. It reads the coordinates from the intent extras "lati" and
 * "long", places a default marker there, animates the camera to zoom 16 and turns on the zoom
 * controls.
 */
package cn.dradaria.neoshare.profile;

import android.os.Bundle;
import android.view.Window;

import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

public class PhotoDetailMapActivity extends BaseFragmentActivity implements
		AMap.OnMarkerClickListener {

	private AMap map;
	private Marker marker;
	double latitude;
	double longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.photo_detail_map);
		if (getIntent() != null && getIntent().getExtras() != null) {
			// Both extras must be present as Double values; without any extras, the coordinates
			// stay at 0, 0.
			latitude = (Double) getIntent().getExtras().get("lati");
			longitude = (Double) getIntent().getExtras().get("long");
		}

		if (map == null) {
			SupportMapFragment fragment = (SupportMapFragment) this
					.getSupportFragmentManager().findFragmentById(
							R.id.photo_detail_map);
			// The map can be null here, and in that case no marker or camera move is made.
			map = fragment.getMap();
			if (map != null) {
				marker = map.addMarker(new MarkerOptions()
						.position(	new LatLng(latitude, longitude))
						.icon(BitmapDescriptorFactory
										.defaultMarker()));

				map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(latitude, longitude), 16));
				UiSettings setting = map.getUiSettings();
				setting.setZoomControlsEnabled(true);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false leaves the click unconsumed, so the map's default marker handling still
		// runs.
		return false;
	}
}
