/*
 * Reads the station CSV line by line, splitting each line on commas and turning it into a
 * WebRadioStation, and hands out the parsed stations as arrays. Any exception stops the reading,
 * and the rows already parsed are kept.
 */
package com.Talranor.TalranorAndroid.WebRadio;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class WebRadioHelper {	
	private ArrayList<WebRadioStation> mStations;
	
	public WebRadioHelper(InputStream inputStream) {
		super();
		mStations = new ArrayList<WebRadioStation>();
		try {
			// Decodes the stream with the device's default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
			String line = null;
			while(true) {
				line = reader.readLine();
				if(line == null)
					break;
				// A plain split, so a comma inside a quoted field still splits it, and trailing
				// empty fields are dropped. A short row can therefore have fewer than 9 elements.
				String[] csvRow = line.split(",");
				mStations.add(new WebRadioStation(csvRow));
			}
			reader.close();
			inputStream.close();
		} catch(Exception e) {
		}
	}
	
	public WebRadioStation[] getAllStations() {
		// Returns a new array on each call.
		return mStations.toArray(new WebRadioStation[0]);
	}
	
}
