/*
 * Keeps puzzle pieces in an SQLite database through SQLiteOpenHelper, with one table per level
 * named by appending the level number to a fixed prefix. The level field picks the table for every
 * query, so setLevel or the two-argument constructor must run before any table method; otherwise
 * it stays 0. onCreate makes no tables: createTable makes the current level's table, and onUpgrade
 * rebuilds version-1 tables with the group column added. Each piece is one row whose column order
 * matches the indices read back in getPuzzlePiece and getAllPuzzlePieces. The add, delete and
 * clear methods close the connection after writing; update and the reads leave it open.
 */
package com.dalrelio.puzzleprincess.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrelio.puzzleprincess.MainActivity;
import com.dalrelio.puzzleprincess.PuzzlePiece;

import java.util.ArrayList;
import java.util.List;

public class PuzzlePieceDBHandler extends SQLiteOpenHelper implements IPuzzlePieceDBHandler {

    private static final int LEVELS_COUNT = MainActivity.LEVELS_COUNT;
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 2;
    // Database Name
    private static final String DATABASE_NAME = "puzzlePiecesManagerPrincess";
    // Table name prefix, the level number is appended
    private static final String TABLE_PUZZLE_PIECES = "puzzlePiecesPrincess";
    /**
     * Level whose table every method uses; it is 0 until the two-argument constructor or setLevel
     * sets it.
     */
    private int level;
    // Columns names
    private static final String KEY_ID = "id"; // Key id (primary key)
    private static final String KEY_LEVEL = "level";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_X_COORD = "x_coord";
    private static final String KEY_Y_COORD = "y_coord";
    private static final String KEY_LAST_LEFT_MARGIN = "last_left_margin";
    private static final String KEY_LAST_TOP_MARGIN = "last_top_margin";
    private static final String KEY_GROUP_ID = "group_num";
    private static final String CAN_MOVE = "can_move";

    /**
     * Passed to every PuzzlePiece built from a row.
     */
    private Context context;

