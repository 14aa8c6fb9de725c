package com.acme.timebox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * All methods are static and hold no state, so each call builds its own URI and ContentValues.
 */
public class DaoPlan {
	
	/**
	 * 插入一条plan记录
	 * @param context
	 * @param dp
	 */
	public static Uri insert(Context context,DataPlan dp){
		
		// Insert writes every column that queryOne(Cursor) reads except _id and _flag, and also
		// writes _newmessage, _newteam and _newcontent, which nothing here reads back.
		ContentValues cv=new ContentValues();
		
		
		/**plan和用户id 组成的复合主键_planid_and_user_id*/	
		cv.put("_planid_and_user_id", dp.getPlan_and_user_id());
		
		/**让途id和用户id组成的复合id*/
		cv.put("_going_and_user_id", dp.getGoing_and_user_id());
		
		/**旅游id和用户id组成的复合id*/
		cv.put("_travel_and_user_id", dp.getTravel_and_user_id());
				
		/**方案id*/
		cv.put("_planid",dp.getPlanid());

		/**用户id*/
		cv.put("_user_id", dp.getUser_id());

		/**plan方案 choice*/
		cv.put("_plan_choice", dp.getChoice());		

		/**plan方案 文件 状态*/
		cv.put("_file_status", dp.getFile_status());
				
		/**plan方案转发让途 id*/
		cv.put("_going_id", dp.getGoingid());
		
		/**plan方案转发旅游 id*/
		cv.put("_travel_id", dp.getTravelid());

		/**plan方案名 name*/
		cv.put("_name",dp.getName());
		

		/**未读消息数 newmessage*/
		cv.put("_newmessage",dp.getNewmessage());
		
		/**newteam*/
		cv.put("_newteam",dp.getNewteam());
	
		/**newcontent*/
		cv.put("_newcontent",dp.getNewcontent());


		/**固有属性 day*/
		cv.put("_day", dp.getDay());

		/**出发地 名称*/
		cv.put("_depart_place", dp.getDepart_place());
		
		/**出发地 id*/
		cv.put("_depart_placeid", dp.getDepart_placeid());

		/**出发地 x*/
		cv.put("_depart_gdgps_x", dp.getDepart_gdgps_x());



		/**出发地 y*/
		cv.put("_depart_gdgps_Y", dp.getDepart_gdgpx_y());
				
		/**目的地 名称*/
		cv.put("_des_place", dp.getDes_place());
		
		/**目的地 名称id*/
		cv.put("_des_placeid", dp.getDes_placeid());
		
		/**目的地  x*/
		cv.put("_des_gdgps_x", dp.getDes_gdgps_x());

		
		/**目的地 y*/
		cv.put("_des_gdgps_Y", dp.getDes_gdgps_y());

		
		/**出发时间*/
		cv.put("_depart_time", dp.getDepart_time());

		/**方案图片 url*/
		cv.put("_planpic", dp.getPlanpic());
		
		/**图片文件 fileid*/		
		cv.put("_fileid", dp.getFileid());

		/**聊天会话id*/		
		cv.put("_chat_id", dp.getChat_id());

		/**方案小图 本地地址*/
		cv.put("_local_planpic", dp.getLocalplanpic());
		
		/**方案类型*/
		cv.put("_type", dp.getType());
		
		/**方案状态*/
		cv.put("_state", dp.getState());
		
		/**创建者*/
		cv.put("_author", dp.getAuthor());
		
		/**版本*/
		cv.put("_version", dp.getVersion());	
		
		/**创建时间*/
		cv.put("_create_time", dp.getCreate_time());	
		
		/**最近修改时间*/
		cv.put("_last_modify_time", dp.getLast_modify_time());	
		
		
		//插入
		Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
		// The URI the provider reports for the new row is returned as is; this method does not
		// check it.
		Uri insert_uri=context.getContentResolver().insert(uri, cv);
		return insert_uri;
	}
	
	/**
	 * 更新一条plan记录
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int update(Context context, DataPlan dp) {
		// Update writes _flag but leaves out _newmessage, _newteam, _newcontent and
		// _last_modify_time, so those keep their stored values; a new column must be added to
		// insert, update and queryOne(Cursor) separately.
		ContentValues cv = new ContentValues();
		
		/**plan和用户id 组成的复合主键_planid_and_user_id*/	
		cv.put("_planid_and_user_id", dp.getPlan_and_user_id());
		
