/*
 * Keeps the app's stories, authors, chapters, bookmarks, searchmarks and groups in one SQLite
 * database. The constructor opens the database through OpenHelper, which builds or upgrades the
 * schema, and then compiles insert statements that the insert methods rebind and reuse.
 * updateStory, updateChapter and updateAuthor are upserts: they look a row up by id or by a
 * natural key, insert it when absent (the insert writes the new rowid back into the object) and
 * then rewrite the row by id. The read methods map cursor columns by position onto the data
 * objects, call loaded() on the stories, authors and chapters they build, and close each cursor
 * before returning.
 */
package com.apps.webreader.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.apps.webreader.datastructs.Author;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;

import java.util.Vector;

public class DBHelper
{
	public final static String DATABASE_NAME = "stories.db";
	/**
	 * Raising this number makes OpenHelper call onUpgrade with the stored version on the next
	 * open, so each raise needs a matching step there, and the same schema change in onCreate,
	 * which alone builds fresh databases.
	 */
	private final static int DATABASE_VERSION = 10;
	private final static String STORY_TABLE_NAME = "stories";
	private final static String CHAPTER_TABLE_NAME = "chapters";
	private final static String AUTHOR_TABLE_NAME = "authors";
	private final static String BOOKMARKS_TABLE_NAME = "bookmarks";
	private final static String SEARCHMARKS_TABLE_NAME = "searchmarks";
	private final static String GROUPS_TABLE_NAME = "groups";
	private final static String STORY_GROUP_TABLE_NAME = "storygroup";
    /**
     * Each statement is compiled once in the constructor and reused by every call of its insert
     * method; each insert method binds all of its parameters before executing, so no value from an
     * earlier call is carried over.
     */
    private SQLiteStatement _insertStoryStmt;
    private SQLiteStatement _insertChapterStmt;
    private SQLiteStatement _insertAuthorStmt;
    private SQLiteStatement _insertBookmarkStmt;
    private SQLiteStatement _insertSearchmarkStmt;
    private SQLiteStatement _insertStoryGroupStmt;
    private SQLiteStatement _insertGroupStmt;
    private SQLiteDatabase _db;
    private Context _context;
    
    /**
     * Placeholder order here fixes the bind indexes in insertStory: 1 title through 16 tag, with
     * 11 page_id, 12 author_id and 14 the summary column filled from the description field.
     * Reordering the columns needs the same reordering of the bind calls.
     */
    private static final String INSERT_STORY = "insert into " + STORY_TABLE_NAME
    + "(title, wordCount, chapters, language, updatedDate, rating, category,isread, classification, misc, page_id, author_id, ispreview, summary, type, tag) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    
    /**
     * Bind order is 1 title, 2 number, 3 content, 4 isread, 5 story_id, 6 path, matching
     * insertChapter.
     */
    private static final String INSERT_CHAPTER = "insert into " + CHAPTER_TABLE_NAME
    + "(title, number, content, isread, story_id, path) values (?,?,?,?,?,?)";
    
    private static final String INSERT_AUTHOR = "insert into " + AUTHOR_TABLE_NAME
    + "(page_id, name, story_site) values (?,?,?)";
    
    private static final String INSERT_BOOKMARK = "insert into " + BOOKMARKS_TABLE_NAME
    + "(name, chapter_id, position, story_id) values (?,?,?,?)";

    private static final String INSERT_SEARCHMARK = "insert into " + SEARCHMARKS_TABLE_NAME
    + "(name, path, query, desc) values (?,?,?,?)";
    
    private static final String INSERT_GROUP = "insert into " + GROUPS_TABLE_NAME
    + "(name) values (?)";

    private static final String INSERT_STORY_GROUP = "insert into " + STORY_GROUP_TABLE_NAME
    + "(story_id, group_id) values (?, ?)";

