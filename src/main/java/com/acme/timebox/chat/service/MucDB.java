/*
 * Stores one chat room's messages and members in SQLite, in a file named from the chat id.
 * Messages and boards share one table and are told apart by content type: boards have their own
 * type, and chat messages are every type except BOARD and OTHER. Inserts pass through a unique
 * key, so a message synced a second time is dropped. Paged queries read newest first with LIMIT
 * offset,count, and the counts and read marks use the same selections. deleteDB closes the helper
 * before it removes the file the helper opened.
 */
package com.acme.timebox.chat.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.acme.timebox.chat.service.MsgEume.MSG_CONTENT_TYPE;
import com.acme.timebox.chat.service.MsgEume.MSG_DERATION;

import java.util.ArrayList;
import java.util.List;

/**
 * Store of one chat room: its messages (boards included) and the members that sent them. Each
 * chat id has its own database file, which deleteDB removes when the room is left.
 */
public class MucDB extends SQLiteOpenHelper {

	private static final String TAB_MESSAGE = "message";
	private static final String TAB_PERSON = "person";

	/**
	 * The type and direction codes are kept as strings because selection arguments are strings;
	 * SQLite compares them with the integer columns as numbers.
	 */
	private static final String BOARD = String.valueOf(MsgEume.MSG_CONTENT_TYPEtoInt(MSG_CONTENT_TYPE.BOARD));
	private static final String OTHER = String.valueOf(MsgEume.MSG_CONTENT_TYPEtoInt(MSG_CONTENT_TYPE.OTHER));
	private static final String RECEIVE = String.valueOf(MsgEume.MSG_DIRECTIONtoInt(MSG_DERATION.RECEIVE));

	// chat messages are every type but boards and unknown ones
	private static final String WHERE_MESSAGE = "contenttype != ? AND contenttype != ?";
	private static final String WHERE_BOARD = "contenttype = ?";
	/**
	 * Begins with a space and AND so it can be appended to either selection. Its one placeholder
	 * takes RECEIVE, after that selection's own arguments.
	 */
	private static final String WHERE_UNREAD = " AND read = 0 AND direction = ?";

	private final Context mContext;
	private final String mChatId;
	private final String mName;

