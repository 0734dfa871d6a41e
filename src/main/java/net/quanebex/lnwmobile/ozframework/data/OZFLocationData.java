/*
 * Immutable pair of latitude and longitude, kept as the strings passed in with no parsing or range
 * check, plus a flag telling whether the marker for this position is hidden.
 */
package net.quanebex.lnwmobile.ozframework.data;

public class OZFLocationData{
	public final String latitude;
	public final String longitude;
	public final boolean isMarkerHidden;

	public static OZFLocationData createInstanceWithLatitudeAndLongtitudeAndMarkerHidden(String latitude, String longtitude, boolean markerHidden){
		OZFLocationData instance = new OZFLocationData(latitude, longtitude, markerHidden);

		return instance;
	}

	private OZFLocationData(String latitude, String longitude, boolean isMarkerHidden){
		this.latitude = latitude;
		this.longitude = longitude;
		this.isMarkerHidden = isMarkerHidden;
	}
}
