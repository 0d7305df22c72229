package com.priderex.caesar.sdk.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Store of the stat records that wait for upload: one SQLite table, one row per StatInfo.
 */
public class PriderexDBManager {
	
	private static final String DB_NAME = "priderex_stat.db";
	
	private static final int DB_VERSION = 1;
	
	private static final String TABLE_STAT = "stat_info";
	
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_STAT_NAME = "stat_name";
	private static final String COLUMN_STAT_TYPE = "stat_type";
	private static final String COLUMN_PARAMS = "params";
	private static final String COLUMN_ACCOUNT = "account";
	private static final String COLUMN_ACCOUNT_TYPE = "account_type";
	private static final String COLUMN_APP_VERSION = "app_version";
	private static final String COLUMN_TIME_START = "time_start";
	private static final String COLUMN_TIME_END = "time_end";
	private static final String COLUMN_TIME_COST = "time_cost";
	
	private static PriderexDBManager mInstance;
	
	private final StatDBHelper mHelper;
	
	private PriderexDBManager(Context context){
		this.mHelper = new StatDBHelper(context);
	}
	
	public static synchronized PriderexDBManager getInstance(Context context){
		if(mInstance == null){
			mInstance = new PriderexDBManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Stores one record; its id is the new row id.
	 */
	public synchronized void insertData(StatInfo statInfo){
		ContentValues values = new ContentValues();
		values.put(COLUMN_STAT_NAME, statInfo.getStatName());
		values.put(COLUMN_STAT_TYPE, statInfo.getStatType());
		values.put(COLUMN_PARAMS, statInfo.getParams());
		values.put(COLUMN_ACCOUNT, statInfo.getAccount());
		values.put(COLUMN_ACCOUNT_TYPE, statInfo.getAccountType());
		values.put(COLUMN_APP_VERSION, statInfo.getAppVersion());
		values.put(COLUMN_TIME_START, statInfo.getTimeStart());
		values.put(COLUMN_TIME_END, statInfo.getTimeEnd());
		values.put(COLUMN_TIME_COST, statInfo.getTimeCost());
		long id = mHelper.getWritableDatabase().insert(TABLE_STAT, null, values);
		if(id != -1){
			statInfo.setId(id);
		}
	}
	
	/**
	 * The newest stored record, as a list of at most one item.
	 */
	public synchronized List<StatInfo> queryLastData(){
		return query(COLUMN_ID + " DESC", "1");
	}
	
	/**
	 * Every stored record, oldest first.
	 */
	public synchronized List<StatInfo> queryAllDatas(){
		return query(COLUMN_ID + " ASC", null);
	}
	
	public synchronized long getDataCount(){
		return DatabaseUtils.queryNumEntries(mHelper.getReadableDatabase(), TABLE_STAT);
	}
	
	/**
	 * Deletes the records of these ids (uploaded ones); null entries are skipped.
	 */
	public synchronized void deleteDatas(Long[] ids){
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			for(Long id : ids){
				if(id != null){
					db.delete(TABLE_STAT, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
				}
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	private List<StatInfo> query(String orderBy, String limit){
		List<StatInfo> list = new ArrayList<StatInfo>();
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE_STAT, null, null, null, null, null, orderBy, limit);
		try{
			while(cursor.moveToNext()){
				StatInfo statInfo = new StatInfo();
				statInfo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
				statInfo.setStatName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STAT_NAME)));
				statInfo.setStatType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STAT_TYPE)));
				statInfo.setParams(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PARAMS)));
				statInfo.setAccount(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCOUNT)));
				statInfo.setAccountType(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCOUNT_TYPE)));
				statInfo.setAppVersion(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APP_VERSION)));
				statInfo.setTimeStart(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME_START)));
				statInfo.setTimeEnd(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME_END)));
				statInfo.setTimeCost(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME_COST)));
				list.add(statInfo);
			}
		}finally{
			cursor.close();
		}
		return list;
	}
	
	private static class StatDBHelper extends SQLiteOpenHelper{
		
		StatDBHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_STAT + " ("
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_STAT_NAME + " TEXT, "
					+ COLUMN_STAT_TYPE + " INTEGER, "
					+ COLUMN_PARAMS + " TEXT, "
					+ COLUMN_ACCOUNT + " TEXT, "
					+ COLUMN_ACCOUNT_TYPE + " INTEGER, "
					+ COLUMN_APP_VERSION + " TEXT, "
					+ COLUMN_TIME_START + " INTEGER, "
					+ COLUMN_TIME_END + " INTEGER, "
					+ COLUMN_TIME_COST + " INTEGER)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