    /**
     * Leaves level at 0, so a table method called before setLevel works on the table whose name
     * ends in 0.
     */
    public PuzzlePieceDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context=context;
    }

    public PuzzlePieceDBHandler(Context context, int level) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context=context;
        this.level=level;
    }

    /**
     * Allows another database name and version; onUpgrade migrates only for a step from exactly 1
     * to 2.
     */
    public PuzzlePieceDBHandler(Context context, String name,
                                SQLiteDatabase.CursorFactory factory,
                                int version) {
        super(context, name, factory, version);
        this.context=context;
    }

    /**
     * One handler can serve several levels in turn, and each call changes the table used by every
     * later call on it.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    // Tables are created per level in createTable()
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any other pair of versions leaves all tables unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            // Walks levels 1 through LEVELS_COUNT, so a table for any other level number is not
            // touched.
            for (int i = 1; i <= MainActivity.LEVELS_COUNT; i++) {
                String table = TABLE_PUZZLE_PIECES+i;
                // A level never opened under version 1 has no table yet; createTable makes it
                // later with the full column set.
                if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "tbl_name = ?", new String[]{table}) == 0) continue;
                // Each level has its own transaction; if a step throws, endTransaction runs
                // without setTransactionSuccessful, that level's changes roll back, and the
                // exception stops the remaining levels.
                db.beginTransaction();
                try {
                    String newTable = "CREATE TEMPORARY TABLE " + table + "_tmp (id INTEGER PRIMARY KEY,level INTEGER,width INTEGER,height INTEGER,x_coord INTEGER,y_coord INTEGER,last_left_margin INTEGER,last_top_margin INTEGER,group_num INTEGER,can_move INTEGER)";
                    // Adds group_num to the old table; this fails if the table already has the
                    // column, and the exception leaves onUpgrade.
                    db.execSQL("alter table " + table + " add column " + KEY_GROUP_ID + " INTEGER;");
                    ContentValues values = new ContentValues();
                    values.put(KEY_GROUP_ID, "");
                    db.update(table, values, KEY_GROUP_ID + "=?", new String[]{"0"});
                    // Copying out to a temporary table, dropping and recreating the original gives
                    // it the same column order as createTable, which the position-based reads rely
                    // on; the select needs the old table to have can_move already.
                    db.execSQL(newTable);
                 db.execSQL("insert into "+table+"_tmp select id, level, width, height, x_coord, y_coord, last_left_margin, last_top_margin, group_num, can_move from "+table+";");
                    db.execSQL("drop table " + table + ";");
                    String optimizedTable = "create table " + table + " (id INTEGER PRIMARY KEY,level INTEGER,width INTEGER,height INTEGER,x_coord INTEGER,y_coord INTEGER,last_left_margin INTEGER,last_top_margin INTEGER,group_num INTEGER,can_move INTEGER)";
                    db.execSQL(optimizedTable);
                    db.execSQL("insert into "+table+" select id, level, width, height, x_coord, y_coord, last_left_margin, last_top_margin, group_num, can_move from "+table+"_tmp;");
                    db.execSQL("drop table " + table + "_tmp;");
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();

                }
            }
        }
    }

    /**
     * Uses plain CREATE TABLE, so calling it when the current level's table exists throws;
     * isTableExist tells whether it is needed. The column order here fixes the cursor indices 0 to
     * 9 used when reading.
     */
    public void createTable(){
        SQLiteDatabase db= this.getWritableDatabase();
        String table=TABLE_PUZZLE_PIECES+level;
        String CREATE_PIECES_TABLE = "CREATE TABLE " + table + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_LEVEL + " INTEGER," + KEY_WIDTH + " INTEGER,"
                + KEY_HEIGHT + " INTEGER," + KEY_X_COORD + " INTEGER," + KEY_Y_COORD + " INTEGER,"
                + KEY_LAST_LEFT_MARGIN + " INTEGER," + KEY_LAST_TOP_MARGIN + " INTEGER,"
                + KEY_GROUP_ID + " INTEGER,"
                + CAN_MOVE + " INTEGER" + ")";
        db.execSQL(CREATE_PIECES_TABLE);
    }

    /**
     * All CRUD ( Create, Read, Update, Delete ) Operations
     */

    // Adding new puzzle-piece
    public void addPuzzlePiece(PuzzlePiece puzzlePiece) {
        // The id column is left out, so SQLite assigns it as the INTEGER PRIMARY KEY; the row id
        // that insert returns is discarded and not set on the piece.
        String table=TABLE_PUZZLE_PIECES+level;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, puzzlePiece.getPieceLevel());// get piece level
        values.put(KEY_WIDTH, puzzlePiece.getPieceWidth());// set piece width
        values.put(KEY_HEIGHT, puzzlePiece.getPieceHeight());// set piece height
        values.put(KEY_X_COORD, puzzlePiece.getxCoord()); // set piece xCoord
        values.put(KEY_Y_COORD, puzzlePiece.getyCoord()); // set piece yCoord
        values.put(KEY_LAST_LEFT_MARGIN, puzzlePiece.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, puzzlePiece.getLastTopMargin());
        values.put(KEY_GROUP_ID, puzzlePiece.getGroupId());// Group id
        // Booleans are stored as 1 or 0, and reads treat only 1 as true.
        values.put(CAN_MOVE, puzzlePiece.isCanMove() ? 1 : 0); // Lets puzzle piece move
        // Inserting Row
        db.insert(table, null, values);
        db.close(); // Closing database connection
    }

    // Updating single puzzle-piece
    public int updatePuzzlePiece(PuzzlePiece puzzlePiece) {
        // Matches the row by getKeyId, so the piece needs the id it was read with; returns the
        // number of rows changed, 0 when no row has that id.
        String table=TABLE_PUZZLE_PIECES+level;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, puzzlePiece.getPieceLevel());// set piece level
        values.put(KEY_WIDTH, puzzlePiece.getPieceWidth());// set piece width
        values.put(KEY_HEIGHT, puzzlePiece.getPieceHeight());// set piece height
        values.put(KEY_X_COORD, puzzlePiece.getxCoord()); // set piece xCoord
        values.put(KEY_Y_COORD, puzzlePiece.getyCoord()); // set piece yCoord
        values.put(KEY_LAST_LEFT_MARGIN, puzzlePiece.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, puzzlePiece.getLastTopMargin());
        values.put(KEY_GROUP_ID, puzzlePiece.getGroupId());// Group id
        values.put(CAN_MOVE, puzzlePiece.isCanMove() ? 1 : 0); // Lets puzzle piece move

        // updating row
        return db.update(table, values, KEY_ID + " = ?",
                new String[]{String.valueOf(puzzlePiece.getKeyId())});
    }

    // Getting one puzzle-piece
    public PuzzlePiece getPuzzlePiece(int id) {
        String table=TABLE_PUZZLE_PIECES+level;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(table, new String[]{KEY_ID,
                        KEY_LEVEL, KEY_WIDTH, KEY_HEIGHT, KEY_X_COORD, KEY_Y_COORD, KEY_LAST_LEFT_MARGIN, KEY_LAST_TOP_MARGIN, KEY_GROUP_ID,
                        CAN_MOVE}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        // If no row has this id, moveToFirst finds nothing and the getInt calls below throw, so
        // the id must exist in the current level's table.
        if (cursor != null)
            cursor.moveToFirst();
        // The constructor takes nine values; can_move at index 9 is set after it.
        PuzzlePiece puzzlePiece = new PuzzlePiece(context, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                cursor.getInt(6), cursor.getInt(7), cursor.getInt(8));
        puzzlePiece.setCanMove(cursor.getInt(9) == 1);
        // return puzzle-piece
        cursor.close();
        return puzzlePiece;
    }


    // Getting All Puzzle pieces
    public List<PuzzlePiece> getAllPuzzlePieces() {
        // Returns an empty list when the table has no rows.
        String table=TABLE_PUZZLE_PIECES+level;
        List<PuzzlePiece> puzzlePiecesList = new ArrayList<PuzzlePiece>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + table;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Columns are read by position after SELECT *: id, level, width, height, x, y,
                // left margin, top margin, group, can_move, as createTable orders them.
                PuzzlePiece puzzlePiece = new PuzzlePiece(context);
                puzzlePiece.setKeyId(cursor.getInt(0));
                puzzlePiece.setPieceLevel(cursor.getInt(1));
                puzzlePiece.setPieceWidth(cursor.getInt(2));
                puzzlePiece.setPieceHeight(cursor.getInt(3));
                puzzlePiece.setxCoord(cursor.getInt(4));
                puzzlePiece.setyCoord(cursor.getInt(5));
                puzzlePiece.setLastLeftMargin(cursor.getInt(6));
                puzzlePiece.setLastTopMargin(cursor.getInt(7));
                puzzlePiece.setGroupId(cursor.getInt(8));
                puzzlePiece.setCanMove(cursor.getInt(9) == 1);
                // Adding to list
                puzzlePiecesList.add(puzzlePiece);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // returning
        return puzzlePiecesList;
    }

    /**
     * Loads every row only to count them; a missing table makes the query throw.
     */
    public boolean isTableNotEmpty() {
        String table=TABLE_PUZZLE_PIECES+level;
        Cursor c = this.getWritableDatabase().query(
                table, null, null, null, null, null, null);
        boolean exists = (c.getCount() > 0);
        c.close();
        return exists;
    }

    /**
     * Looks up the current level's table name in sqlite_master; opening the database here can
     * first run onUpgrade when the stored version is older.
     */
    public boolean isTableExist(){
        SQLiteDatabase db=this.getWritableDatabase();
        String table=TABLE_PUZZLE_PIECES+level;
        Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table +"'", null);
        boolean exists = (c.getCount() > 0);
        c.close();
        return exists;
    }

    // Deleting single puzzle-piece
    public void deletePuzzlePiece(PuzzlePiece puzzlePiece) {
        // Removes the row whose id matches getKeyId; no error if none matches.
        String table=TABLE_PUZZLE_PIECES+level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, KEY_ID + " = ?",
                new String[]{String.valueOf(puzzlePiece.getKeyId())});
        db.close();
    }

    // Deleting All rows
    public void clearTable() {
        // Deletes every row but keeps the table, so isTableExist stays true while isTableNotEmpty
        // becomes false; deleteAll below does the same.
        String table=TABLE_PUZZLE_PIECES+level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, null, null);
        db.close();
    }

    // Deleting All rows
    public void deleteAll(){
        String table=TABLE_PUZZLE_PIECES+level;
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete(table,null,null);
        db.close();
    }

    // Getting pieces Count
    public int getPuzzlePiecesCount() {
        // Counts by loading every row into a cursor and reading getCount; a missing table throws.
        String table=TABLE_PUZZLE_PIECES+level;
        String countQuery = "SELECT  * FROM " + table;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Getting pieces can't move count
    public int getPuzzlePiecesCantMove() {
        // Counts rows stored with can_move 0 by add or update; for example, 12 rows of which 3
        // were saved with isCanMove false gives 3.
        String table=TABLE_PUZZLE_PIECES+level;
        String countQuery = "SELECT  * FROM " + table + " WHERE " + CAN_MOVE + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{"0"});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }


}
