/*
 * Keeps a local SQLite copy of the lessons, one row per lesson id, next to per-device state: two
 * read flags, a purchased flag and a nullable favourite position. storeLessons merges a downloaded
 * Lessons list into the table without touching that state. Every reader goes through query and
 * fromCursor, which turn rows back into Lesson objects. Favourites are the rows that have a
 * position and are listed in ascending order, so toggleFavorite adds one below the largest or
 * above the smallest position, and setFavoritesOrder renumbers them from zero. The static
 * isNewDataAdded flag records whether the latest merge wrote anything.
 */
package com.norsatix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stores the lessons with their local state (read, purchased, favourite position).
 * All values reach SQL as ? parameters.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "norsatix.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "lessons";
    /**
     * The three flag columns hold 0 or 1 and default to 0, so a freshly inserted lesson is unread
     * and not purchased.
     */
    private static final String COL_READ_FROM_MAIN = "read_from_main";
    private static final String COL_READ_FROM_FAVORITES = "read_from_favorites";
    private static final String COL_PURCHASED = "purchased";
    /**
     * Null means not a favourite; values may be negative because lessons added at the top take a
     * position below the current minimum.
     */
    private static final String COL_FAVORITE_POSITION = "favorite_position";

    /** Whether the last storeLessons added or changed any lesson. */
    public static boolean isNewDataAdded;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; id is the lesson's own id, which is
        // how storeLessons matches incoming lessons to rows.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY, name TEXT, title TEXT, summary TEXT, content TEXT, "
                + "premium_content TEXT, media TEXT, price REAL, total_seconds INTEGER, tags TEXT, "
                + "modified TEXT, "
                + COL_READ_FROM_MAIN + " INTEGER NOT NULL DEFAULT 0, "
                + COL_READ_FROM_FAVORITES + " INTEGER NOT NULL DEFAULT 0, "
                + COL_PURCHASED + " INTEGER NOT NULL DEFAULT 0, "
                + COL_FAVORITE_POSITION + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts new lessons and updates changed ones; the local state columns are left as they are. */
    public void storeLessons(Lessons lessons) {
        // Loads every stored lesson first so each incoming one can be classed by id as new,
        // changed or unchanged without a query per lesson.
        Map<Integer, Lesson> existing = new HashMap<>();
        for (Lesson l : getAllLessons().getLessons()) {
            existing.put(l.getId(), l);
        }

        boolean changed = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Lesson lesson : lessons.getLessons()) {
                ContentValues values = toValues(lesson);
                Lesson old = existing.get(lesson.getId());
                if (old == null) {
                    // The id is absent from the snapshot, so this inserts. A duplicate id later in
                    // the same input also lands here, because existing is not updated, and REPLACE
                    // then rewrites the row with default state columns.
                    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    changed = true;
                } else if (!values.equals(toValues(old))) {
                    db.update(TABLE, values, "id = ?", new String[]{String.valueOf(lesson.getId())});
                    changed = true;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Set only after the transaction commits; an exception skips this line and leaves the
        // previous value. An empty input list sets it to false.
        isNewDataAdded = changed;
    }

    public Lessons getAllLessons() {
        return query("", "id");
    }

    /** Lessons whose comma-separated tags hold the topic's tag as a whole entry. */
    public Lessons getLessonsByTopicNoJoin(Topic topic) {
        // Wrapping tags in commas makes the pattern match whole entries only: with tags "a,bc" and
        // tag "b", the text ",a,bc," does not contain ",b,". Rows with null tags never match,
        // because the concatenation is null.
        return query("(',' || tags || ',') LIKE ?", "id", "%," + topic.getTag() + ",%");
    }

    /** Lessons whose title or summary contains the term, within the topic when one is given. */
    public Lessons searchLessons(Topic topic, String term) {
        String like = "%" + term + "%";
        // A null topic searches across all lessons.
        if (topic == null) {
            return query("(title LIKE ? OR summary LIKE ?)", "id", like, like);
        }
        return query("(title LIKE ? OR summary LIKE ?) AND (',' || tags || ',') LIKE ?", "id",
                like, like, "%," + topic.getTag() + ",%");
    }

    public Lessons getFavoritedLessons() {
        // Ascending order puts the lowest position first, including negative ones from top
        // insertions.
        return query(COL_FAVORITE_POSITION + " IS NOT NULL", COL_FAVORITE_POSITION);
    }

    /** Lessons with media whose file has been downloaded. */
    public Lessons getDownloadedLessons() {
        // The SQL filter only drops lessons with no media; whether the file is on disk is checked
        // per lesson below, and misses are removed through the iterator so the list can shrink
        // while it is walked.
        AudioDownloadManager downloads = BEPApp.getAPP().getAudioDownloadManager();
        Lessons lessons = query("media IS NOT NULL AND media != ''", "id");
        for (Iterator<Lesson> it = lessons.getLessons().iterator(); it.hasNext(); ) {
            if (!downloads.lessonDownloaded(it.next())) {
                it.remove();
            }
        }
        return lessons;
    }

    public Lessons getPurchasedLessons() {
        return query(COL_PURCHASED + " = 1", "id");
    }

    /** Makes the lesson a favourite (top or bottom as the preference says) or stops it being one. */
    public boolean toggleFavorite(Lesson lesson) {
        SQLiteDatabase db = getWritableDatabase();
        String[] id = {String.valueOf(lesson.getId())};
        boolean favorite;
        try (Cursor c = db.rawQuery("SELECT " + COL_FAVORITE_POSITION + " FROM " + TABLE + " WHERE id = ?", id)) {
            // A missing row and a null position both read as not a favourite.
            favorite = c.moveToFirst() && !c.isNull(0);
        }

        ContentValues values = new ContentValues();
        if (favorite) {
            values.putNull(COL_FAVORITE_POSITION);
        } else if (BEPApp.getAPP().getPrefs().getPrefAddAtBottom()) {
            // Bottom: one past the largest position. With positions 0,1,2 the new one gets 3; with
            // no favourites COALESCE gives 0 + 1 = 1.
            values.put(COL_FAVORITE_POSITION, DatabaseUtils.longForQuery(db,
                    "SELECT COALESCE(MAX(" + COL_FAVORITE_POSITION + "), 0) + 1 FROM " + TABLE, null));
        } else {
            // Top: one below the smallest position. With 0,1,2 the new one gets -1, so
            // getFavoritedLessons lists it first.
            values.put(COL_FAVORITE_POSITION, DatabaseUtils.longForQuery(db,
                    "SELECT COALESCE(MIN(" + COL_FAVORITE_POSITION + "), 0) - 1 FROM " + TABLE, null));
        }
        db.update(TABLE, values, "id = ?", id);
        // Returns the state after the toggle, which LessonClickCallback.onFavoriteClicked hands
        // back to the row.
        return !favorite;
    }

    /** Stores the given lessons as the favourites, in that order; other lessons stop being favourites. */
    public void setFavoritesOrder(Lessons lessons) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.putNull(COL_FAVORITE_POSITION);
            // Clearing every position first is what drops lessons missing from the list from the
            // favourites; the transaction makes the clear and the renumbering one commit, so a
            // failure part way keeps the old order.
            db.update(TABLE, values, null, null);

            List<Lesson> list = lessons.getLessons();
            for (int i = 0; i < list.size(); i++) {
                // Positions become 0 to n-1 in list order; the same ContentValues is reused, each
                // put replacing the previous value.
                values.put(COL_FAVORITE_POSITION, i);
                db.update(TABLE, values, "id = ?", new String[]{String.valueOf(list.get(i).getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setLessonPurchased(String name) {
        // Matches by name rather than by id, so every row with that name is marked.
        setFlag(COL_PURCHASED, "name = ?", name);
    }

    public void setReadFromMain(String id) {
        setFlag(COL_READ_FROM_MAIN, "id = ?", id);
    }

    public void setReadFromFavorites(String id) {
        setFlag(COL_READ_FROM_FAVORITES, "id = ?", id);
    }

    /**
     * Only ever writes 1; nothing here resets a flag. An id or name with no row updates nothing.
     */
    private void setFlag(String column, String where, String arg) {
        ContentValues values = new ContentValues();
        values.put(column, 1);
        getWritableDatabase().update(TABLE, values, where, new String[]{arg});
    }

    /** The lesson's JSON columns. */
    private static ContentValues toValues(Lesson l) {
        // Holds only the columns that come from the lesson itself, so storeLessons can compare and
        // update them without touching local state.
        ContentValues v = new ContentValues();
        v.put("id", l.getId());
        v.put("name", l.getName());
        v.put("title", l.getTitle());
        v.put("summary", l.getSummary());
        v.put("content", l.getContent());
        v.put("premium_content", l.getPremium_content());
        v.put("media", l.getMedia());
        v.put("price", l.getPrice());
        v.put("total_seconds", l.getTotalSeconds());
        v.put("tags", l.getTags());
        v.put("modified", l.getModified());
        return v;
    }

    /** Runs SELECT * with the given (constant) where clause and order, values only as args. */
    private Lessons query(String where, String orderBy, String... args) {
        // where and orderBy are pasted into the SQL, so they must be fixed text and values must go
        // in args. An empty where gives no WHERE clause.
        String sql = "SELECT * FROM " + TABLE + (where.isEmpty() ? "" : " WHERE " + where)
                + " ORDER BY " + orderBy;
        Lessons lessons = new Lessons();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                lessons.getLessons().add(fromCursor(c));
            }
        }
        return lessons;
    }

    private static Lesson fromCursor(Cursor c) {
        Lesson l = new Lesson(
                c.getInt(c.getColumnIndexOrThrow("id")),
                c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("title")),
                c.getString(c.getColumnIndexOrThrow("summary")),
                c.getString(c.getColumnIndexOrThrow("content")),
                c.getString(c.getColumnIndexOrThrow("premium_content")),
                c.getString(c.getColumnIndexOrThrow("media")),
                c.getDouble(c.getColumnIndexOrThrow("price")),
                c.getInt(c.getColumnIndexOrThrow("total_seconds")),
                c.getString(c.getColumnIndexOrThrow("tags")),
                c.getString(c.getColumnIndexOrThrow("modified")));
        // The favourite position is not copied into the Lesson; callers learn it only from the
        // order of getFavoritedLessons.
        l.setReadFromMain(c.getInt(c.getColumnIndexOrThrow(COL_READ_FROM_MAIN)) == 1);
        l.setReadFromFavorites(c.getInt(c.getColumnIndexOrThrow(COL_READ_FROM_FAVORITES)) == 1);
        l.setPurchased(c.getInt(c.getColumnIndexOrThrow(COL_PURCHASED)) == 1);
        return l;
    }
}