    /**
     * Android's SQLiteOpenHelper compares the version stored in the file with DATABASE_VERSION to
     * choose between onCreate for a new file and onUpgrade for an older one.
     */
    private static class OpenHelper extends SQLiteOpenHelper
    {
    	OpenHelper(Context context)
    	{
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db)
    	{
			db.execSQL("CREATE TABLE " + AUTHOR_TABLE_NAME + "(id INTEGER PRIMARY KEY, page_id INTEGER, name TEXT, story_site TEXT)");
    		db.execSQL("CREATE TABLE " + STORY_TABLE_NAME + "(id INTEGER PRIMARY KEY, page_id INTEGER, title TEXT, author_id INTEGER references " 
    				+ AUTHOR_TABLE_NAME + "(id), wordCount TEXT, chapters TEXT, language TEXT, updatedDate TEXT, rating TEXT, category TEXT, isread INTEGER, classification TEXT, misc TEXT, ispreview INTEGER, summary TEXT, type TEXT, tag TEXT)");
    		db.execSQL("CREATE TABLE " + CHAPTER_TABLE_NAME + "(id INTEGER PRIMARY KEY, title TEXT, number INTEGER, content TEXT, path TEXT, isread INTEGER, story_id INTEGER references "
    				+ STORY_TABLE_NAME + "(id))");
    		db.execSQL("CREATE TABLE " + BOOKMARKS_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT, chapter_id INTEGER references " +
    				CHAPTER_TABLE_NAME+ "(id), story_id INTEGER references " + STORY_TABLE_NAME + "(id), position INTEGER)");
    		db.execSQL("CREATE TABLE " + SEARCHMARKS_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT, path TEXT, query TEXT, desc TEXT)");
    		db.execSQL("CREATE TABLE " + GROUPS_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT)");
    		// The link table has no primary key or unique constraint, so the same story and group
    		// pair can be stored more than once.
    		db.execSQL("CREATE TABLE " + STORY_GROUP_TABLE_NAME + "(story_id INTEGER references " + STORY_TABLE_NAME + "(id), group_id INTEGER references "
    					+ GROUPS_TABLE_NAME + "(id))");
    	}

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    	{
    		// Despite the log text, no table is dropped: each block below alters or creates tables
    		// in place and is keyed on the old version, so an old file runs every step it missed.
    		// For example, going from 5 to 10 runs the blocks for 5, 6, 7, 8 and 9, which add
    		// summary, path, the two group tables, type and tag.
    		Log.w("Example", "Upgrading database, this will drop tables and recreate.");
    		
    		// Unlike the later steps, this one is not wrapped in try, so a failure here propagates
    		// out of onUpgrade.
    		if (newVersion > 4 && oldVersion <= 4)
    		{
    			db.execSQL("ALTER TABLE " + STORY_TABLE_NAME + " ADD COLUMN summary TEXT");
    			db.execSQL("CREATE TABLE " + SEARCHMARKS_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT, path TEXT, query TEXT, desc TEXT)");
    		}
    		// Version 5 files get summary added again; the empty catch lets the step pass when the
    		// column already exists, since SQLite rejects adding a duplicate column.
    		if (newVersion > 5 && oldVersion == 5)
    		{
    			try {
    				db.execSQL("ALTER TABLE " + STORY_TABLE_NAME + " ADD COLUMN summary TEXT");
    			} catch (Exception ex)
    			{
    			}
    		}
    		// Each later step swallows any exception, so a column or table that is already present
    		// does not stop the remaining steps.
    		if (newVersion > 6 && oldVersion <= 6)
    		{
    			try {
    				db.execSQL("ALTER TABLE " + CHAPTER_TABLE_NAME + " ADD COLUMN path TEXT");
    			} catch (Exception ex)
    			{
    			}
    		}
    		if (newVersion > 7 && oldVersion <= 7)
    		{
    			try {
    				db.execSQL("CREATE TABLE " + GROUPS_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT)");
    				db.execSQL("CREATE TABLE " + STORY_GROUP_TABLE_NAME + "(story_id INTEGER references " + STORY_TABLE_NAME + "(id), group_id INTEGER references "
        					+ GROUPS_TABLE_NAME + "(id))");
    			} catch (Exception ex)
    			{
    			}
    		}
    		if (newVersion > 8 && oldVersion <= 8)
    		{
    			try {
    				db.execSQL("ALTER TABLE " + STORY_TABLE_NAME + " ADD COLUMN type TEXT");
    			} catch (Exception ex)
    			{
    			}
    		}
    		if (newVersion > 9 && oldVersion <= 9)
    		{
    			try {
    				db.execSQL("ALTER TABLE " + STORY_TABLE_NAME + " ADD COLUMN tag TEXT");
    			} catch (Exception ex)
    			{
    			}
    		}
    	}
    }
    
    /**
     * Opening the writable database first runs onCreate or onUpgrade before any statement is
     * compiled, so the insert statements are compiled against the current columns, such as tag and
     * path.
     */
    public DBHelper(Context context)
    {
    	_context = context;
    	OpenHelper openHelper = new OpenHelper(_context);
    	_db = openHelper.getWritableDatabase();

    	_insertStoryStmt = _db.compileStatement(INSERT_STORY);
    	_insertChapterStmt = _db.compileStatement(INSERT_CHAPTER);
    	_insertAuthorStmt = _db.compileStatement(INSERT_AUTHOR);
    	_insertBookmarkStmt = _db.compileStatement(INSERT_BOOKMARK);
    	_insertSearchmarkStmt = _db.compileStatement(INSERT_SEARCHMARK);
    	_insertStoryGroupStmt = _db.compileStatement(INSERT_STORY_GROUP);
    	_insertGroupStmt = _db.compileStatement(INSERT_GROUP);
    }