	public MucDB(Context context, String chatid) {
		super(context, "muc_" + chatid + ".db", null, 1);
		mContext = context;
		mChatId = chatid;
		// The same name passed to the superclass, so deleteDB removes the file this helper opens.
		mName = "muc_" + chatid + ".db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A message that is synced again (history overlaps what arrived live) hits the unique key
		// and is not stored twice.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TAB_MESSAGE + " (id integer primary key autoincrement, "
				+ "time integer, uid varchar, tid varchar, content text, duration integer, "
				+ "contenttype integer, direction integer, read integer, "
				+ "UNIQUE (time, uid, contenttype, content) ON CONFLICT IGNORE)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TAB_PERSON + " (pid varchar primary key, "
				+ "nickname varchar, headimg varchar, grp integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns false when the message was already stored.
	 */
	public boolean insertMessage(MessageInfo message) {
		ContentValues values = new ContentValues();
		values.put("time", message.getTime());
		values.put("uid", message.getUid());
		values.put("tid", message.getTid());
		values.put("content", message.getContent());
		values.put("duration", message.getDuration());
		values.put("contenttype", MsgEume.MSG_CONTENT_TYPEtoInt(message.getContentType()));
		values.put("direction", MsgEume.MSG_DIRECTIONtoInt(message.getFrom()));
		values.put("read", message.getRead());
		// Because of the table's ON CONFLICT IGNORE, a duplicate changes no row and insert returns
		// -1.
		return getWritableDatabase().insert(TAB_MESSAGE, null, values) != -1;
	}

	public void insertPerson(PersonInformation person) {
		ContentValues values = new ContentValues();
		values.put("pid", person.getPid());
		values.put("nickname", person.getNickName());
		values.put("headimg", person.getHeadimg());
		values.put("grp", person.getGroup());
		// A person already stored under the same pid is replaced by the new row.
		getWritableDatabase().insertWithOnConflict(TAB_PERSON, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public PersonInformation queryPerson(String pid) {
		// A null pid returns null without running a query.
		if (pid == null) {
			return null;
		}
		PersonInformation person = null;
		Cursor c = getReadableDatabase().query(TAB_PERSON, new String[] { "pid", "nickname", "headimg", "grp" },
				"pid = ?", new String[] { pid }, null, null, null);
		if (c.moveToFirst()) {
			// The column indexes follow the order of the projection above.
			person = new PersonInformation(c.getString(0), c.getString(1), c.getString(2), c.getInt(3));
		}
		c.close();
		return person;
	}

	/**
	 * Page of chat messages counted from the newest: offset 0, count 30 gives the 30 newest. The
	 * page itself is oldest first, the order the chat list shows it in.
	 */
	public List<MessageInfo> queryMessage(int offset, int count) {
		List<MessageInfo> list = query(WHERE_MESSAGE, new String[] { BOARD, OTHER }, offset, count);
		List<MessageInfo> page = new ArrayList<MessageInfo>();
		// Reversed because query reads newest first. Offset 30 with count 30 gives the 31st to
		// 60th newest messages, with the 60th newest placed first.
		for (int i = list.size() - 1; i >= 0; i--) {
			page.add(list.get(i));
		}
		return page;
	}

	/**
	 * Page of boards counted from the newest, newest first.
	 */
	public List<MessageInfo> queryBoard(int offset, int count) {
		return query(WHERE_BOARD, new String[] { BOARD }, offset, count);
	}

	private List<MessageInfo> query(String selection, String[] args, int offset, int count) {
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		Cursor c = getReadableDatabase().query(TAB_MESSAGE,
				new String[] { "time", "uid", "tid", "content", "duration", "contenttype", "direction", "read" },
				selection, args, null, null, "time DESC, id DESC", offset + "," + count);
		while (c.moveToNext()) {
			list.add(new MessageInfo(false, c.getLong(0), mChatId, c.getString(1), c.getString(2), c.getString(3),
					c.getInt(4), MsgEume.InttoMSG_CONTENT_TYPE(c.getInt(5)), MsgEume.InttoMSG_DERATION(c.getInt(6)),
					c.getInt(7)));
		}
		c.close();
		return list;
	}

	public int getMessageCount() {
		return count(WHERE_MESSAGE, BOARD, OTHER);
	}

	public int getBoardCount() {
		return count(WHERE_BOARD, BOARD);
	}

	/**
	 * Unread counts only take what others sent.
	 */
	public int getUnreadMsgCount() {
		// The arguments follow the placeholders in order: the two excluded types, then the
		// direction.
		return count(WHERE_MESSAGE + WHERE_UNREAD, BOARD, OTHER, RECEIVE);
	}

	public int getUnreadBoardCount() {
		return count(WHERE_BOARD + WHERE_UNREAD, BOARD, RECEIVE);
	}

	private int count(String selection, String... args) {
		// queryNumEntries runs a COUNT with this selection, so no rows are read one by one.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TAB_MESSAGE, selection, args);
	}

	public boolean setMsgRead() {
		return markRead(WHERE_MESSAGE, BOARD, OTHER);
	}

	public boolean setBoardRead() {
		return markRead(WHERE_BOARD, BOARD);
	}

	private boolean markRead(String selection, String... args) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Only rows that are still unread are changed, and the method returns true whatever number
		// of rows the update touched.
		getWritableDatabase().update(TAB_MESSAGE, values, selection + " AND read = 0", args);
		return true;
	}

	public void deleteDB() {
		// Closing first releases the open database before its file is deleted.
		close();
		mContext.deleteDatabase(mName);
	}
}