		/**让途id和用户id组成的复合id*/
		cv.put("_going_and_user_id", dp.getGoing_and_user_id());
		
		/**旅游id和用户id组成的复合id*/
		cv.put("_travel_and_user_id", dp.getTravel_and_user_id());
		
		/**方案id*/
		cv.put("_planid", dp.getPlanid());

		/**旅游id*/
		cv.put("_travel_id", dp.getTravelid());

		/**plan方案 choice*/
		cv.put("_plan_choice", dp.getChoice());	
		
		/**plan方案 文件 状态*/
		cv.put("_file_status", dp.getFile_status());
		
		/**用户id*/
		cv.put("_user_id", dp.getUser_id());
		
		/**让途id*/
		cv.put("_going_id", dp.getGoingid());

		/**plan方案名 name*/
		cv.put("_name",dp.getName());

		/**固有属性 day*/
		cv.put("_day", dp.getDay());

		/**出发地 名称*/
		cv.put("_depart_place", dp.getDepart_place());
		
		/**出发地 id*/
		cv.put("_depart_placeid", dp.getDepart_placeid());


		/**出发地 x*/
		cv.put("_depart_gdgps_x", dp.getDepart_gdgps_x());



		/**出发地 y*/
		cv.put("_depart_gdgps_Y", dp.getDepart_gdgpx_y());
				
		/**目的地 名称*/
		cv.put("_des_place", dp.getDes_place());
		
		/**目的地 名称id*/
		cv.put("_des_placeid", dp.getDes_placeid());
		
		/**目的地  x*/
		cv.put("_des_gdgps_x", dp.getDes_gdgps_x());

		
		/**目的地 y*/
		cv.put("_des_gdgps_Y", dp.getDes_gdgps_y());
		
		/**出发时间*/
		cv.put("_depart_time", dp.getDepart_time());


		/**方案图片 url*/
		cv.put("_planpic", dp.getPlanpic());
		
		/**图片文件 fileid*/		
		cv.put("_fileid", dp.getFileid());
		
		/**聊天session id*/		
		cv.put("_chat_id", dp.getChat_id());

		/**方案小图 本地地址*/
		cv.put("_local_planpic", dp.getLocalplanpic());
		
		/**方案类型*/
		cv.put("_type", dp.getType());
		
		/**方案状态*/
		cv.put("_state", dp.getState());
		
		/**创建者*/
		cv.put("_author", dp.getAuthor());
		
		/**创建时间*/
		cv.put("_create_time", dp.getCreate_time());			
		
		/**flag*/
		cv.put("_flag", dp.getFlag());
		
