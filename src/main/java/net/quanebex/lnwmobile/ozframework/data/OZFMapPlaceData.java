package net.quanebex.lnwmobile.ozframework.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One place of the place lookup's "result" list, read by Gson. The address may hold several lines
 * separated by "\n".
 */
public class OZFMapPlaceData {
	@SerializedName("name")
	private String name;
	@SerializedName("address")
	private String address;
	@SerializedName("latitude")
	private String latitude;
	@SerializedName("longitude")
	private String longitude;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("name", name);
			object.put("address", address);
			object.put("latitude", latitude);
			object.put("longitude", longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