    /**
     * Android's bindString rejects null, so all four searchmark fields must be non-null.
     * executeInsert returns the new rowid or -1 on failure; only a positive result is copied into
     * searchmark.id, and the raw result is returned either way.
     */
    public long insertSearchmark(Searchmark searchmark)
    {
		_insertSearchmarkStmt.bindString(1, searchmark.name);
		_insertSearchmarkStmt.bindString(2, searchmark.path);
		_insertSearchmarkStmt.bindString(3, searchmark.query);
		_insertSearchmarkStmt.bindString(4, searchmark.desc);

		long res = _insertSearchmarkStmt.executeInsert();
		if (res > 0) searchmark.id = res;
		
		return res;
    }
    
    /**
     * Matches on the id held by the object, as set by insertSearchmark or selectAllSearchmarks.
     */
    public void deleteSearchmark(Searchmark searchmark)
    {
		_db.delete(SEARCHMARKS_TABLE_NAME, "id=?", new String[] {searchmark.id + ""});
    }

    /**
     * Returns the new group's rowid, or -1 when the insert fails; the name is not checked against
     * existing groups.
     */
    public long insertGroup(String group)
    {
		_insertGroupStmt.bindString(1, group);

		long res = _insertGroupStmt.executeInsert();
		
		return res;
    }
    
    /**
     * Links are removed before the group row, so no storygroup row is left referring to the
     * deleted group.
     */
    public void deleteGroup(long group_id)
    {
		_db.delete(STORY_GROUP_TABLE_NAME, "group_id=?", new String[] {group_id + ""});
    	_db.delete(GROUPS_TABLE_NAME, "id=?", new String[] {group_id + ""});
    }
    
    /**
     * Inserts without checking for an existing link, so calling this twice for the same pair
     * stores two rows; deleteStoryGroup later removes both, since it matches on the pair.
     */
    public void insertStoryGroup(long story_id, long group_id)
    {
    	_insertStoryGroupStmt.bindLong(1, story_id);
    	_insertStoryGroupStmt.bindLong(2, group_id);
    	_insertStoryGroupStmt.executeInsert();
    }
    
    public void deleteStoryGroup(long story_id, long group_id)
    {
		_db.delete(STORY_GROUP_TABLE_NAME, "story_id=? and group_id=?", new String[] {story_id + "", group_id + ""});
    }
    
