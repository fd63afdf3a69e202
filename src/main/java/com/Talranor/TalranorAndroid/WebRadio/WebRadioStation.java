/*
 * Holds one station's category, city, country, name and stream URL, and can be built from a CSV
 * row, a JSON string or a Parcel. toJSON and the JSON constructor use the same keys, and
 * writeToParcel and the Parcel constructor use the same field order, so each pair round-trips.
 */
package com.Talranor.TalranorAndroid.WebRadio;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRadioStation implements Parcelable {
	
	private String mCategory;
	private String mCity;
	private String mCountry;
	private String mName;
	private String mUrlString;
	
	public static final Parcelable.Creator<WebRadioStation> CREATOR = new Parcelable.Creator<WebRadioStation>() {
		@Override
		public WebRadioStation createFromParcel(Parcel source) {
			return new WebRadioStation(source);
		}

		@Override
		public WebRadioStation[] newArray(int size) {
			return new WebRadioStation[size];
		}
	};
	
	/**
	 * Uses columns 1 (name), 2 (city), 4 (country), 5 (format), 6 (URL) and 8 (category) and
	 * ignores the rest. A row with fewer than 9 fields leaves every field null and does not throw.
	 */
	public WebRadioStation(String[] csvRow) {
		super();
		if(csvRow.length >= 9) {
			mName = csvRow[1];
			mCity = csvRow[2];
			mCountry = csvRow[4];
			String format = csvRow[5];
			mUrlString = csvRow[6];
			mCategory = csvRow[8];
			// Throws IllegalArgumentException when the URL lacks "http" or the format names
			// neither mp3 nor ogg.
			if(!mUrlString.contains("http"))
				throw new IllegalArgumentException("Url does not contain 'http'");
			if(!(format.contains("mp3") || format.contains("ogg")))
				throw new IllegalArgumentException("Only mp3 and ogg formats are supported");
		}
	}

	public WebRadioStation(String json) throws JSONException {
		super();
		JSONObject jsonObj = new JSONObject(json);
		mCategory = jsonObj.getString("category");
		// City is optional: optString returns an empty string when the key is missing. The other
		// keys are required, and getString throws JSONException if one is missing.
		mCity = jsonObj.optString("city");
		mCountry = jsonObj.getString("country");
		mName = jsonObj.getString("name");
		mUrlString = jsonObj.getString("urlString");
	}
	
	private WebRadioStation(Parcel source) {
		super();
		// The read order must match the write order in writeToParcel exactly.
		mCategory = source.readString();
		mCity = source.readString();
		mCountry = source.readString();
		mName = source.readString();
		mUrlString = source.readString();
	}
	
	public String getName() {
		return mName;
	}
	
	public String getUrlString() {
		return mUrlString;
	}
	
	public String getCity() {
		return mCity;
	}
	
	public String getCountry() {
		return mCountry;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public String toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("category", mCategory);
			jsonObj.put("city", mCity);
			jsonObj.put("country", mCountry);
			jsonObj.put("name", mName);
			jsonObj.put("urlString", mUrlString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCategory);
		dest.writeString(mCity);
		dest.writeString(mCountry);
		dest.writeString(mName);
		dest.writeString(mUrlString);
	}
}
