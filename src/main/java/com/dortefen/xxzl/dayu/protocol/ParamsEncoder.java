package com.dortefen.xxzl.dayu.protocol;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsEncoder {


	private HashMap<String, String> params;

	public ParamsEncoder(HashMap<String, String> params) {
		this.params = params;
	}




	public String toJson()
	{
		StringBuilder sb = new StringBuilder();
		JSONObject object = null;

		try
		{
			object = new JSONObject();

			for (Map.Entry<String, String> entry : params.entrySet()) {
				
			    object.put(entry.getKey(), entry.getValue());
			}

			sb.append(object.toString());

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return sb.toString();
	}

	

	
}
