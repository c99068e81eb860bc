package com.dortefen.xxzl.common.utils;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectHelper {
	public static JSONObject getEncreptJsonObject(Context context, String filePath){
		InputStream inputStream = null;
		try {
			inputStream = getInput(context, filePath);
			if(inputStream==null){
				return null;
			}
			return new JSONObject(Rsa.decrypt(inputStream));
		} catch (Throwable e) {
			// Catching Throwable turns decryption and parse failures alike into null.
			e.printStackTrace();
			return null;
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	private static InputStream getInput(Context context, String filePath)
			throws IOException {
		InputStream inputStream = null;
		if (filePath.startsWith("http://")) {

			try {
				inputStream = (InputStream) new URL(filePath)
						.openConnection().getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (filePath.startsWith("file:///android_asset")) {
			// The asset prefix and its slash are stripped to get the path inside the assets
			// folder.
			inputStream = context.getAssets().open(
					filePath.replace("file:///android_asset/", ""));
		} else {
			inputStream = new FileInputStream(filePath);
		}
		return inputStream;
	}

	public static JSONObject getJsonObject(Context context, String path) {
		JSONObject obj = null;
		try {
			InputStream in = getInput(context, path);
			if (in != null) {
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				try {
					// Lines are joined without newlines, which JSON parsing does not need.
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
					}
				} finally {
					reader.close();
					in.close();
					isr.close();
				}
				obj = new JSONObject(stringBuilder.toString());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	public static Bundle json2bundle(JSONObject params) {
		if (params == null){
			return null;
		}
		Bundle bundle = new Bundle();
		Iterator<String> iterator = params.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// Every value is stored in its string form, so numbers and nested objects arrive as
			// text.
			bundle.putString(key, params.optString(key));
		}
		return bundle;
	}
}
