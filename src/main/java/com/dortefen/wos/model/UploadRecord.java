package com.dortefen.wos.model;

import java.util.ArrayList;

/**
 * The parts of a file and their sha, finished once every part is counted.
 */
public class UploadRecord {

	private ArrayList<ChunkInfo> mChunks = new ArrayList<ChunkInfo>();

	private boolean mFinished = false;

	public ArrayList<ChunkInfo> getChunks() {
		return mChunks;
	}

	public boolean isFinished() {
		return mFinished;
	}

	public void setFinished(boolean finished) {
		mFinished = finished;
	}

	public boolean isSingleChunk() {
		return mChunks.size() == 1;
	}

	public String getFirstSha() {
		return mChunks.isEmpty() ? null : mChunks.get(0).getDataSha();
	}
}
