package nl.melbetra.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file from the app's assets; a missing or unreadable file gives empty
 * properties.
 */
public class AssetsPropertyReader {
	private Context context;

	public AssetsPropertyReader(Context context) {
		this.context = context;
	}

	public Properties getProperties(String fileName) {
		Properties properties = new Properties();
		try {
			InputStream inputStream = context.getAssets().open(fileName);
			properties.load(inputStream);
			inputStream.close();
		} catch (IOException e) {
			Log.e("AssetsPropertyReader", "Unable to read " + fileName, e);
		}
		return properties;
	}
}
