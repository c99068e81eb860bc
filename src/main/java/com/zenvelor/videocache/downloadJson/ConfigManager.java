/*
 * Records which byte ranges of one cache file are already downloaded, as rows of a database table
 * whose name is built from the file name. Writers read every row, remove the rows, and store the
 * result of merging the new range into them, so overlapping or touching ranges collapse into one
 * row. Readers scan the same rows to find the span holding an offset, or to check whether one span
 * covers the source from zero to its length. Scans and rewrites run while holding the lock on the
 * database object, so another call that locks it never sees a rewrite half done.
 */
package com.zenvelor.videocache.downloadJson;

import android.database.Cursor;
import android.util.Log;
import android.util.Pair;

import com.zenvelor.videocache.HttpProxyCacheServer;
import com.zenvelor.videocache.file.CacheFile;
import com.zenvelor.videocache.VideoCacheException;
import com.zenvelor.videocache.VideoSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 维护数据库，用于存储当前 base name 的所有下载好的内容
 */
public class ConfigManager{
	public static String DBNAME;
	/**
	 * The table holding this file's ranges is "bt" followed by the cache file name, so two
	 * managers for the same file share rows.
	 */
	private String tableName;
	private ConfigDataBase configDataBase;
	/**
	 * Used only for its length when checking completeness; when it is null, isDownloadComplete
	 * returns false.
	 */
	private VideoSource source;
	private CacheFile cache;

	public static final int MIN_CACHE = 100 * 1024 * 1024;
	
	/**
	 * HttpProxyCacheServer.mContext must already be set, since the database is obtained from its
	 * application context.
	 */
	public ConfigManager(CacheFile cache,VideoSource source) {
		this.source = source;
		this.cache = cache;
		tableName = "bt"+cache.getFileName();
		configDataBase = ConfigDataBase.getInstance(HttpProxyCacheServer.mContext.getApplicationContext());
		Log.d("ConfigManager", "ConfigManager tableName:"+tableName + " this:"+this);
	}
		
	/**
	 * 更新数据库，将新下载的区间并入已缓存的记录。
	 */
	public void insertElement(long start, long size){
		// The second argument is passed on unchanged as the end of the range. Ends are exclusive,
		// as isDownloadOffset tests offset < end.
		insertElement3(start, size);
	}
	