		/**version*/
		cv.put("_version", dp.getVersion());

		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan");
		String where = String.format("%s=?", "_planid_and_user_id");
		// The key is rebuilt from the id from UserInfo and the plan id, as the writers store it:
		// user "7" and plan "42" select the row "7_42".
		String[] selectionArgs = new String[]{UserInfo.getUserId(context)+"_"+dp.getPlanid()};
		// The row is chosen by the key built from UserInfo rather than by
		// dp.getPlan_and_user_id(), even though that value is also written; the result is the
		// number of rows changed, 0 when no row has the key.
		int update_count = context.getContentResolver().update(uri, cv,where,selectionArgs);
		return update_count;
	}
	
	
	
	/**
	 * 根据复合id 删除一条plan记录
	 * @param context
	 * @param planAndUserId
	 * @return
	 */
	public static int delete(Context context, String planAndUserId) {
		// The caller passes the full composite key, for example "7_42", and not a bare plan id.
		Uri uri = Uri.parse("content://com.acme.timebox.provider/plan");
		
		String where = String.format("%s=?", "_planid_and_user_id");
		String[] selectionArgs = new String[] { planAndUserId };
		
		// Returns how many rows matched and were removed, 0 when none did.
		int delete_count = context.getContentResolver().delete(uri, where, selectionArgs);
		return delete_count;
	}
	/**
	 * 查询最早修改的plan 
	 * @param context
	 * @return
	 */
	public static DataPlan queryLastTimeOne(Context context){
		// The min() aggregate placed beside * asks SQLite for the row with the smallest
		// _last_modify_time; only the first cursor row is read, and null is returned when there is
		// no cursor or no row.
		DataPlan dp = null;
		Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
		String[] projection={"*","min(_last_modify_time)"};
		String selection=null;
		String selectionArgs[]=null;
		String sortOrder=null;
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		// Both branches close the cursor; queryOne(Cursor) needs it already on a row, which
		// moveToFirst provides.
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			dp = queryOne(c);
			c.close();
		}else{
			if(c != null){
				c.close();
			}
		}
		return dp;
	}
	
	/**
	 * 查询一条plan记录
	 * @param context
	 * @param planAndUserId
	 * @return
	 */
	public static DataPlan queryOne(Context context, String planAndUserId) {
		DataPlan dp = null;
		// A null or empty key returns null without querying.
		if(!TextUtils.isEmpty(planAndUserId)){
			Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
			// A null projection returns all columns, which queryOne(Cursor) needs because it looks
			// up each column by name.
			String[] projection=null;
			String selection=String.format("%s=?","_planid_and_user_id");
			String selectionArgs[]=new String[]{planAndUserId};
			String sortOrder=null;
			
			Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			// If more than one row shares the key, only the first one is turned into a DataPlan.
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				dp = queryOne(c);
				c.close();
			}else{
				if(c != null){
					c.close();
				}
			}
		}
		return dp;
	}
	/**
	 * 查询所有的ChatId
	 * @param context
	 * @return
	 */
	public static List<String> queryAllChatId(Context context){
		Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
		String[] projection=null;
		String selection=null;
		String selectionArgs[]=null;
		String sortOrder=null;
		List<String> chatIdList = null;
		
		// There is one list entry per row, in cursor order, with duplicates kept; an empty table
		// gives an empty list, and null comes back only when the resolver returns no cursor.
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(c != null){
			chatIdList = new ArrayList<String>();
			while(c.moveToNext()){
				// A row whose _chat_id is null adds a null entry.
				chatIdList.add(c.getString(c.getColumnIndex("_chat_id")));
			}
			c.close();
			return chatIdList;
		}
		return chatIdList;
	}
	/**
	 * 查询所有的planId
	 * @param context
	 * @return
	 */
	public static List<String> queryAllPlanId(Context context){
		Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
		String[] projection=null;
		String selection=null;
		String selectionArgs[]=null;
		String sortOrder=null;
		List<String> planIdList = null;
		
		// This collects the bare _planid values, not the composite keys, so plans of different
		// users with the same plan id appear more than once.
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(c != null){
			planIdList = new ArrayList<String>();
			while(c.moveToNext()){
				planIdList.add(c.getString(c.getColumnIndex("_planid")));
			}
			c.close();
			return planIdList;
		}
		return planIdList;
	}
	/**
	 * 根据方案复合ID查询ChatId
	 * @param context
	 * @param planAndUserId
	 * @return
	 */
	public static String queryChatIdByPlanId(Context context, String planAndUserId) {
		String chatId = null;
		// A null or empty key returns null without querying.
		if(!TextUtils.isEmpty(planAndUserId)){
			Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
			String[] projection=null;
			String selection=String.format("%s=?","_planid_and_user_id");
			String selectionArgs[]=new String[]{planAndUserId};
			String sortOrder=null;
			
			Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				// Only the first matching row's _chat_id is read.
				chatId = c.getString(c.getColumnIndex("_chat_id"));
				c.close();
			}else{
				if(c != null){
					c.close();
				}
			}
		}
		return chatId;
	}
	/**
	 * 根据chatID得到 方案ID
	 * @param context
	 * @param chatId
	 * @return
	 */
	public static String queryPlanIdByChatId(Context context, String chatId){
		String planId = null;
		// A null or empty chat id returns null without querying.
		if(!TextUtils.isEmpty(chatId)){
			Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
			String[] projection=null;
			String selection=String.format("%s=?","_chat_id");
			String selectionArgs[]=new String[]{chatId};
			String sortOrder=null;
			
			Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				// This returns the bare plan id from the first row that has the chat id, not the
				// composite key; queryPlanAndUserIdByChatId gives that.
				planId=c.getString(c.getColumnIndex("_planid"));
				c.close();
			}else{
				if(c != null){
					c.close();
				}
			}
		}
		return planId;
	}
	
	public static String queryPlanAndUserIdByChatId(Context context, String chatId) {
		Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
		String[] projection=null;
		String selection=String.format("%s=?","_chat_id");
		String selectionArgs[]=new String[]{chatId};
		String sortOrder=null;
		String plananduserid = null;
		// Unlike queryPlanIdByChatId, there is no empty check here, so chatId goes straight into
		// the selection.
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			plananduserid=c.getString(c.getColumnIndex("_planid_and_user_id"));
			c.close();
		}else{
			if(c != null){
				c.close();
			}
		}
		return plananduserid;
	}
	
	public static boolean checkChatId(Context context, String chatId) {
		Uri uri=Uri.parse("content://com.acme.timebox.provider/plan");
		String[] projection=null;
		String selection=String.format("%s=?","_chat_id");
		String selectionArgs[]=new String[]{chatId};
		String sortOrder=null;
		
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		// The method returns true as soon as at least one row carries the chat id, and the cursor
		// is closed on both paths.
		if(c != null && c.getCount() > 0){
			c.close();
			return true;
		}else{
			if(c != null){
				c.close();
			}
		}
		return false;
	}
	
	/**
	 * cursor游标查询
	 * @param c
	 * @return
	 */
	public static DataPlan queryOne(Cursor c) {
		// Reads the row the cursor is on now; the caller positions the cursor and closes it
		// afterwards. Each column is found with getColumnIndex, so the projection must include
		// every column named here.
		DataPlan dp = new DataPlan();
		
		/**plan和用户id 组成的复合主键_planid_and_user_id*/	
		dp.setPlan_and_user_id(c.getString(c.getColumnIndex("_planid_and_user_id")));
		/**让途id和用户id组成的复合id*/
		dp.setGoing_and_user_id(c.getString(c.getColumnIndex("_going_and_user_id")));
		/**旅游id和用户id组成的复合id*/
		dp.setTravel_and_user_id(c.getString(c.getColumnIndex("_travel_and_user_id")));
		// _id is never written by insert or update, so its value comes from the table itself.
		dp.setId(c.getString(c.getColumnIndex("_id")));
		/**plan方案 文件 状态*/
		dp.setFile_status(c.getString(c.getColumnIndex("_file_status")));
		/**plan方案 choice*/
		dp.setChoice(c.getString(c.getColumnIndex("_plan_choice")));

		dp.setPlanid(c.getString(c.getColumnIndex("_planid")));
		
		dp.setUser_id(c.getString(c.getColumnIndex("_user_id")));
		
		/**让途id*/
		dp.setGoingid(c.getString(c.getColumnIndex("_going_id")));
		
		/**旅游id*/
		dp.setTravelid(c.getString(c.getColumnIndex("_travel_id")));
		
		dp.setName(c.getString(c.getColumnIndex("_name")));

		dp.setDay(c.getInt(c.getColumnIndex("_day")));
		
		dp.setDepart_place(c.getString(c.getColumnIndex("_depart_place")));
		
		dp.setDepart_placeid(c.getString(c.getColumnIndex("_depart_placeid")));
		
		dp.setDepart_gdgps_x(c.getDouble(c.getColumnIndex("_depart_gdgps_x")));
		
		dp.setDepart_gdgpx_y(c.getDouble(c.getColumnIndex("_depart_gdgps_Y")));
		
		dp.setDes_place(c.getString(c.getColumnIndex("_des_place")));
		
		dp.setDes_placeid(c.getString(c.getColumnIndex("_des_placeid")));
		
		dp.setDes_gdgps_x(c.getDouble(c.getColumnIndex("_des_gdgps_x")));
		
		dp.setDes_gdgps_y(c.getDouble(c.getColumnIndex("_des_gdgps_Y")));
		
		dp.setDepart_time(c.getString(c.getColumnIndex("_depart_time")));
		
		dp.setPlanpic(c.getString(c.getColumnIndex("_planpic")));
		
		dp.setFileid(c.getString(c.getColumnIndex("_fileid")));
		
		dp.setChat_id(c.getString(c.getColumnIndex("_chat_id")));

		dp.setLocalplanpic(c.getString(c.getColumnIndex("_local_planpic")));
		
		dp.setType(c.getString(c.getColumnIndex("_type")));
		
		dp.setState(c.getInt(c.getColumnIndex("_state")));
		
		dp.setAuthor(c.getString(c.getColumnIndex("_author")));
		
		dp.setCreate_time(c.getLong(c.getColumnIndex("_create_time")));
		
		dp.setFlag(c.getInt(c.getColumnIndex("_flag")));
		
		dp.setVersion(c.getString(c.getColumnIndex("_version")));
		
		// Only insert writes _last_modify_time, so after update the value read here is the one
		// stored before.
		dp.setLast_modify_time(c.getLong(c.getColumnIndex("_last_modify_time")));
		
		return dp;
	}
	
	
}
