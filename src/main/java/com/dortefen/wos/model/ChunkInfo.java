package com.dortefen.wos.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One part of a file: its offset, length and sha, as the precheck sends and answers them.
 */
public class ChunkInfo {

	private long offset;

	private long dataLen;

	private String dataSha;

	public ChunkInfo(long offset, long dataLen, String dataSha) {
		this.offset = offset;
		this.dataLen = dataLen;
		this.dataSha = dataSha;
	}

	public ChunkInfo(JSONObject obj) {
		this(obj.optLong("offset"), obj.optLong("datalen"), obj.optString("datasha"));
	}

	public long getOffset() {
		return offset;
	}

	public long getDataLen() {
		return dataLen;
	}

	public String getDataSha() {
		return dataSha;
	}

	public JSONObject toJson() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("offset", offset);
		map.put("datalen", dataLen);
		map.put("datasha", dataSha);
		return new JSONObject(map);
	}
}