	/**
	 * Deletes each row by id while walking the cursor, then reinserts the merged spans one at a
	 * time. An empty or reversed range is ignored.
	 */
	public void insertElement2(long start,long end){
		if (start >= end) {
			return;
		}
		Log.d("ConfigManager","insertElement2 begin start:"+start+" end:"+end+" fileName:"+tableName + " this:"+this);
		ArrayList<CacheSpan> currentList = new ArrayList<CacheSpan>();
		// Locking the database object keeps the read, delete and reinsert from interleaving with
		// other calls that lock it.
		synchronized (configDataBase) {
			Cursor cursor = null;
			try{
				cursor = configDataBase.getAll(null, "start", tableName);

				while (cursor != null && cursor.moveToNext()){
					CacheSpan cacheSpan = new CacheSpan(configDataBase.getStart(cursor),configDataBase.getEnd(cursor));
					currentList.add(cacheSpan);
					//删除所有数据
					configDataBase.del("_ID=?", String.valueOf(configDataBase.getID(cursor)), tableName);
				}
				Log.d("ConfigManager","insertElement2 del currentList count :"+currentList.size() + " fileName:"+tableName + " this:"+this);

				// 遍历数据库存好的段，并更新
				List<CacheSpan> resultList = insert(currentList,new CacheSpan(start,end));
				Log.d("ConfigManager","insertElement2 merge resultList count:"+resultList.size()+" fileName:"+tableName + " this:"+this);
				//将所有数据重新插入
				for(CacheSpan cacheSpan : resultList){
					configDataBase.insert(cacheSpan.start,cacheSpan.end,tableName);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("ConfigManager","insertElement2 Exception :"+e.toString());
			}finally{
				if(cursor != null){
					cursor.close();
				}
				Log.d("ConfigManager","insertElement2 end start:"+start+" end:"+end+" fileName:"+tableName + " this:"+this);
				
			}
		}
	}

	/**
	 * Same rewrite as insertElement2, but ids are gathered first and removed in one delete call,
	 * and the merged list is written in one insert call.
	 */
	public void insertElement3(long start,long end){
		if (start >= end) {
			return;
		}
		Log.d("ConfigManager","insertElement3 begin start:"+start+" end:"+end+" fileName:"+tableName + " this:"+this);
		ArrayList<Pair<Long,Long>> currentList = new ArrayList<Pair<Long,Long>>();
		synchronized (configDataBase) {
			Cursor cursor = null;
			try{
				cursor = configDataBase.getAll(null, "start", tableName);
				cursor.getCount();
				Log.d("ConfigManager","insertElement3 getAll cursor.getCount :"+cursor.getCount()+" fileName:"+tableName+" this:"+this);
				ArrayList<String> delIds = new ArrayList<String>();
				while (cursor != null && cursor.moveToNext()){
					Pair<Long,Long> cacheSpan = new Pair<Long,Long>(configDataBase.getStart(cursor),configDataBase.getEnd(cursor));
					currentList.add(cacheSpan);
					//删除所有数据
					delIds.add(String.valueOf(configDataBase.getID(cursor)));
				}
				if (delIds.size()>0) {
					// Skipped when the table is empty, so a first range goes straight to the
					// insert.
					configDataBase.delete("_ID=?", delIds, tableName);
				}
				
				Log.d("ConfigManager","insertElement3 del currentList count :"+currentList.size()+" fileName:"+tableName + " this:"+this);

				// 遍历数据库存好的段，并更新
				List<Pair<Long,Long>> resultList = insert(currentList,new Pair<Long,Long>(start,end));
				Log.d("ConfigManager","insertElement3 merge resultList count:"+resultList.size()+" fileName:"+tableName + " this:"+this);
				//将所有数据重新插入
				configDataBase.insert(resultList,tableName);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("ConfigManager","insertElement3 Exception :"+e.toString());
			}finally{
				if(cursor != null){
					cursor.close();
				}
				Log.d("ConfigManager","insertElement3 end start:"+start+" end:"+end+" fileName:"+tableName + " this:"+this);
				
			}
		}
	}
	
	/**
	 * Collects the same ids and spans as insertElement3, but leaves the work to
	 * ConfigDataBase.mergeElement, passing it the new bounds.
	 */
	public void insertElement4(long start,long end){
		if (start >= end) {
			return;
		}
		Log.d("ConfigManager","insertElement4 begin start:"+start+" end:"+end+" fileName:"+tableName + " this:"+this);
		ArrayList<Pair<Long,Long>> currentList = new ArrayList<Pair<Long,Long>>();
		synchronized (configDataBase) {
			Cursor cursor = null;
			try{
				cursor = configDataBase.getAll(null, "start", tableName);
				cursor.getCount();
				Log.d("ConfigManager","insertElement4 getAll cursor.getCount :"+cursor.getCount()+" fileName:"+tableName+" this:"+this);
				ArrayList<String> delIds = new ArrayList<String>();
				while (cursor != null && cursor.moveToNext()){
					Pair<Long,Long> cacheSpan = new Pair<Long,Long>(configDataBase.getStart(cursor),configDataBase.getEnd(cursor));
					currentList.add(cacheSpan);
					//删除所有数据
					delIds.add(String.valueOf(configDataBase.getID(cursor)));
				}
				
				configDataBase.mergeElement(delIds,currentList,tableName,start,end);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("ConfigManager","insertElement4 Exception :"+e.toString());
			}finally{
				if(cursor != null){
					cursor.close();
				}
				Log.d("ConfigManager","insertElement4 end start:"+start+" end:"+end+" fileName:"+tableName + " this:"+this);
			}
		}
	}
	
	/**
	 * 将区间 insert 合并进按 start 排序的 currentList，返回合并后的列表。
	 */
	public List<CacheSpan> insert(List<CacheSpan> currentList,CacheSpan insert){
		// One pass does the merge. Spans wholly before the new range are copied, and overlapping
		// or touching spans are folded into it. The first span past it makes the range be emitted,
		// and that span is carried on in its place. Because the tests are strict, [0,10) and
		// [10,20) merge into [0,20).
		ArrayList<CacheSpan> resultList = new ArrayList<CacheSpan>();
		for(CacheSpan cacheSpanTmp : currentList){
			if ( cacheSpanTmp.end < insert.start) {//不相交
				resultList.add(cacheSpanTmp);
			}else if(cacheSpanTmp.start > insert.end){//不相交
				resultList.add(insert);//结果中插入insert
				insert = cacheSpanTmp;//insert覆盖 继续循环
			}else if(cacheSpanTmp.end < insert.start
					&& cacheSpanTmp.start > insert.end){
				
			}else{//相交 取大集合
				// E.g. for rows [0,10), [20,30), [40,50) and insert [25,45): [0,10) is copied,
				// [20,30) widens insert to [20,45), then [40,50) widens it to [20,50).
				long tempStart = Math.min(cacheSpanTmp.start, insert.start);
				long tempEnd = Math.max(insert.end, cacheSpanTmp.end);
				insert = new CacheSpan(tempStart,tempEnd);//写入insert 继续循环
			}
		}
		// The carried range is added last; with an empty list the result is just the new range.
		resultList.add(insert);//结果中插入insert
		return resultList;
	}
	
	/**
	 * 将区间 insert 合并进按 first 排序的 currentList，返回合并后的列表。
	 */
	public List<Pair<Long,Long>> insert(List<Pair<Long,Long>> currentList,Pair<Long,Long> insert){
		// Same merge as the CacheSpan overload, with first as start and second as end;
		// insertElement3 uses this pair form.
		ArrayList<Pair<Long,Long>> resultList = new ArrayList<Pair<Long,Long>>();
		for(Pair<Long,Long> cacheSpanTmp : currentList){
			if ( cacheSpanTmp.second < insert.first) {//不相交
				resultList.add(cacheSpanTmp);
			}else if(cacheSpanTmp.first > insert.second){//不相交
				// The new range lies wholly before this span, so it is emitted and the span is
				// carried forward instead, keeping the result in start order.
				resultList.add(insert);//结果中插入insert
				insert = cacheSpanTmp;//insert覆盖 继续循环
			}else if(cacheSpanTmp.second < insert.first
					&& cacheSpanTmp.first > insert.second){
				
			}else{//相交 取大集合
				long tempStart = Math.min(cacheSpanTmp.first, insert.first);
				long tempEnd = Math.max(insert.second, cacheSpanTmp.second);
				insert = new Pair<Long, Long>(tempStart,tempEnd);//写入insert 继续循环
			}
		}
		resultList.add(insert);//结果中插入insert
		return resultList;
	}

	/**
     * 当前缓存文件是否下载完成
     */
    public boolean isDownloadComplete() throws VideoCacheException {
		Cursor cursor = null;
		synchronized (configDataBase) {		
			try {
				cursor = configDataBase.getAll(null, "start", tableName);
				while (cursor != null && cursor.moveToNext()){
					// Completion needs one row that starts at 0 and ends at or beyond the source
					// length; separate pieces that together cover the file do not count.
					if(configDataBase.getStart(cursor) == 0 
							&& source!=null
							&& configDataBase.getEnd(cursor) >= source.length()){
						return true;
					}
				}
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
		}
		return false;
    }
	public void deleteTable() {
		// Passes the table name to ConfigDataBase.clean, without taking the database lock.
		configDataBase.clean(tableName);
	}
    
	/**
	 * 判断offset的下载状态否付在数据库中。
	 * @param offset 文件偏移量
	 */
	public boolean isDownloadOffset(long offset) throws VideoCacheException{
		Cursor cursor = null;
		synchronized (configDataBase) {
			try {
				cursor = configDataBase.getAll(null, "start", tableName);
				new StringBuilder();
				while (cursor != null && cursor.moveToNext()){
					// Spans are half-open: with row [0,100), offset 99 is downloaded and offset
					// 100 is not.
					if (offset >= configDataBase.getStart(cursor)
							&& offset < configDataBase.getEnd(cursor)) {
						return true;
					}
				}
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
		}

		return false;
	}

	/**
	 * 根据offset,获取当前播放数据的CacheElement,包含了start和end信息。
	 * @param offset 文件偏移量
	 */
	public CacheElement getCacheElement(long offset) throws VideoCacheException{
		synchronized (configDataBase) {
			Cursor cursor = null;
			try {
				cursor = configDataBase.getAll(null, "start", tableName);
				// The result is a new object filled from the matching row. It is null when no row
				// holds the offset or the query throws.
				CacheElement cacheElement = new CacheElement();
				// Gathers every row visited so far for the log line, which is written whether or
				// not a match is found.
				StringBuilder bs = new StringBuilder();
				while (cursor != null && cursor.moveToNext()){
					bs.append("{start:"+configDataBase.getStart(cursor)
							+",end:"+configDataBase.getEnd(cursor)+"}" );
					if (offset >= configDataBase.getStart(cursor)
							&& offset < configDataBase.getEnd(cursor)) {
						Log.d("CACHEDB","bs:"+bs);
						
						cacheElement.start = configDataBase.getStart(cursor);
						cacheElement.end = configDataBase.getEnd(cursor);
						return cacheElement;
					}
				}
				Log.d("CACHEDB","bs:"+bs);
			} catch (Exception e) {
				Log.d("NYF","getCacheElement exception:"+e.toString());
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}

			return null;
		}
	}
	
	public void close() {
		// Closes the ConfigDataBase instance obtained from getInstance, not only this table.
		configDataBase.close();
	}
	
	/**
	 * Mutable span used by insertElement2 and the CacheSpan merge; end is exclusive, like the
	 * stored rows.
	 */
	public class CacheSpan{
		long start;
		long end;
		
		public CacheSpan(long start,long end){
			this.start = start;
			this.end = end;
		}
	}

}
