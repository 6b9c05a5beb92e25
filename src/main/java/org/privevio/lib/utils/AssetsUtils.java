/*
 * Reads a text file from the app's assets into one string.
 */
package org.privevio.lib.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;

public class AssetsUtils implements Serializable {

	public static String read(Context context, String filePath) {
		try (InputStreamReader is = new InputStreamReader(context
					.getResources().getAssets().open(filePath))) {
			BufferedReader reader = new BufferedReader(is);
			String line = "";
			String Result = "";
			while ((line = reader.readLine()) != null) {
				// Line breaks are dropped, so lines are joined with no separator. A missing asset
				// or a read error returns null.
				Result += line;
			}
			return Result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

}