    /**
     * Returns the group's name, or null when no row has that id.
     */
    public String selectGroup(long group_id)
    {
		Cursor cursor = _db.query(GROUPS_TABLE_NAME,
			      new String[] { "id", "name"},		//columns
			      "id=?",						//selection
			      new String[] { group_id + "" },	//selection args
			      null,							//groupby
			      null,							//having
			      null							//orderby
			    );

		String res = null;
		if (cursor.moveToFirst())
		{
			res = cursor.getString(1);
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		return res;
    }

    /**
     * Acts as an upsert: an id of zero or less, or one with no row, inserts a new group with this
     * name, and the new rowid is not passed back; otherwise the existing row is renamed. For
     * example, updateGroup(0, "Fav") inserts, while updateGroup(3, "Fav") renames row 3 if it
     * exists.
     */
    private void updateGroup(long id, String group) {
		String dbGroup = null;
		if (id > 0)
		{
			dbGroup = selectGroup(id);
		}
		if (dbGroup == null)
		{
			insertGroup(group);
		}
		else
		{
			ContentValues values = new ContentValues();
		    values.put("name", group);

			_db.update(GROUPS_TABLE_NAME, values, "id=?", new String[] {id + ""});
		}
    }

    /**
     * Reads every searchmark in ascending id order; an empty table gives an empty Vector, never
     * null.
     */
    public Vector<Searchmark> selectAllSearchmarks()
    {
		Cursor cursor = _db.query(SEARCHMARKS_TABLE_NAME,
			      new String[] { "id", "name", "path", "query", "desc" },		//columns
			      null,						//selection
			      null,	//selection args
			      null,							//groupby
			      null,							//having
			      "id asc"							//orderby
			    );

		Vector<Searchmark> searchmarks = new Vector<Searchmark>();
		
		if (cursor.moveToFirst())
		{
			do
			{
				Searchmark searchmark = new Searchmark();

				// Column indexes follow the projection above: 0 id, 1 name, 2 path, 3 query, 4
				// desc.
				searchmark.id = cursor.getLong(0);
				searchmark.name = cursor.getString(1);
				searchmark.path = cursor.getString(2);
				searchmark.query = cursor.getString(3);
				searchmark.desc = cursor.getString(4);
	
				searchmarks.add(searchmark);
			} while(cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		return searchmarks;
    }

    /**
     * Bind order matches INSERT_BOOKMARK: 1 name, 2 chapter_id, 3 position, 4 story_id, and name
     * must be non-null for bindString. As with the other inserts, a positive rowid is written back
     * into bookmark.id.
     */
    public long insertBookmark(Bookmark bookmark)
    {
		_insertBookmarkStmt.bindString(1, bookmark.name);
		_insertBookmarkStmt.bindLong(2, bookmark.chapter_id);
		_insertBookmarkStmt.bindLong(3, bookmark.position);
		_insertBookmarkStmt.bindLong(4, bookmark.story_id);

		long res = _insertBookmarkStmt.executeInsert();
		if (res > 0) bookmark.id = res;
		
		return res;
    }

    /**
     * Returns -1 without touching the database when the bookmark has no stored id; otherwise it
     * returns the number of rows updated, which is 0 when the id matches no row.
     */
    public int updateBookmark(Bookmark bookmark)
    {
		if (bookmark.id <= 0) return -1; // failure due to invalid id
		
		ContentValues values = new ContentValues();
	    values.put("name", bookmark.name);
	    values.put("chapter_id", bookmark.chapter_id);
	    values.put("position", bookmark.position);
	    values.put("story_id", bookmark.story_id);

		// now edit existing version
		return _db.update(BOOKMARKS_TABLE_NAME, values, "id=?", new String[] {bookmark.id + ""});
    }

    /**
     * Still requires a positive id, but the update matches on story_id, so every bookmark of that
     * story is overwritten with these values, and the return is how many rows changed.
     */
    public int updateBookmarkForStory(Bookmark bookmark)
    {
		if (bookmark.id <= 0) return -1; // failure due to invalid id
		
		ContentValues values = new ContentValues();
	    values.put("name", bookmark.name);
	    values.put("chapter_id", bookmark.chapter_id);
	    values.put("position", bookmark.position);
	    values.put("story_id", bookmark.story_id);

		// now edit existing version
		return _db.update(BOOKMARKS_TABLE_NAME, values, "story_id=?", new String[] {bookmark.story_id + ""});
    }
    
    /**
     * Returns the first matching bookmark, or null if there is none; with no ORDER BY, SQLite
     * leaves unspecified which row comes first when one story has several.
     */
    public Bookmark getBookmarkForStory(long story_id)
    {
		Cursor cursor = _db.query(BOOKMARKS_TABLE_NAME,
			      new String[] { "id", "name", "chapter_id", "story_id", "position" },		//columns
			      "story_id=?",						//selection
			      new String[] { story_id + "" },	//selection args
			      null,							//groupby
			      null,							//having
			      null							//orderby
			    );

		Bookmark res = null;
		if (cursor.moveToFirst())
		{
			res = new Bookmark();
			
			res.id = cursor.getLong(0);
			res.name = cursor.getString(1);
			res.chapter_id = cursor.getLong(2);
			res.story_id = cursor.getLong(3);
			res.position = cursor.getLong(4);
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		return res;
    }

    /**
     * Returns the new story rowid, or the negative result of a failed author insert.
     */
    public long insertStory(StorySummary storysum)
    {
		// The author row must exist first so that its generated id can be bound as author_id
		// below; insertAuthor writes that id into storysum.author.id, and a failed author insert
		// returns here before any story row is written.
		if (storysum.author.id <= 0) // author not stored yet
		{
			long author_id = insertAuthor(storysum.author);
			if (author_id < 0) return author_id; // insertAuthor() returned error
		}
    	
    	// An empty chapters string is stored as "1", so a story with no chapter count is recorded
    	// as one chapter; the passed object is changed too.
    	if (storysum.chapters.length() == 0) storysum.chapters = "1";
    	
		// Every string field bound here must be non-null, because bindString rejects null.
		_insertStoryStmt.bindString(1, storysum.title);
		_insertStoryStmt.bindString(2, storysum.wordCount);
		_insertStoryStmt.bindString(3, storysum.chapters);
		_insertStoryStmt.bindString(4, storysum.language);
		_insertStoryStmt.bindString(5, storysum.updatedDate);
		_insertStoryStmt.bindString(6, storysum.rating);
		_insertStoryStmt.bindString(7, storysum.category);
		_insertStoryStmt.bindLong(8, storysum.isread);
		_insertStoryStmt.bindString(9, storysum.classification);
		_insertStoryStmt.bindString(10, storysum.misc);
		_insertStoryStmt.bindString(11, storysum.page_id);
		_insertStoryStmt.bindLong(12, storysum.author.id);
		_insertStoryStmt.bindLong(13, storysum.ispreview);
		_insertStoryStmt.bindString(14, storysum.description);
		_insertStoryStmt.bindString(15, storysum.type);
		_insertStoryStmt.bindString(16, storysum.tag);
		
		long res = _insertStoryStmt.executeInsert();
		if (res > 0) storysum.id = res;
		
		return res;
    }
    
    /**
     * A positive rowid is copied into author.id, which insertStory then binds as author_id and
     * which updateAuthor uses for its update.
     */
    private long insertAuthor(Author author)
    {
		_insertAuthorStmt.bindString(1, author.page_id);
		_insertAuthorStmt.bindString(2, author.name);
		_insertAuthorStmt.bindString(3, author.story_site);

		long res = _insertAuthorStmt.executeInsert();
		if (res > 0) author.id = res;
		
		return res;
    }
    
    /**
     * Returns null when no row has this id; loaded() is called only on an author that was found.
     */
    public Author selectAuthor(long id)
    {
		Cursor cursor = _db.query(AUTHOR_TABLE_NAME,
			      new String[] { "id", "name", "page_id", "story_site" },		//columns
			      "id=?",						//selection
			      new String[] { id + "" },	//selection args
			      null,							//groupby
			      null,							//having
			      null							//orderby
			    );

		Author author = null;
		
		if (cursor.moveToFirst())
		{
			author = new Author();
			
			author.id = cursor.getLong(0);
			author.name = cursor.getString(1);
			author.page_id = cursor.getString(2);
			author.story_site = cursor.getString(3);
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		if (author != null) author.loaded();
		return author;
    }

    /**
     * Looks up by id when one is known, otherwise by page_id. A missing story is inserted first,
     * which sets summary.id, and a story found by page_id lends summary its id. That lets the
     * update below, keyed on id, reach the row. The author is stored first, so that author_id
     * names its row. All columns are then rewritten, followed by each chapter.
     */
    public void updateStory(Story story)
    {
    	// Prefers the stored id; a story without one (id of zero or less) is matched by its
    	// page_id instead, and getStory(String) takes the lowest id when several rows share that
    	// page_id.
    	Story dbStory;
		if (story.summary.id > 0) dbStory = getStory(story.summary.id);
		else dbStory = getStory(story.summary.page_id);
		if (dbStory == null) // story does not exist
		{
			insertStory(story.summary); // so insert it, which method will also insert the author IF the id is <= 0
		}
		else story.summary.id = dbStory.summary.id;

		// Runs before the values are built, so author.id below holds the author's row id, whether
		// the author was just inserted or already existed.
		updateAuthor(story.summary.author);

		ContentValues values = new ContentValues();
	    values.put("title", story.summary.title);
	    values.put("wordCount", story.summary.wordCount);
	    values.put("chapters", story.summary.chapters);
	    values.put("language", story.summary.language);
	    values.put("updatedDate", story.summary.updatedDate);
	    values.put("rating", story.summary.rating);
	    values.put("category", story.summary.category);
	    values.put("isread", story.summary.isread);
	    values.put("classification", story.summary.classification);
	    values.put("misc", story.summary.misc);
	    // Writing id leaves it unchanged, since the where clause selects the row by that same id.
	    values.put("id", story.summary.id);
	    values.put("page_id", story.summary.page_id);
	    values.put("ispreview", story.summary.ispreview);
	    values.put("summary", story.summary.description);
	    values.put("type", story.summary.type);
	    values.put("tag", story.summary.tag);
	    values.put("author_id", story.summary.author.id);
	    
		// now edit existing version
		_db.update(STORY_TABLE_NAME, values, "id=?", new String[] {story.summary.id + ""});
		
		// Chapters are written in list order after the story row, each through updateChapter,
		// which may skip, insert or rewrite it.
		for (int i = 0; i < story.chapters.size(); i++)
		{
			updateChapter(story.chapters.elementAt(i));
		}
    }
    
    private void updateChapter(Chapter chapter)
    {
    	// A null path becomes "" because bindString in insertChapter rejects null, and the length
    	// checks below need a value.
    	if (chapter.path == null)
    		chapter.path = "";
    		
    	// When both content and path are set, the row keeps only the path and the content column
    	// is written as "". For example, content "abc" with path "p" stores "", while content
    	// "abc" with path "" stores "abc". The Chapter object keeps its content either way.
    	String content = (chapter.content.length() > 0 && chapter.path.length() > 0) ? "" : chapter.content;
    	
    	// With neither content nor path there is nothing to save, so the chapter is not written at
    	// all.
    	if (chapter.content.length() == 0 && chapter.path.length() == 0)
    		return;
    	
    	Chapter dbChapter;
		// A chapter without a stored id is looked up by its number within its story.
		if (chapter.id > 0) dbChapter = getChapter(chapter.id);
		else dbChapter = getChapter(chapter.number, chapter.story_id);
		if (dbChapter == null)
		{
			// insertChapter binds the full chapter.content, so the update below is what replaces
			// it with the possibly blanked content; the insert also sets the chapter.id that the
			// update matches on.
			insertChapter(chapter); // chapter does not exist, so insert it	
		}
    	
		// then edit existing version

		ContentValues values = new ContentValues();
	    values.put("title", chapter.title);
	    values.put("number", chapter.number);
	    values.put("content", content);
	    values.put("isread", chapter.isread);
	    values.put("story_id", chapter.story_id);
	    values.put("path", chapter.path);
		// Matches on chapter.id, so a row is changed only when that id is set, either by the
		// caller or by insertChapter above.
		_db.update(CHAPTER_TABLE_NAME, values, "id=?", new String[] {chapter.id + ""});
    }

    /**
     * Inserts the author when the id is zero or less or names no row, then rewrites name, page_id
     * and story_site on the row with author.id.
     */
    private void updateAuthor(Author author)
    {
		// check if such an author does not exist
		Author dbAuthor = null;
		if (author.id > 0)
		{
			dbAuthor = selectAuthor(author.id);
		}
		if (dbAuthor == null)
		{
			insertAuthor(author);
		}
    	    	
		ContentValues values = new ContentValues();
	    values.put("name", author.name);
	    values.put("page_id", author.page_id);
	    values.put("story_site", author.story_site);

		_db.update(AUTHOR_TABLE_NAME, values, "id=?", new String[] {author.id + ""});
    }

    /**
     * Looks up by the page id; with id asc, the lowest id wins when several rows share the page
     * id. Returns null when nothing matches.
     */
    public Story getStory(String page_id)
    {
		Cursor cursor = _db.query(STORY_TABLE_NAME,
			      new String[] { "title", "wordCount", "chapters", "language", "updatedDate", "rating", "category", "isread", "classification", "misc", "id", "page_id", "author_id", "ispreview", "summary", "type", "tag" },		//columns
			      "page_id=?",						//selection
			      new String[] { page_id },	//selection args
			      null,							//groupby
			      null,							//having
			      "id asc"							//orderby
			    );

		Story story = null;
		
		if (cursor.moveToFirst())
		{
			story = new Story();	
			
			StorySummary storysum = new StorySummary();
			
			// Indexes follow the projection: 0 title through 9 misc, 10 id, 11 page_id, 12
			// author_id, 13 ispreview, 14 summary (read into description), 15 type and 16 tag.
			storysum.title = cursor.getString(0);
			storysum.wordCount = cursor.getString(1);
			storysum.chapters = cursor.getString(2);
			storysum.language = cursor.getString(3);
			storysum.updatedDate = cursor.getString(4);
			storysum.rating = cursor.getString(5);
			storysum.category = cursor.getString(6);
			storysum.isread = cursor.getLong(7);
			storysum.classification = cursor.getString(8);
			storysum.misc = cursor.getString(9);
			storysum.id = cursor.getLong(10);
			storysum.page_id = cursor.getString(11);
			story.summary = storysum;
			storysum.type = cursor.getString(15);
			storysum.tag = cursor.getString(16);
			// A missing author row gives an empty Author rather than null, so callers can read
			// summary.author without a check.
			storysum.author = selectAuthor(cursor.getLong(12));
			if (storysum.author == null) storysum.author = new Author();
			storysum.ispreview = cursor.getLong(13);
			storysum.description = cursor.getString(14);
			// Rows from before the summary, type and tag columns existed hold NULL there; these
			// become "", which insertStory can bind, since bindString rejects null.
			if (storysum.description == null) storysum.description = "";
			if (storysum.type == null) storysum.type = "";
			if (storysum.tag == null) storysum.tag = "";
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		if (story != null)
		{
			// loaded() is called only after every field is set, on both the Story and its summary.
			story.loaded();
			story.summary.loaded();
		}
		return story;
    }

    /**
     * Uses the same column mapping and null handling as getStory(String), but selects by row id,
     * so at most one row matches.
     */
    public Story getStory(long story_id)
    {
		Cursor cursor = _db.query(STORY_TABLE_NAME,
			      new String[] { "title", "wordCount", "chapters", "language", "updatedDate", "rating", "category", "isread", "classification", "misc", "id", "page_id", "author_id", "ispreview", "summary", "type", "tag" },		//columns
			      "id=?",						//selection
			      new String[] { story_id + ""},	//selection args
			      null,							//groupby
			      null,							//having
			      "id asc"							//orderby
			    );

		Story story = null;
		
		if (cursor.moveToFirst())
		{
			story = new Story();	
			
			StorySummary storysum = new StorySummary();
			
			storysum.title = cursor.getString(0);
			storysum.wordCount = cursor.getString(1);
			storysum.chapters = cursor.getString(2);
			storysum.language = cursor.getString(3);
			storysum.updatedDate = cursor.getString(4);
			storysum.rating = cursor.getString(5);
			storysum.category = cursor.getString(6);
			storysum.isread = cursor.getLong(7);
			storysum.classification = cursor.getString(8);
			storysum.misc = cursor.getString(9);
			storysum.id = cursor.getLong(10);
			storysum.page_id = cursor.getString(11);
			story.summary = storysum;
			storysum.type = cursor.getString(15);
			storysum.tag = cursor.getString(16);
			storysum.author = selectAuthor(cursor.getLong(12));
			if (storysum.author == null) storysum.author = new Author();
			storysum.ispreview = cursor.getLong(13);
			storysum.description = cursor.getString(14);
			if (storysum.description == null) storysum.description = "";
			if (storysum.type == null) storysum.type = "";
			if (storysum.tag == null) storysum.tag = "";
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		if (story != null)
		{
			story.loaded();
			story.summary.loaded();
		}
		return story;
    }
    
    /**
     * Returns all stories in id order, without filling their chapter lists; each row runs a
     * further selectAuthor query, so there is one extra query per story. An empty table gives an
     * empty Vector.
     */
    public Vector<Story> selectAllStories()
    {
		Cursor cursor = _db.query(STORY_TABLE_NAME,
			      new String[] { "title", "wordCount", "chapters", "language", "updatedDate", "rating", "category", "isread", "classification", "misc", "id", "page_id", "author_id", "ispreview", "summary", "type", "tag" },		//columns
			      null,						//selection
			      null,	//selection args
			      null,							//groupby
			      null,							//having
			      "id asc"							//orderby
			    );

		Vector<Story> stories = new Vector<Story>();
		
		if (cursor.moveToFirst())
		{
			do
			{
				Story story = new Story();
				
				StorySummary storysum = new StorySummary();
				
				storysum.title = cursor.getString(0);
				storysum.wordCount = cursor.getString(1);
				storysum.chapters = cursor.getString(2);
				storysum.language = cursor.getString(3);
				storysum.updatedDate = cursor.getString(4);
				storysum.rating = cursor.getString(5);
				storysum.category = cursor.getString(6);
				storysum.isread = cursor.getLong(7);
				storysum.classification = cursor.getString(8);
				storysum.misc = cursor.getString(9);
				storysum.id = cursor.getLong(10);
				storysum.page_id = cursor.getString(11);
				story.summary = storysum;
				storysum.type = cursor.getString(15);
				storysum.tag = cursor.getString(16);	
				storysum.author = selectAuthor(cursor.getLong(12));
				if (storysum.author == null) storysum.author = new Author();
				storysum.ispreview = cursor.getLong(13);
				storysum.description = cursor.getString(14);
				if (storysum.description == null) storysum.description = "";
				if (storysum.type == null) storysum.type = "";
				if (storysum.tag == null) storysum.tag = "";
				story.loaded();
				story.summary.loaded();
				stories.add(story);
			} while(cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		return stories;
    }
    
    /**
     * Finds a chapter by its number within one story; returns null when none matches, and the
     * first row when several share that number.
     */
    public Chapter getChapter(long chapterno, long story_id)
    {
		Cursor cursor = _db.query(CHAPTER_TABLE_NAME,
			      new String[] { "title", "number", "content", "isread", "story_id", "id", "path" },		//columns
			      "number=? and story_id=?",						//selection
			      new String[] { chapterno + "", story_id + "" },	//selection args
			      null,							//groupby
			      null,							//having
			      "number asc"							//orderby
			    );

		Chapter chapter = null;
		
		if (cursor.moveToFirst())
		{
			chapter = new Chapter();
			
			chapter.title = cursor.getString(0);
			chapter.number = cursor.getLong(1);
			chapter.content = cursor.getString(2);
			chapter.isread = cursor.getLong(3);
			chapter.story_id = cursor.getLong(4);
			chapter.id = cursor.getLong(5);
			// path keeps whatever value Chapter starts with when the column is NULL, as it is for
			// rows from before the path column was added.
			if (!cursor.isNull(6)) {
				chapter.path = cursor.getString(6);
			}
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		if (chapter != null) chapter.loaded();
		return chapter;
    }
    
    /**
     * Same mapping as the lookup by number, but selected by row id, so at most one row matches.
     */
    public Chapter getChapter(long id)
    {
		Cursor cursor = _db.query(CHAPTER_TABLE_NAME,
			      new String[] { "title", "number", "content", "isread", "story_id", "id", "path" },		//columns
			      "id=?",						//selection
			      new String[] { id + "" },	//selection args
			      null,							//groupby
			      null,							//having
			      "number asc"							//orderby
			    );

		Chapter chapter = null;
		
		if (cursor.moveToFirst())
		{
			chapter = new Chapter();
			
			chapter.title = cursor.getString(0);
			chapter.number = cursor.getLong(1);
			chapter.content = cursor.getString(2);
			chapter.isread = cursor.getLong(3);
			chapter.story_id = cursor.getLong(4);
			chapter.id = cursor.getLong(5);
			if (!cursor.isNull(6)) {
				chapter.path = cursor.getString(6);
			}
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		if (chapter != null) chapter.loaded();
		return chapter;
    }

    /**
     * Clears story.chapters and refills it in chapter number order, so the passed story is
     * changed, and the returned Vector is that same list.
     */
    public Vector<Chapter> getChapters(Story story)
    {
		Cursor cursor = _db.query(CHAPTER_TABLE_NAME,
			      new String[] { "title", "number", "content", "isread", "story_id", "id", "path" },		//columns
			      "story_id=?",						//selection
			      new String[] { story.summary.id + "" },	//selection args
			      null,							//groupby
			      null,							//having
			      "number asc"							//orderby
			    );

		story.chapters.clear();
		if (cursor.moveToFirst())
		{
			
			do {
			
				Chapter chapter = new Chapter();
				
				chapter.title = cursor.getString(0);
				chapter.number = cursor.getLong(1);
				chapter.content = cursor.getString(2);
				chapter.isread = cursor.getLong(3);
				chapter.story_id = cursor.getLong(4);
				chapter.id = cursor.getLong(5);
				if (!cursor.isNull(6)) {
					chapter.path = cursor.getString(6);
				}
				
				chapter.loaded();
				story.chapters.add(chapter);
			} while(cursor.moveToNext());
		}
	
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}

		return story.chapters;
    }
    
    
    /**
     * Bind order matches INSERT_CHAPTER; title, content and path must be non-null for bindString.
     * A positive rowid is written into chapter.id, which updateChapter then uses for its update.
     */
    public long insertChapter(Chapter chapter)
    {
		_insertChapterStmt.bindString(1, chapter.title);
		_insertChapterStmt.bindLong(2, chapter.number);
		_insertChapterStmt.bindString(3, chapter.content);
		_insertChapterStmt.bindLong(4, chapter.isread);
		_insertChapterStmt.bindLong(5, chapter.story_id);
		_insertChapterStmt.bindString(6, chapter.path);

		long res = _insertChapterStmt.executeInsert();
		if (res > 0) chapter.id = res;
		
		return res;
    }

	/**
	 * The story's author row is deleted too, keyed by author id. Chapters, bookmarks and group
	 * links are removed by story id.
	 */
	public void deleteStory(Story currentStory) {
		
		// The ids are read from the passed object, so it must carry the stored story and author
		// row ids, as objects returned by getStory do.
		_db.delete(STORY_TABLE_NAME, "id=?", new String[] {currentStory.summary.id + ""});
		_db.delete(AUTHOR_TABLE_NAME, "id=?", new String[] {currentStory.summary.author.id + ""});
		_db.delete(CHAPTER_TABLE_NAME, "story_id=?", new String[] {currentStory.summary.id + ""});
		_db.delete(BOOKMARKS_TABLE_NAME, "story_id=?", new String[] {currentStory.summary.id + ""});
		_db.delete(STORY_GROUP_TABLE_NAME, "story_id=?", new String[] {currentStory.summary.id + ""});
	}
}
