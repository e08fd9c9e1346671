/*
 * Wraps one SQLite database, opened writable in the constructor and closed by close(), behind
 * typed read and write methods for boards, per-board catalog word lists, thread tab and log rows,
 * cached page HTML, post drafts, post logs, global thread word lists and four toolbar layouts. A
 * caller builds the object, runs checkTableExists() to create missing tables and resync the
 * toolbar tables with their key lists, then calls the per-table methods, all of which share the
 * mDb handle. Reads copy cursor rows into data classes and close the cursor before returning.
 * Inserts and updates run a compiled statement inside a begin, setTransactionSuccessful, end
 * sequence, while deletes call delete or execSQL directly. Tables are linked only by strUrl or
 * strBoardKey values, so the delete methods remove matching rows from related tables themselves.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import board.BoardData;

import catalog.CatalogExtractData;
import catalog.CatalogIgnoreData;
import catalog.CatalogRefuseData;
import catalog.CatalogToolbarData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import post.PostData;
import post.PostLogData;
import post.PostToolbarData;

import thread.ThreadData;
import thread.ThreadIgnoreData;
import thread.ThreadRefuseData;
import thread.ThreadToolbarData;

import utility.D;
import utility.U;

import viewer.ViewerToolbarData;

public class DatabaseQuery {

    /**
     * Passed as the last argument of the U.log call in checkTableExists, the only such call in
     * this class.
     */
    private boolean             bolDebug = false;

    /**
     * Set once in the constructor and passed with bolDebug to U.log.
     */
    private String              strClassName;

    /**
     * Holds the name of the table whose create method returned false in checkTableExists; nothing
     * else in the class writes it, so a caller should read it only after that method has returned
     * false.
     */
    public                      String strErrMsg;

    /**
     * Kept so the database handle below can be taken from it; no method uses it after the
     * constructor.
     */
    private                     DatabaseHelper mDatabaseHelper;

    /**
     * The single handle that every query and write in this class goes through; once close() has
     * run, any further call on it throws from the Android database layer.
     */
    private                     SQLiteDatabase mDb;

    /**
     * Opens the database during construction, so building this object does disk work; the name
     * "database" and D.DB.VERSION are handed to DatabaseHelper unchanged.
     */
    public DatabaseQuery(Context context){
        this.strClassName = DatabaseQuery.class.getSimpleName();
        this.mDatabaseHelper = new DatabaseHelper(context,"database",null,D.DB.VERSION);
        // Every method below assumes this handle is open and writable; no method reopens it.
        this.mDb = this.mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closes the shared handle; mDb is never reopened, so the object cannot be used afterwards.
     */
    public void close(){
        this.mDb.close();
    }

    /**
     * Walks the tables in a fixed order and stops at the first create method that returns false,
     * recording that table's name in strErrMsg. A table that already exists is not inspected, so a
     * column later added to a CREATE statement never reaches an existing table. SQL errors raised
     * by execSQL escape as exceptions rather than becoming a false return.
     */
    public boolean checkTableExists(){
        U.log(this.strClassName,"checkTableExists()",this.bolDebug);
        if(this.isExistTable("tBoard") == false){
            if(this.createBoardTable() == false){
                this.strErrMsg = "tBoard";
                return false;
            }
        }
        // The four toolbar tables take the else branch on every later run, which deletes keys that
        // have left the key list and inserts newly listed ones; the other tables have no such
        // branch.
        if(this.isExistTable("tCatalogToolBar") == false){
            if(this.createCatalogToolbarTable() == false){
                this.strErrMsg = "tCatalogToolBar";
                return false;
            }
        }else{
            if(this.checkCatalogToolbarTable() == false){
                return false;
            }
        }
        if(this.isExistTable("tCatalogExtract") == false){
            if(this.createCatalogExtractTable() == false){
                this.strErrMsg = "tCatalogExtract";
                return false;
            }
        }
        if(this.isExistTable("tCatalogRefuse") == false){
            if(this.createCatalogRefuseTable() == false){
                this.strErrMsg = "tCatalogRefuse";
                return false;
            }
        }
        if(this.isExistTable("tCatalogIgnore") == false){
            if(this.createCatalogIgnoreTable() == false){
                this.strErrMsg = "tCatalogIgnore";
                return false;
            }
        }
        if(this.isExistTable("tThreadToolBar") == false){
            if(this.createThreadToolbarTable() == false){
                this.strErrMsg = "tThreadToolBar";
                return false;
            }
        }else{
            if(this.checkThreadToolbarTable() == false){
                return false;
            }
        }
        // tThreadHistory is built by createThreadTabTable and tThreadLog by
        // createThreadHistoryTable; throughout the class the ThreadTab methods work on
        // tThreadHistory and the ThreadHistory methods work on tThreadLog.
        if(this.isExistTable("tThreadHistory") == false){
            if(this.createThreadTabTable() == false){
                this.strErrMsg = "tThreadHistory";
                return false;
            }
        }
        if(this.isExistTable("tThreadLog") == false){
            if(this.createThreadHistoryTable() == false){
                this.strErrMsg = "tThreadLog";
                return false;
            }
        }
        if(this.isExistTable("tThreadCache") == false){
            if(this.createThreadCacheTable() == false){
                this.strErrMsg = "tThreadCache";
                return false;
            }
        }
        if(this.isExistTable("tThreadPost") == false){
            if(this.createThreadPostTable() == false){
                this.strErrMsg = "tThreadPost";
                return false;
            }
        }
        if(this.isExistTable("tThreadPostLog") == false){
            if(this.createThreadPostLogTable() == false){
                this.strErrMsg = "tThreadPostLog";
                return false;
            }
        }
        if(this.isExistTable("tThreadRefuse") == false){
            if(this.createThreadRefuseTable() == false){
                this.strErrMsg = "tThreadRefuse";
                return false;
            }
        }
        if(this.isExistTable("tThreadIgnore") == false){
            if(this.createThreadIgnoreTable() == false){
                this.strErrMsg = "tThreadIgnore";
                return false;
            }
        }
        if(this.isExistTable("tViewerToolBar") == false){
            if(this.createViewerToolbarTable() == false){
                this.strErrMsg = "tViewerToolBar";
                return false;
            }
        }else{
            if(this.checkViewerToolbarTable() == false){
                return false;
            }
        }
        if(this.isExistTable("tPostToolBar") == false){
            if(this.createPostToolbarTable() == false){
                this.strErrMsg = "tPostToolBar";
                return false;
            }
        }else{
            if(this.checkPostToolbarTable() == false){
                return false;
            }
        }

        // Reached only when each table existed or was created; the order of the checks decides
        // which name lands in strErrMsg when a step fails.
        return true;
    }

    /**
     * Counts sqlite_master entries of type 'table' with exactly this name, so an index or view
     * with the same name does not count.
     */
    private boolean isExistTable(String strTableName){
        int                    intCount = 0;
        String                 strSql;

        strSql = "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '" + strTableName + "';";

        Cursor cur = this.mDb.rawQuery(strSql,null);

        // COUNT(*) always yields exactly one row, so moveToFirst cannot land past the end; the
        // count is read as text and parsed, giving 0 or 1 for a table name.
        cur.moveToFirst();
        intCount = Integer.valueOf(cur.getString(0));
        cur.close();
        if(intCount == 0){
            return false;
        }else{
            return true;
        }
    }

    /** tBoard ----------------------------------------------------------------------------------------------------*/

    private boolean createBoardTable(){
        // strKey is the primary key and is filled with a random UUID by the insert methods; strUrl
        // has no unique constraint, so a lookup by URL may match several rows. IF NOT EXISTS makes
        // a repeated run harmless, and true is returned once execSQL completes.
        String strSql = "CREATE TABLE IF NOT EXISTS tBoard ( "
                + "strKey TEXT, "
                + "strName TEXT, "
                + "strUrl TEXT, "
                + "intLimit INTEGER NOT NULL DEFAULT 0, "
                + "intFavorite INTEGER NOT NULL DEFAULT 0, "
                + "intOrder INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Returns a fresh BoardData whether or not a row matches; with no match every field keeps the
     * value BoardData starts with. strKey is the primary key, so at most one row is copied.
     */
    public BoardData getBoardDataByKey(String strKey){
        BoardData     boardData = new BoardData();
        String        strSql;

        strSql = "SELECT strKey, strName, strUrl, intLimit, intFavorite, intOrder " +
                " FROM tBoard WHERE strKey = ? ";

        // String.valueOf turns a null key into the text "null", so a null argument searches for
        // that literal instead of failing.
        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strKey)});

        // moveToNext starts before the first row, so the loop visits each row; the getCount check
        // only skips the loop when nothing matched.
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                boardData.strKey = c.getString(0);
                boardData.strName = c.getString(1);
                boardData.strUrl = c.getString(2);
                boardData.intLimit = c.getInt(3);
                boardData.intFavorite = c.getInt(4);
                boardData.intOrder = c.getInt(5);
            }
        }
        c.close();
        return boardData;
    }

    /**
     * Same copy as getBoardDataByKey but matched on strUrl; because strUrl is not unique, the loop
     * overwrites the result for each matching row and the last row the cursor returns is the one
     * kept.
     */
    public BoardData getBoardDataByUrl(String strUrl){
        BoardData     boardData = new BoardData();
        String        strSql;

        strSql = "SELECT strKey, strName, strUrl, intLimit, intFavorite, intOrder " +
                " FROM tBoard WHERE strUrl = ? ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strUrl)});

        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                boardData.strKey = c.getString(0);
                boardData.strName = c.getString(1);
                boardData.strUrl = c.getString(2);
                boardData.intLimit = c.getInt(3);
                boardData.intFavorite = c.getInt(4);
                boardData.intOrder = c.getInt(5);
            }
        }
        c.close();
        return boardData;
    }

    /**
     * Sorted by intOrder ascending, so boards added by insertBoardData with order -1 come before
     * boards placed by updateBoradListOrder with orders 0 and up. Example: stored orders 0, 1 and
     * -1 come back as -1, 0, 1. Boards with equal intOrder come back in no fixed order, and an
     * empty table yields an empty list rather than null.
     */
    public ArrayList<BoardData> getBoardList() {
        ArrayList<BoardData> arrBoardList = new ArrayList<>();
        String strSql;

        strSql = "SELECT strKey, strName, strUrl, intLimit, intFavorite, intOrder " +
                " FROM tBoard ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()) {
                // A new BoardData per row is needed because the list keeps references; reusing one
                // object would make every entry show the last row.
                BoardData boardData = new BoardData();
                boardData.strKey = c.getString(0);
                boardData.strName = c.getString(1);
                boardData.strUrl = c.getString(2);
                boardData.intLimit = c.getInt(3);
                boardData.intFavorite = c.getInt(4);
                boardData.intOrder = c.getInt(5);

                arrBoardList.add(boardData);
            }
        }
        c.close();

        return arrBoardList;
    }

    /**
     * Gives each key its index in the list as intOrder, all inside one transaction so the whole
     * new order commits together. Example: [k3, k1, k2] sets k3 to 0, k1 to 1 and k2 to 2. Boards
     * whose keys are left out keep their old order value, and a key with no row changes nothing.
     */
    public void updateBoradListOrder(ArrayList<String> arrBoardList){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tBoard " +  "SET " +
                        "   intOrder = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        long lngOrder = 0;
        for(String strBoardKey: arrBoardList){
            sqlStmt.bindLong(1,lngOrder);
            sqlStmt.bindString(2,strBoardKey);
            sqlStmt.executeInsert();
            lngOrder++;
        }
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Adds a board under a new random UUID with intLimit 0, intFavorite 0 and intOrder -1, so it
     * lists ahead of reordered boards until the next reorder. No check is made for an existing
     * board with the same URL; insertBoradDataByAsync performs that check first.
     */
    public void insertBoardData(String strBoardName,String strBoardUrl){
        this.mDb.beginTransaction();
        // Values are bound by position, so the binds must follow the CREATE TABLE column order:
        // strKey, strName, strUrl, intLimit, intFavorite, intOrder.
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tBoard VALUES (?,?,?,?,?,?);"
        );
        String strKey = UUID.randomUUID().toString();
        sqlStmt.bindString(1,strKey);
        sqlStmt.bindString(2,strBoardName);
        sqlStmt.bindString(3,strBoardUrl);
        sqlStmt.bindLong(4, 0);
        sqlStmt.bindLong(5,0);
        sqlStmt.bindLong(6,-1);
        sqlStmt.executeInsert();
        // setTransactionSuccessful before endTransaction is what makes endTransaction commit;
        // without it the insert would be rolled back.
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Renames the board with boardData.strKey and writes nothing else; bindString rejects null, so
     * both the name and the key must be non-null.
     */
    public void updateBoardDataName(BoardData boardData){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tBoard " +  "SET " +
                        "   strName = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindString(1,boardData.strName);
        sqlStmt.bindString(2,boardData.strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Writes only intLimit for the board with boardData.strKey; every other column keeps its
     * stored value.
     */
    public void updateBoardDataLimit(BoardData boardData){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tBoard " +  "SET " +
                        "   intLimit = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindLong(1,boardData.intLimit);
        sqlStmt.bindString(2,boardData.strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Removes the board row and then, by strBoardKey, its rows in the catalog word tables,
     * tThreadHistory, tThreadLog and tThreadPost. Each delete runs on its own, outside any
     * transaction, and a key with no rows simply deletes nothing.
     */
    public void deleteBoardData(String strBoardKey){
        this.mDb.delete("tBoard","strKey = ?",new String[]{strBoardKey});
        this.mDb.delete("tCatalogExtract","strBoardKey = ?",new String[]{strBoardKey});
        this.mDb.delete("tCatalogRefuse","strBoardKey = ?",new String[]{strBoardKey});
        this.mDb.delete("tCatalogIgnore","strBoardKey = ?",new String[]{strBoardKey});
        this.mDb.delete("tThreadHistory","strBoardKey = ?",new String[]{strBoardKey});
        this.mDb.delete("tThreadLog","strBoardKey = ?",new String[]{strBoardKey});
        this.mDb.delete("tThreadPost","strBoardKey = ?",new String[]{strBoardKey});
        this.mDb.delete("tThreadPost","strBoardKey = ?",new String[]{strBoardKey});
    }

    /**
     * Inserts a board only when no stored row has this URL, so two calls with one URL add a single
     * row. The lookup and the insert are separate steps rather than one transaction.
     */
    public void insertBoradDataByAsync(String strBoardName,String strBoardUrl){
        BoardData boardData = this.getBoardDataByUrl(strBoardUrl);
        // A null strUrl in the lookup result is taken to mean that no row matched.
        if(boardData.strUrl == null){
            this.insertBoardData(strBoardName,strBoardUrl);
        }
    }

    /**
     * Restores a board from saved values, matched by URL: an existing row keeps its strKey and
     * receives the saved name, limit, favorite flag and order, while a URL with no row gets a new
     * row under a fresh UUID. Example: restoring ("A", u, 100, 1, 3) when u is stored updates
     * those four fields and leaves the key; restoring it on an empty table inserts one row with
     * order 3.
     */
    public void recoverBoradData(String strName,String strUrl,int intLimit,int intFavorite,int intOrder){
        BoardData boardData = this.getBoardDataByUrl(strUrl);
        // A non-null strKey in the lookup result is taken to mean a row with this URL exists;
        // strUrl itself is never rewritten on this path.
        if(boardData.strKey != null){
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "UPDATE tBoard " +  "SET " +
                            "   strName = ?, " +
                            "   intLimit = ?, " +
                            "   intFavorite = ?, " +
                            "   intOrder = ? " +
                            "WHERE " +
                            " strKey = ? "
            );
            sqlStmt.bindString(1,strName);
            sqlStmt.bindLong(2,intLimit);
            sqlStmt.bindLong(3,intFavorite);
            sqlStmt.bindLong(4,intOrder);
            sqlStmt.bindString(5,boardData.strKey);
            sqlStmt.executeUpdateDelete();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }else{
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "INSERT INTO tBoard VALUES (?,?,?,?,?,?);"
            );
            String strKey = UUID.randomUUID().toString();
            sqlStmt.bindString(1, strKey);
            sqlStmt.bindString(2, strName);
            sqlStmt.bindString(3, strUrl);
            sqlStmt.bindLong(4,intLimit);
            sqlStmt.bindLong(5, intFavorite);
            sqlStmt.bindLong(6, intOrder);
            sqlStmt.executeInsert();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }

    }

    /** tCatalogToolBar --------------------------------------------------------------------------------------*/

    private boolean createCatalogToolbarTable(){
        // Creates the empty table and fills it at once through checkCatalogToolbarTable, so a new
        // install starts with each listed key present; the method returns that call's result.
        String strSql = "CREATE TABLE IF NOT EXISTS tCatalogToolBar ( "
            + "strKey TEXT, "
            + "intOrder INTEGER NOT NULL DEFAULT 0, "
            + "intActive INTEGER NOT NULL DEFAULT 0, "
            + "intInsert INTEGER NOT NULL DEFAULT 0, "
            + "PRIMARY KEY ( strKey ) "
            + ")";

        this.mDb.execSQL(strSql);
        return this.checkCatalogToolbarTable();
    }

    /**
     * Brings the table in line with the key list: rows whose key is no longer listed are deleted,
     * listed keys already stored keep their order and active flag, and listed keys without a row
     * are inserted. Example: stored {a, x} with list [a, b, c] deletes x, leaves a untouched,
     * inserts b with order 0 and c with order 1.
     */
    private boolean checkCatalogToolbarTable(){

        // arrMasterKey refers to the list in D.MENU.CATALOG.LIST.KEY itself rather than a copy; it
        // is only read here.
        ArrayList<String>   arrMasterKey = D.MENU.CATALOG.LIST.KEY;
        ArrayList<String>   arrDeleteKey = new ArrayList<>();
        ArrayList<String>   arrExistKey = new ArrayList<>();

        String        strSql;

        strSql = "SELECT strKey FROM tCatalogToolBar";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){

                String strCheckKey = c.getString(0);
                // indexOf compares with equals, so a stored key matches only when its text is
                // identical, case included.
                if(arrMasterKey.indexOf(strCheckKey) == -1){
                    // 不要なキーのためリストに追加
                    arrDeleteKey.add(strCheckKey);
                }else{
                    // マスターにキーが存在している場合抽出
                    arrExistKey.add(strCheckKey);
                }

            }

        }
        c.close();

        // Stale rows are deleted after the cursor is closed and before the transaction below
        // opens, so these deletes are not part of it.
        if(arrDeleteKey.size() > 0) {
            // 不要キーが存在したら削除
            for (String strDeleteKey : arrDeleteKey) {
                this.mDb.delete("tCatalogToolBar", "strKey = ?", new String[]{strDeleteKey});
            }
        }

        // All inserts share one transaction and one compiled statement whose four parameters are
        // rebound for each new key.
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tCatalogToolBar VALUES (?,?,?,?);"
        );

        // lngOrder advances only when a key is inserted, so on an empty table the keys receive
        // orders 0, 1, 2 and so on in list order, and keys already stored use up no order value.
        long lngOrder = 0;
        for(String strNewKey: arrMasterKey){

            if(arrExistKey.indexOf(strNewKey) == -1){

                // New keys start active, except privacy, bypass and check, which are stored with
                // intActive 0; keys already in the table keep the flag the user set.
                int intActive = 1;
                if(strNewKey.equals("privacy")){
                    intActive = 0;
                }
                if(strNewKey.equals("bypass")){
                    intActive = 0;
                }
                if(strNewKey.equals("check")){
                    intActive = 0;
                }
                sqlStmt.bindString(1, strNewKey);
                sqlStmt.bindLong(2, lngOrder);
                sqlStmt.bindLong(3, intActive);
                // intInsert is always stored as 0 here.
                sqlStmt.bindLong(4, 0);
                sqlStmt.executeInsert();

                lngOrder++;
            }

        }

        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();

        // Reached after the loop commits; an SQL error would surface as an exception rather than a
        // false return.
        return true;
    }

    /**
     * Returns only active keys, in display order; inactive keys are left out, and an empty table
     * or no active key gives an empty list. intActive and intOrder are selected but only the key
     * column is read.
     */
    public ArrayList<String> getCatalogToolbarKeyList(){
        ArrayList<String> arrToolbarKeyList = new ArrayList<>();

        String          strSql;

        strSql = "SELECT strKey, intActive, intOrder" +
                " FROM tCatalogToolBar WHERE intActive = 1 ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){
                arrToolbarKeyList.add(c.getString(0));
            }

        }
        c.close();

        return arrToolbarKeyList;
    }

    /**
     * Returns each row, active or not, ordered by intOrder; init() is called on each
     * CatalogToolbarData after its three fields are set, so it sees the stored key, order and
     * flag.
     */
    public ArrayList<CatalogToolbarData> getCatalogToolbarList(){
        ArrayList<CatalogToolbarData> arrToolbarList = new ArrayList<>();

        String          strSql;

        strSql = "SELECT strKey, intOrder, intActive" +
                " FROM tCatalogToolBar ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){
                CatalogToolbarData toolbarData = new CatalogToolbarData();
                toolbarData.strKey = c.getString(0);
                toolbarData.intOrder = c.getInt(1);
                toolbarData.intActive = c.getInt(2);
                toolbarData.init();
                arrToolbarList.add(toolbarData);
            }

        }
        c.close();

        return arrToolbarList;
    }

    /**
     * Maps the boolean to 1 or 0, the values getCatalogToolbarKeyList filters on with intActive =
     * 1; a key with no row changes nothing.
     */
    public void updateCatalogToolbarActive(String strKey,boolean bolActive){
        int intActive;
        if(bolActive) intActive = 1;
        else intActive = 0;
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tCatalogToolBar " +  "SET " +
                        "   intActive = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindLong(1,intActive);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Rewrites intOrder from list positions in one transaction. Example: [b, a] sets b to 0 and a
     * to 1, and keys not in the list keep their old order.
     */
    public void updateCatalogToolbarListOrder(ArrayList<String> arrKeyList){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tCatalogToolBar " +  "SET " +
                        "   intOrder = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        long lngOrder = 0;
        for(String strKey: arrKeyList){
            sqlStmt.bindLong(1,lngOrder);
            sqlStmt.bindString(2,strKey);
            sqlStmt.executeInsert();
            lngOrder++;
        }
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Sets a stored key's active flag and order to saved values; a key with no row is not
     * inserted, so only keys already synced by checkCatalogToolbarTable can be restored.
     */
    public void recoverCatalogToolbar(String strKey,int intActive,int intOrder){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tCatalogToolBar " +  "SET " +
                        "   intActive = ?, " +
                        "   intOrder = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindLong(1,intActive);
        sqlStmt.bindLong(2,intOrder);
        sqlStmt.bindString(3,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /** tCatalogExtract --------------------------------------------------------------------------------------*/

    private boolean createCatalogExtractTable(){
        // Words are scoped to a board through strBoardKey, and the index on that column serves the
        // per-board list query.
        String strSql = "CREATE TABLE IF NOT EXISTS tCatalogExtract ( "
                + "strKey TEXT, "
                + "strBoardKey TEXT, "
                + "strWord TEXT, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);

        // This CREATE INDEX has no IF NOT EXISTS, so it depends on running only when
        // checkTableExists has found the table missing.
        strSql = "CREATE INDEX tCatalogExtractBoardKeyIndex " +
                "ON tCatalogExtract ( strBoardKey ) ";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Lists one board's extract words sorted by strWord with SQLite's default binary collation, so
     * uppercase letters sort before lowercase; a board with no words gives an empty list.
     */
    public ArrayList<CatalogExtractData> getCatalogExtractListByBoardKey(String strBoardKey){
        ArrayList<CatalogExtractData> arrList = new ArrayList<>();
        String          strSql;

        strSql = "SELECT strKey, strBoardKey, strWord, intInsert " +
                " FROM tCatalogExtract WHERE strBoardKey = ? ORDER BY strWord ASC ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strBoardKey)});

        if(c.getCount() > 0){

            while (c.moveToNext()){
                CatalogExtractData data = new CatalogExtractData();
                data.strKey = c.getString(0);
                data.strBoardKey = c.getString(1);
                data.strWord = c.getString(2);
                data.intInsert = c.getInt(3);
                arrList.add(data);
            }
        }
        c.close();

        return arrList;
    }

    /**
     * Adds a word under a random UUID with intInsert 0; the same word can be added twice for one
     * board, since only recoverCatalogExtractData checks for an existing row.
     */
    public void insertCatalogExtractData(String strBoardKey,String strWord){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tCatalogExtract VALUES (?,?,?,?);"
        );
        String strKey = UUID.randomUUID().toString();
        sqlStmt.bindString(1,strKey);
        sqlStmt.bindString(2,strBoardKey);
        sqlStmt.bindString(3,strWord);
        sqlStmt.bindLong(4, 0);
        sqlStmt.executeInsert();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Changes the text of one row found by its UUID key; the board link stays as stored.
     */
    public void updateCatalogExtractData(String strKey,String strWord){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tCatalogExtract " +  "SET " +
                        "   strWord = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindString(1,strWord);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Removes one row by its key; a key with no row deletes nothing.
     */
    public void deleteCatalogExtractData(String strKey){
        this.mDb.delete("tCatalogExtract","strKey = ?",new String[]{strKey});
    }

    /**
     * Removes rows for all boards at once, not for a single board; the WHERE clause compares
     * strKey against a bound value instead of naming a board.
     */
    public void clearCatalogExtractData(){
        this.mDb.delete("tCatalogExtract","strKey != ?",new String[]{""});
    }

    /**
     * Restores a saved word only when that board lacks it, checked on both strBoardKey and
     * strWord, so a repeated restore does not duplicate rows.
     */
    public void recoverCatalogExtractData(String strBoardKey,String strWord){
        boolean bolExist = false;
        Cursor cursor = this.mDb.query("tCatalogExtract",null,"strBoardKey=? AND strWord=?",new String[]{strBoardKey,strWord},null,null,null,null);
        // Only the existence of a first row is used; the finally block closes the cursor even if
        // moveToNext throws.
        try{
            if(cursor.moveToNext())bolExist = true;
        }
        finally {
            cursor.close();
        }
        if(bolExist == false){
            this.insertCatalogExtractData(strBoardKey,strWord);
        }
    }

    /** tCatalogRefuse --------------------------------------------------------------------------------------*/

    private boolean createCatalogRefuseTable(){
        // Stores a thread title and URL per board rather than a word, and intInsert receives a
        // real timestamp so the list can be shown newest first.
        String strSql = "CREATE TABLE IF NOT EXISTS tCatalogRefuse ( "
                + "strKey TEXT, "
                + "strBoardKey TEXT, "
                + "strTitle TEXT, "
                + "strUrl TEXT, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);

        // Same per-board index pattern as tCatalogExtract, again without IF NOT EXISTS.
        strSql = "CREATE INDEX tCatalogRefuseBoardKeyIndex " +
                "ON tCatalogRefuse ( strBoardKey ) ";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Newest first by intInsert; rows stored in the same second share a value and come back in no
     * fixed order among themselves.
     */
    public ArrayList<CatalogRefuseData> getCatalogRefuseListByBoardKey(String strBoardKey){
        ArrayList<CatalogRefuseData> arrList = new ArrayList<>();

        String        strSql;

        strSql = "SELECT strKey, strBoardKey, strTitle, strUrl, intInsert " +
                " FROM tCatalogRefuse WHERE strBoardKey = ? ORDER BY intInsert DESC ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strBoardKey)});

        if(c.getCount() > 0){

            while (c.moveToNext()){
                CatalogRefuseData data = new CatalogRefuseData();
                data.strKey = c.getString(0);
                data.strBoardKey = c.getString(1);
                data.strTitle = c.getString(2);
                data.strUrl = c.getString(3);
                data.intInsert = c.getInt(4);
                arrList.add(data);
            }
        }
        c.close();

        return arrList;
    }

    /**
     * Records a refused thread with no check for a stored row with the same URL, so the same
     * thread can be listed twice.
     */
    public void insertCatalogRefuseData(String strBoardKey,String strTitle,String strUrl){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tCatalogRefuse VALUES (?,?,?,?,?);"
        );
        String strKey = UUID.randomUUID().toString();
        // Milliseconds divided by 1000 truncate to whole seconds, for example 1,234,567 ms becomes
        // 1,234 s, and the cast narrows the result to int.
        int    intInsert = (int) (System.currentTimeMillis() / 1000L);

        sqlStmt.bindString(1,strKey);
        sqlStmt.bindString(2,strBoardKey);
        sqlStmt.bindString(3,strTitle);
        sqlStmt.bindString(4,strUrl);
        sqlStmt.bindLong(5, intInsert);
        sqlStmt.executeInsert();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    public void deleteCatalogRefuseData(String strKey){
        this.mDb.delete("tCatalogRefuse","strKey = ?",new String[]{strKey});
    }

    /**
     * Clears refused threads for all boards, using the same all-rows condition as
     * clearCatalogExtractData.
     */
    public void clearCatalogRefuseData(){
        this.mDb.delete("tCatalogRefuse","strKey != ?",new String[]{""});
    }

    /** tCatalogIgnore --------------------------------------------------------------------------------------*/

    private boolean createCatalogIgnoreTable(){
        // Same layout and per-board index as tCatalogExtract; only the table and index names
        // differ.
        String strSql = "CREATE TABLE IF NOT EXISTS tCatalogIgnore ( "
                + "strKey TEXT, "
                + "strBoardKey TEXT, "
                + "strWord TEXT, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);

        strSql = "CREATE INDEX tCatalogIgnoreBoardKeyIndex " +
                "ON tCatalogIgnore ( strBoardKey ) ";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Same query shape as the extract list: one board's rows in alphabetical strWord order.
     */
    public ArrayList<CatalogIgnoreData> getCatalogIgnoreListByBoardKey(String strBoardKey){
        ArrayList<CatalogIgnoreData> arrList = new ArrayList<>();
        String          strSql;

        strSql = "SELECT strKey, strBoardKey, strWord, intInsert " +
                " FROM tCatalogIgnore WHERE strBoardKey = ? ORDER BY strWord ASC ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strBoardKey)});

        if(c.getCount() > 0){

            while (c.moveToNext()){
                CatalogIgnoreData data = new CatalogIgnoreData();
                data.strKey = c.getString(0);
                data.strBoardKey = c.getString(1);
                data.strWord = c.getString(2);
                data.intInsert = c.getInt(3);
                arrList.add(data);
            }
        }
        c.close();

        return arrList;
    }

    /**
     * Mirrors insertCatalogExtractData for the ignore table: new UUID, intInsert 0, no duplicate
     * check.
     */
    public void insertCatalogIgnoreData(String strBoardKey,String strWord){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tCatalogIgnore VALUES (?,?,?,?);"
        );
        String strKey = UUID.randomUUID().toString();
        sqlStmt.bindString(1,strKey);
        sqlStmt.bindString(2,strBoardKey);
        sqlStmt.bindString(3,strWord);
        sqlStmt.bindLong(4, 0);
        sqlStmt.executeInsert();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Changes only the word text of the row with this key.
     */
    public void updateCatalogIgnoreData(String strKey,String strWord){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tCatalogIgnore " +  "SET " +
                        "   strWord = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindString(1,strWord);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    public void deleteCatalogIgnoreData(String strKey){
        this.mDb.delete("tCatalogIgnore","strKey = ?",new String[]{strKey});
    }

    public void clearCatalogIgnoreData(){
        // Clears ignore words for all boards at once.
        this.mDb.delete("tCatalogIgnore","strKey != ?",new String[]{""});
    }

    /**
     * Inserts only when no row has the same board and word, so restoring a saved list twice leaves
     * one row per word.
     */
    public void recoverCatalogIgnoreData(String strBoardKey,String strWord){
        boolean bolExist = false;
        Cursor cursor = this.mDb.query("tCatalogIgnore",null,"strBoardKey=? AND strWord=?",new String[]{strBoardKey,strWord},null,null,null,null);
        try{
            if(cursor.moveToNext())bolExist = true;
        }
        finally {
            cursor.close();
        }
        if(bolExist == false){
            this.insertCatalogIgnoreData(strBoardKey,strWord);
        }
    }

    /** tThreadHistory --------------------------------------------------------------------------------------------*/

    private boolean createThreadTabTable(){
        // Keyed by strUrl, so there is one row per thread URL; intUpdate drives the recency
        // queries, intInsert the tab order, and intFavorite = 1 marks rows the protected delete
        // methods keep. intOld is set to 1 by updateThreadTabOldOnByUrl and intActive to 0 by
        // updateThreadTabActiveOffByUrl.
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadHistory ( "
                + "intNo INTEGER NOT NULL DEFAULT 0, "
                + "strUrl TEXT, "
                + "strTitle TEXT, "
                + "strThumb TEXT, "
                + "intRes INTEGER NOT NULL DEFAULT 0, "
                + "intResCheck INTEGER NOT NULL DEFAULT 0, "
                + "strDelete TEXT, "
                + "intOld INTEGER NOT NULL DEFAULT 0, "
                + "intActive INTEGER NOT NULL DEFAULT 0, "
                + "intUpdate INTEGER NOT NULL DEFAULT 0, "
                + "intLastPos INTEGER NOT NULL DEFAULT 0, "
                + "intLastPosPx INTEGER NOT NULL DEFAULT 0, "
                + "intFavorite INTEGER NOT NULL DEFAULT 0, "
                + "strBoardKey TEXT, "
                + "strBoardName TEXT, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strUrl ) "
                + ")";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Upserts by URL: counts rows with this strUrl, inserts all sixteen columns when there are
     * none, and otherwise updates only the fields that change on reload. intNo, intActive,
     * intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName and intInsert keep their
     * first-inserted values on the update path. Each String bound here must be non-null, since
     * bindString throws IllegalArgumentException on null.
     */
    public void insertOrUpdateThreadTab(ThreadData threadData){

        String      strSql;
        long        lngRecordCount = 0;

        strSql = "SELECT COUNT(*) FROM tThreadHistory WHERE strUrl = ? ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(threadData.strUrl)});

        // COUNT(*) returns a single row, so moveToLast lands on the same row as moveToFirst would.
        c.moveToLast();
        lngRecordCount = c.getLong(0);
        c.close();

        if(lngRecordCount == 0) {
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "INSERT INTO tThreadHistory VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
            );
            // Binds follow the CREATE TABLE column order exactly; adding a column means adding a
            // bind at the matching position and another placeholder.
            sqlStmt.bindLong(1,threadData.intNo);
            sqlStmt.bindString(2,threadData.strUrl);
            sqlStmt.bindString(3,threadData.strTitle);
            sqlStmt.bindString(4,threadData.strThumb);
            sqlStmt.bindLong(5,threadData.intRes);
            sqlStmt.bindLong(6,threadData.intResCheck);
            sqlStmt.bindString(7,threadData.strDelete);
            sqlStmt.bindLong(8,threadData.intOld);
            sqlStmt.bindLong(9,threadData.intActive);
            sqlStmt.bindLong(10,threadData.intUpdate);
            sqlStmt.bindLong(11,threadData.intLastPos);
            sqlStmt.bindLong(12,threadData.intLastPosPx);
            sqlStmt.bindLong(13,threadData.intFavorite);
            sqlStmt.bindString(14,threadData.strBoardKey);
            sqlStmt.bindString(15,threadData.strBoardName);
            sqlStmt.bindLong(16,threadData.intInsert);
            sqlStmt.executeInsert();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }else{

            // intOld is only written when set, so an old thread is never reset
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt;
            // Example: a row stored with intOld 1 and reloaded with intOld 0 takes this branch and
            // keeps its 1; reloaded with 1 it takes the other branch and writes 1 again.
            if(threadData.intOld == 0){
                sqlStmt = this.mDb.compileStatement(
                        "UPDATE tThreadHistory " +  "SET " +
                                "   strTitle = ?, " +
                                "   strThumb = ?, " +
                                "   intRes = ?, " +
                                "   intResCheck = ?, " +
                                "   strDelete = ?, " +
                                "   intUpdate = ? " +
                                "WHERE strUrl = ? "
                );
                sqlStmt.bindString(1,threadData.strTitle);
                sqlStmt.bindString(2,threadData.strThumb);
                sqlStmt.bindLong(3,threadData.intRes);
                sqlStmt.bindLong(4,threadData.intResCheck);
                sqlStmt.bindString(5,threadData.strDelete);
                sqlStmt.bindLong(6,threadData.intUpdate);
                sqlStmt.bindString(7,threadData.strUrl);
            }else{
                sqlStmt = this.mDb.compileStatement(
                        "UPDATE tThreadHistory " +  "SET " +
                                "   strTitle = ?, " +
                                "   strThumb = ?, " +
                                "   intRes = ?, " +
                                "   intResCheck = ?, " +
                                "   strDelete = ?, " +
                                "   intOld = ?, " +
                                "   intUpdate = ? " +
                                "WHERE " +
                                " strUrl = ? "
                );
                sqlStmt.bindString(1,threadData.strTitle);
                sqlStmt.bindString(2,threadData.strThumb);
                sqlStmt.bindLong(3,threadData.intRes);
                sqlStmt.bindLong(4,threadData.intResCheck);
                sqlStmt.bindString(5,threadData.strDelete);
                sqlStmt.bindLong(6,threadData.intOld);
                sqlStmt.bindLong(7,threadData.intUpdate);
                sqlStmt.bindString(8,threadData.strUrl);
            }
            sqlStmt.executeUpdateDelete();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }

    }

    /**
     * Stamps the row with the current time in whole seconds, which moves it to the front of every
     * intUpdate DESC query such as the drawer and update-checker lists.
     */
    public void updateThreadTabUpdateTime(String strThreadUrl){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadHistory " +  "SET " +
                        "   intUpdate = ? " +
                        "WHERE " +
                        " strUrl = ? "
        );
        sqlStmt.bindLong(1, (int) (System.currentTimeMillis() / 1000L));
        sqlStmt.bindString(2,strThreadUrl);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Writes only intResCheck; a URL with no row changes nothing.
     */
    public void updateThreadTabResCheckByThreadUrl(String strThreadUrl,int intResCheck){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadHistory " +  "SET " +
                        "   intResCheck = ? " +
                        "WHERE " +
                        " strUrl = ? "
        );
        sqlStmt.bindLong(1,intResCheck);
        sqlStmt.bindString(2,strThreadUrl);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Writes only intRes; the update-checker map from getThreadTabUrl2ResListByBoardKey reads this
     * value back.
     */
    public void updateThreadTabResByThreadUrl(String strThreadUrl,int intResCount){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadHistory " +  "SET " +
                        "   intRes = ? " +
                        "WHERE strUrl = ? "
        );
        sqlStmt.bindLong(1,intResCount);
        sqlStmt.bindString(2,strThreadUrl);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Returns a new ThreadData in every case; with no match its fields keep ThreadData's initial
     * values, and callers such as deleteThreadTabDataForOlderByUrl test the returned strUrl
     * against null to detect that.
     */
    public ThreadData getThreadTabByUrl(String strUrl){
        ThreadData    threadData = new ThreadData();
        String        strSql;

        strSql = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intResCheck, strDelete, intOld, " +
                "intActive, intUpdate, intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName, intInsert " +
                " FROM tThreadHistory WHERE strUrl = ? ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strUrl)});

        if(c.getCount() > 0){

            while (c.moveToNext()){
                threadData.intNo = c.getInt(0);
                threadData.strUrl = c.getString(1);
                threadData.strTitle = c.getString(2);
                threadData.strThumb = c.getString(3);
                threadData.intRes = c.getInt(4);
                threadData.intResCheck = c.getInt(5);
                threadData.strDelete = c.getString(6);
                threadData.intOld = c.getInt(7);
                threadData.intActive = c.getInt(8);
                threadData.intUpdate = c.getInt(9);
                threadData.intLastPos = c.getInt(10);
                threadData.intLastPosPx = c.getInt(11);
                threadData.intFavorite = c.getInt(12);
                threadData.strBoardKey = c.getString(13);
                threadData.strBoardName = c.getString(14);
                threadData.intInsert = c.getInt(15);
            }

        }
        c.close();

        return threadData;
    }

    public ArrayList<ThreadData> getThreadTabListForDrawer(){
        // ドロワーで使うので50件だけ取得
        ArrayList<ThreadData> arrData = new ArrayList<>();
        ThreadData    threadData = new ThreadData();
        String        strSql;

        // Most recent intUpdate first; LIMIT 0, 50 skips no rows and keeps at most 50, so older
        // tabs are left out.
        strSql = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intResCheck, strDelete, intOld, " +
                "intActive, intUpdate, intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName, intInsert " +
                " FROM tThreadHistory ORDER BY intUpdate DESC LIMIT 0, 50";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){

                // A new ThreadData per row is needed because the list keeps references; reusing
                // the object created above would make each entry show the last row.
                threadData = new ThreadData();
                threadData.intNo = c.getInt(0);
                threadData.strUrl = c.getString(1);
                threadData.strTitle = c.getString(2);
                threadData.strThumb = c.getString(3);
                threadData.intRes = c.getInt(4);
                threadData.intResCheck = c.getInt(5);
                threadData.strDelete = c.getString(6);
                threadData.intOld = c.getInt(7);
                threadData.intActive = c.getInt(8);
                threadData.intUpdate = c.getInt(9);
                threadData.intLastPos = c.getInt(10);
                threadData.intLastPosPx = c.getInt(11);
                threadData.intFavorite = c.getInt(12);
                threadData.strBoardKey = c.getString(13);
                threadData.strBoardName = c.getString(14);
                threadData.intInsert = c.getInt(15);
                arrData.add(threadData);
            }

        }
        c.close();

        return arrData;
    }

    /**
     * Picks the 50 rows with the latest intUpdate, then reorders only those by strBoardKey so rows
     * of one board sit together; within a board the order is not fixed. Example: with 60 rows the
     * 10 oldest by intUpdate are dropped before the board sort. The outer LIMIT cannot remove
     * anything because the inner query already returns at most 50 rows.
     */
    public ArrayList<ThreadData> getThreadTabListForUpdateChecker(){

        ArrayList<ThreadData> arrData = new ArrayList<>();
        ThreadData    threadData = new ThreadData();
        String        strSql;

        strSql = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intResCheck, strDelete, intOld, "+
             "intActive, intUpdate, intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName, intInsert " +
                " FROM " +
                    "(SELECT intNo, strUrl, strTitle, strThumb, intRes, intResCheck, strDelete, intOld, " +
                    "intActive, intUpdate, intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName, intInsert " +
                    " FROM tThreadHistory ORDER BY intUpdate DESC LIMIT 0, 50 ) " +
                " ORDER BY strBoardKey ASC LIMIT 0, 50";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){

                threadData = new ThreadData();
                threadData.intNo = c.getInt(0);
                threadData.strUrl = c.getString(1);
                threadData.strTitle = c.getString(2);
                threadData.strThumb = c.getString(3);
                threadData.intRes = c.getInt(4);
                threadData.intResCheck = c.getInt(5);
                threadData.strDelete = c.getString(6);
                threadData.intOld = c.getInt(7);
                threadData.intActive = c.getInt(8);
                threadData.intUpdate = c.getInt(9);
                threadData.intLastPos = c.getInt(10);
                threadData.intLastPosPx = c.getInt(11);
                threadData.intFavorite = c.getInt(12);
                threadData.strBoardKey = c.getString(13);
                threadData.strBoardName = c.getString(14);
                threadData.intInsert = c.getInt(15);
                arrData.add(threadData);
            }

        }
        c.close();

        return arrData;

    }

    /**
     * Each tab row, newest intUpdate first, without the 50-row cap used by the drawer and
     * update-checker queries.
     */
    public ArrayList<ThreadData> getThreadTabAllList(){
        ArrayList<ThreadData> arrData = new ArrayList<>();
        ThreadData    threadData = new ThreadData();
        String        strSql;

        strSql = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intResCheck, strDelete, intOld, " +
                "intActive, intUpdate, intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName, intInsert " +
                " FROM tThreadHistory ORDER BY intUpdate DESC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){

                threadData = new ThreadData();
                threadData.intNo = c.getInt(0);
                threadData.strUrl = c.getString(1);
                threadData.strTitle = c.getString(2);
                threadData.strThumb = c.getString(3);
                threadData.intRes = c.getInt(4);
                threadData.intResCheck = c.getInt(5);
                threadData.strDelete = c.getString(6);
                threadData.intOld = c.getInt(7);
                threadData.intActive = c.getInt(8);
                threadData.intUpdate = c.getInt(9);
                threadData.intLastPos = c.getInt(10);
                threadData.intLastPosPx = c.getInt(11);
                threadData.intFavorite = c.getInt(12);
                threadData.strBoardKey = c.getString(13);
                threadData.strBoardName = c.getString(14);
                threadData.intInsert = c.getInt(15);
                arrData.add(threadData);
            }

        }
        c.close();

        return arrData;
    }

    /**
     * Returns the URLs of the 50 most recently updated tab rows across all boards, newest first.
     */
    public ArrayList<String> getThreadTabUrlListByBoardKey(String strBoardKey){
        ArrayList<String> arrThreadTabUrlList = new ArrayList<>();
        String          strSql;

        strSql = "SELECT strUrl FROM tThreadHistory ORDER BY intUpdate DESC LIMIT 0, 50";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                arrThreadTabUrlList.add(c.getString(0));
            }
        }
        c.close();

        return arrThreadTabUrlList;
    }

    /**
     * Maps each URL to its stored response count for the 50 most recently updated rows; strUrl is
     * the primary key, so no entry is overwritten by a later row.
     */
    public HashMap<String,Integer> getThreadTabUrl2ResListByBoardKey(String strBoardKey){
        HashMap<String,Integer> arrUrl2ResCount = new HashMap<String,Integer>();
        String          strSql;

        strSql = "SELECT strUrl, intRes " +
                " FROM tThreadHistory ORDER BY intUpdate DESC LIMIT 0, 50";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                arrUrl2ResCount.put(c.getString(0),c.getInt(1));
            }
        }
        c.close();

        return arrUrl2ResCount;
    }

    /**
     * Saves only intLastPos and intLastPosPx for the URL; intUpdate and every other column stay as
     * stored.
     */
    public void updateThreadTabLastPos(ThreadData threadData){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadHistory " +  "SET " +
                        "   intLastPos = ?, " +
                        "	intLastPosPx = ? WHERE strUrl = ? "
        );
        sqlStmt.bindLong(1,threadData.intLastPos);
        sqlStmt.bindLong(2,threadData.intLastPosPx);
        sqlStmt.bindString(3,threadData.strUrl);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Removes the tab row and the draft in tThreadPost for the same URL; tThreadLog is not
     * touched, so the thread stays in the log.
     */
    public void deleteThreadTabDataByUrl(String strUrl){
        this.mDb.delete("tThreadHistory","strUrl = ?",new String[]{strUrl});
        this.mDb.delete("tThreadPost","strUrl = ?",new String[]{strUrl});
    }

    /**
     * Same removal with an optional guard: when bolProtect is true both statements gain AND
     * intFavorite != 1, so a favorite tab and its draft survive.
     */
    public void deleteThreadTabDataByUrl(String strUrl,boolean bolProtect){
        String strProtect = "";
        if(bolProtect){
            strProtect = " AND intFavorite != 1";
        }
        // The draft delete runs first because its subquery reads tThreadHistory; deleting the tab
        // row first would leave the subquery empty and the draft in place.
        String  strSql = "DELETE FROM tThreadPost WHERE strUrl IN ( " +
                "SELECT strUrl FROM tThreadHistory WHERE strUrl = ?" + strProtect + " )";
        this.mDb.execSQL(strSql, new Object[]{String.valueOf(strUrl)});
        strSql = "DELETE FROM tThreadHistory WHERE strUrl = ?" + strProtect;
        this.mDb.execSQL(strSql, new Object[]{String.valueOf(strUrl)});
    }

    /**
     * Deletes each tab strictly older than the given thread, together with their drafts: rows
     * whose intUpdate is below the reference row's value go, while the reference row and any row
     * with an equal value stay. Example: reference intUpdate 500 removes rows at 499 and below and
     * keeps 500 and above. Nothing happens when the URL has no row.
     */
    public void deleteThreadTabDataForOlderByUrl(String strUrl){

        ThreadData threadData = this.getThreadTabByUrl(strUrl);
        if(threadData.strUrl != null) {
            // threadData.intUpdate is an int read from the row, so it is joined into the SQL text
            // as a plain number; drafts go first since the subquery reads tThreadHistory.
            String  strSql = "DELETE FROM tThreadPost WHERE strUrl IN ( " +
                    "SELECT strUrl FROM tThreadHistory WHERE intUpdate < " + threadData.intUpdate + " )";
            this.mDb.execSQL(strSql);
            strSql = "DELETE FROM tThreadHistory WHERE intUpdate < " + threadData.intUpdate;
            this.mDb.execSQL(strSql);
        }

    }

    /**
     * Same as the one-argument version, plus the favorite guard on both statements when bolProtect
     * is true.
     */
    public void deleteThreadTabDataForOlderByUrl(String strUrl,boolean bolProtect){

        ThreadData threadData = this.getThreadTabByUrl(strUrl);
        if(threadData.strUrl != null) {

            String strProtect = "";
            if(bolProtect){
                strProtect = " AND intFavorite != 1";
            }
            // Drafts are deleted before the tab rows that this subquery reads, for the same reason
            // as in deleteThreadTabDataByUrl.
            String  strSql = "DELETE FROM tThreadPost WHERE strUrl IN ( " +
                    "SELECT strUrl FROM tThreadHistory WHERE intUpdate < " + threadData.intUpdate + strProtect + " )";
            this.mDb.execSQL(strSql);
            strSql = "DELETE FROM tThreadHistory WHERE intUpdate < " + threadData.intUpdate + strProtect;
            this.mDb.execSQL(strSql);
        }

    }

    /**
     * Removes each tab except the given URL, with their drafts; with bolProtect favorites survive
     * as well. If the URL has no row, every tab, or every non-favorite tab, is removed.
     */
    public void deleteThreadTabDataForOtherByUrl(String strUrl,boolean bolProtect){
        String strProtect = "";
        if(bolProtect){
            strProtect = " AND intFavorite != 1";
        }
        String  strSql = "DELETE FROM tThreadPost WHERE strUrl IN ( " +
                "SELECT strUrl FROM tThreadHistory WHERE strUrl != ?" + strProtect + " )";
        this.mDb.execSQL(strSql, new Object[]{String.valueOf(strUrl)});
        strSql = "DELETE FROM tThreadHistory WHERE strUrl != ?" + strProtect;
        this.mDb.execSQL(strSql, new Object[]{String.valueOf(strUrl)});
    }

    /**
     * Removes tabs whose intActive is 0, as set by updateThreadTabActiveOffByUrl, with their
     * drafts; bolProtect keeps favorites.
     */
    public void deleteThreadTabDataForDisable(boolean bolProtect){
        String strProtect = "";
        if(bolProtect){
            strProtect = " AND intFavorite != 1";
        }
        // The space before strProtect keeps the clause valid whether or not the guard is appended.
        String  strSql = "DELETE FROM tThreadPost WHERE strUrl IN ( SELECT strUrl FROM tThreadHistory WHERE intActive = 0 " + strProtect + " )";
        this.mDb.execSQL(strSql);
        strSql = "DELETE FROM tThreadHistory WHERE intActive = 0" + strProtect;
        this.mDb.execSQL(strSql);
    }

    /**
     * With protection, drafts of non-favorite tabs are deleted through the subquery before those
     * tabs.
     */
    public void deleteThreadTabDataForAll(boolean bolProtect){

        if(bolProtect){
            String  strSql = "DELETE FROM tThreadPost WHERE strUrl IN ( SELECT strUrl FROM tThreadHistory WHERE intFavorite != 1 )";
            this.mDb.execSQL(strSql);
            strSql = "DELETE FROM tThreadHistory WHERE intFavorite != 1";
            this.mDb.execSQL(strSql);
        }else {
            // Without protection both tables are emptied outright, so drafts whose URL has no tab
            // row are removed too, which the protected path leaves in place.
            this.mDb.delete("tThreadHistory",null,null);
            this.mDb.delete("tThreadPost",null,null);
        }

    }

    /**
     * Sets intOld to 1 only where it is still 0; repeated calls change nothing, and a row holding
     * any other value is left alone.
     */
    public void updateThreadTabOldOnByUrl(String strUrl){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadHistory " +  "SET " +
                        "   intOld = ? WHERE " +
                        " intOld = ? AND strUrl = ? "
        );
        sqlStmt.bindLong(1,1);
        sqlStmt.bindLong(2,0);
        sqlStmt.bindString(3, strUrl);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Clears intActive for the URL, which makes the row a target of deleteThreadTabDataForDisable.
     */
    public void updateThreadTabActiveOffByUrl(String strUrl){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadHistory " +  "SET " +
                        "   intActive = ? WHERE strUrl = ? "
        );
        sqlStmt.bindLong(1,0);
        sqlStmt.bindString(2, strUrl);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Reads the current flag and writes its opposite: 1 becomes 0 and any other value becomes 1.
     * If the URL has no row the update matches nothing. The read and the write are separate steps
     * rather than one transaction.
     */
    public void switchThreadTabFavoriteByUrl(String strUrl){

        ThreadData  threadData = this.getThreadTabByUrl(strUrl);
        int intFavorite;
        if(threadData.intFavorite == 1){
            intFavorite = 0;
        }else{
            intFavorite = 1;
        }

        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadHistory " +  "SET " +
                        "   intFavorite = ? " +
                        "WHERE " +
                        " strUrl = ? "
        );
        sqlStmt.bindLong(1,intFavorite);
        sqlStmt.bindString(2,strUrl);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();

    }

    /**
     * Returns the zero-based index of the URL in intInsert DESC order, the same order
     * getThreadTabForTabSelector uses, or -1 when it is absent. Example: rows inserted at 30, 20
     * and 10 with the target at 10 give 2. The loop stops at the first match.
     */
    public int getPositionThreadTabByUrl(String strThreadUrl){

        int intPos = -1;
        int intCount = 0;
        String          strSql;

        strSql = "SELECT strUrl FROM tThreadHistory ORDER BY intInsert DESC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){
                String strUrl = c.getString(0);
                if(strUrl.equals(strThreadUrl)){
                    intPos = intCount;
                    break;
                }
                intCount++;
            }

        }
        c.close();

        return intPos;

    }

    /**
     * Each tab, newest intInsert first; indexes match getPositionThreadTabByUrl as long as the
     * table does not change between the two calls.
     */
    public ArrayList<ThreadData> getThreadTabForTabSelector(){
        ArrayList<ThreadData> arrData = new ArrayList<>();
        ThreadData    threadData = new ThreadData();
        String        strSql;

        strSql = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intResCheck, strDelete, intOld, " +
                "intActive, intUpdate, intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName, intInsert " +
                " FROM tThreadHistory ORDER BY intInsert DESC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){

                threadData = new ThreadData();
                threadData.intNo = c.getInt(0);
                threadData.strUrl = c.getString(1);
                threadData.strTitle = c.getString(2);
                threadData.strThumb = c.getString(3);
                threadData.intRes = c.getInt(4);
                threadData.intResCheck = c.getInt(5);
                threadData.strDelete = c.getString(6);
                threadData.intOld = c.getInt(7);
                threadData.intActive = c.getInt(8);
                threadData.intUpdate = c.getInt(9);
                threadData.intLastPos = c.getInt(10);
                threadData.intLastPosPx = c.getInt(11);
                threadData.intFavorite = c.getInt(12);
                threadData.strBoardKey = c.getString(13);
                threadData.strBoardName = c.getString(14);
                threadData.intInsert = c.getInt(15);

                arrData.add(threadData);
            }

        }
        c.close();

        return arrData;

    }

    /**** tThreadLog ****/

    private boolean createThreadHistoryTable(){
        // tThreadLog keeps a smaller copy of the thread fields, one row per URL, with no position,
        // flag or favorite columns. The tab delete methods never touch it, so log entries outlive
        // closed tabs.
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadLog ( "
                + "intNo INTEGER NOT NULL DEFAULT 0, "
                + "strUrl TEXT, "
                + "strTitle TEXT, "
                + "strThumb TEXT, "
                + "intRes INTEGER NOT NULL DEFAULT 0, "
                + "intUpdate INTEGER NOT NULL DEFAULT 0, "
                + "strBoardKey TEXT, "
                + "strBoardName TEXT, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strUrl ) "
                + ")";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Upserts by URL like insertOrUpdateThreadTab; on the update path intNo, strBoardKey,
     * strBoardName and intInsert keep their first values. String fields must be non-null for
     * bindString.
     */
    public void insertThreadHistory(ThreadData threadData){

        String      strSql;
        long        lngRecordCount = 0;

        strSql = "SELECT COUNT(*) FROM tThreadLog WHERE strUrl = ? ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(threadData.strUrl)});

        c.moveToLast();
        lngRecordCount = c.getLong(0);
        c.close();

        if(lngRecordCount == 0) {
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "INSERT INTO tThreadLog VALUES (?,?,?,?,?,?,?,?,?);"
            );
            sqlStmt.bindLong(1,threadData.intNo);
            sqlStmt.bindString(2,threadData.strUrl);
            sqlStmt.bindString(3,threadData.strTitle);
            sqlStmt.bindString(4,threadData.strThumb);
            sqlStmt.bindLong(5,threadData.intRes);
            sqlStmt.bindLong(6,threadData.intUpdate);
            sqlStmt.bindString(7,threadData.strBoardKey);
            sqlStmt.bindString(8,threadData.strBoardName);
            sqlStmt.bindLong(9,threadData.intInsert);
            sqlStmt.executeInsert();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }else{

            // タイトル　サムネ　レス最後のチェック時間を更新
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt;
            sqlStmt = this.mDb.compileStatement(
                    "UPDATE tThreadLog " +  "SET " +
                            "   strTitle = ?, " +
                            "   strThumb = ?, " +
                            "   intRes = ?, " +
                            "   intUpdate = ? " +
                            "WHERE strUrl = ? "
            );
            sqlStmt.bindString(1,threadData.strTitle);
            sqlStmt.bindString(2,threadData.strThumb);
            sqlStmt.bindLong(3,threadData.intRes);
            sqlStmt.bindLong(4,threadData.intUpdate);
            sqlStmt.bindString(5,threadData.strUrl);
            sqlStmt.executeUpdateDelete();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }

    }

    /**
     * Starts from threadData.init(), so fields tThreadLog has no column for take whatever init()
     * sets; deleteThreadHistoryDataForOlderByUrl tests the returned strUrl against null to decide
     * whether a row was found.
     */
    public ThreadData getThreadHistoryByUrl(String strUrl){
        ThreadData    threadData = new ThreadData();
        threadData.init();
        String        strSql;

        strSql = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intUpdate, strBoardKey, strBoardName, intInsert " +
                " FROM tThreadLog WHERE strUrl = ? ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strUrl)});

        if(c.getCount() > 0){

            while (c.moveToNext()){
                threadData.intNo = c.getInt(0);
                threadData.strUrl = c.getString(1);
                threadData.strTitle = c.getString(2);
                threadData.strThumb = c.getString(3);
                threadData.intRes = c.getInt(4);
                threadData.intUpdate = c.getInt(5);
                threadData.strBoardKey = c.getString(6);
                threadData.strBoardName = c.getString(7);
                threadData.intInsert = c.getInt(8);
            }

        }
        c.close();

        return threadData;
    }

    public ArrayList<ThreadData> getThreadHistoryListForDrawer(){
        // ドロワーで使うので100件だけ取得
        ArrayList<ThreadData> arrData = new ArrayList<>();
        ThreadData    threadData = new ThreadData();
        String        strSql;

        // Newest intUpdate first with LIMIT 0, 100; each row gets its own ThreadData with init()
        // applied before the columns are copied.
        strSql = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intUpdate, strBoardKey, strBoardName, intInsert " +
                " FROM tThreadLog ORDER BY intUpdate DESC LIMIT 0, 100";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){

                threadData = new ThreadData();
                threadData.init();

                threadData.intNo = c.getInt(0);
                threadData.strUrl = c.getString(1);
                threadData.strTitle = c.getString(2);
                threadData.strThumb = c.getString(3);
                threadData.intRes = c.getInt(4);
                threadData.intUpdate = c.getInt(5);
                threadData.strBoardKey = c.getString(6);
                threadData.strBoardName = c.getString(7);
                threadData.intInsert = c.getInt(8);

                arrData.add(threadData);
            }

        }
        c.close();

        return arrData;
    }

    /**
     * Each log row, newest intUpdate first, with no cap.
     */
    public ArrayList<ThreadData> getThreadHistoryAllList(){
        ArrayList<ThreadData> arrData = new ArrayList<>();
        ThreadData    threadData = new ThreadData();
        String        strSql;

        strSql = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intUpdate, strBoardKey, strBoardName,intInsert " +
                " FROM tThreadLog ORDER BY intUpdate DESC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){

                threadData = new ThreadData();
                threadData.init();

                threadData.intNo = c.getInt(0);
                threadData.strUrl = c.getString(1);
                threadData.strTitle = c.getString(2);
                threadData.strThumb = c.getString(3);
                threadData.intRes = c.getInt(4);
                threadData.intUpdate = c.getInt(5);
                threadData.strBoardKey = c.getString(6);
                threadData.strBoardName = c.getString(7);
                threadData.intInsert = c.getInt(8);

                arrData.add(threadData);
            }

        }
        c.close();

        return arrData;
    }

    /**
     * Same whole-second stamp as updateThreadTabUpdateTime but applied to tThreadLog only, so the
     * two tables keep separate update times.
     */
    public void updateThreadHistoryUpdateTime(String strThreadUrl){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadLog " +  "SET " +
                        "   intUpdate = ? " +
                        "WHERE " +
                        " strUrl = ? "
        );
        sqlStmt.bindLong(1, (int) (System.currentTimeMillis() / 1000L));
        sqlStmt.bindString(2,strThreadUrl);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Deletes log rows strictly older than the given URL's intUpdate, so rows with an equal value
     * survive; no other table is touched and a URL with no row does nothing.
     */
    public void deleteThreadHistoryDataForOlderByUrl(String strUrl){

        ThreadData threadData = this.getThreadHistoryByUrl(strUrl);
        if(threadData.strUrl != null) {
            String  strSql;
            strSql = "DELETE FROM tThreadLog WHERE intUpdate < " + threadData.intUpdate;
            this.mDb.execSQL(strSql);
        }
    }

    /**
     * Removes one log row; the matching tab and draft rows are not touched.
     */
    public void deleteThreadHistoryDataByUrl(String strUrl){
        this.mDb.delete("tThreadLog","strUrl = ?",new String[]{strUrl});
    }

    /**
     * Empties the log table only; tabs and drafts remain.
     */
    public void deleteThreadHistoryDataForAll(){
        this.mDb.delete("tThreadLog",null,null);
    }

    /**** tThreadCache ****/

    private boolean createThreadCacheTable(){
        // Holds one HTML snapshot per URL; intSize records the length of strHtml so the total can
        // be summed without loading the text.
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadCache ( "
                + "intNo INTEGER NOT NULL DEFAULT 0, "
                + "strUrl TEXT, "
                + "intUpdate INTEGER NOT NULL DEFAULT 0, "
                + "intSize INTEGER NOT NULL DEFAULT 0, "
                + "strHtml TEXT, "
                + "PRIMARY KEY ( strUrl ) "
                + ")";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Upserts the HTML for a URL; intNo is written only on insert and kept on update.
     */
    public void insertThreadCache(int intNo,String strUrl,int intUpdate,String strRawHtml){

        String      strSql;
        long        lngRecordCount = 0;
        strSql = "SELECT COUNT(*) FROM tThreadCache WHERE strUrl = ? ";

        Cursor cur = this.mDb.rawQuery(strSql,new String[]{String.valueOf(strUrl)});
        cur.moveToLast();
        lngRecordCount = cur.getLong(0);
        cur.close();

        if(lngRecordCount == 0) {
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "INSERT INTO tThreadCache VALUES (?,?,?,?,?);"
            );
            sqlStmt.bindLong(1, intNo);
            sqlStmt.bindString(2,strUrl);
            sqlStmt.bindLong(3,intUpdate);
            // length() counts UTF-16 chars, not bytes, so intSize is a character count; a null
            // strRawHtml throws at this call.
            sqlStmt.bindLong(4, strRawHtml.length());
            sqlStmt.bindString(5,strRawHtml);
            sqlStmt.executeInsert();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }else{

            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "UPDATE tThreadCache " +  "SET " +
                            "   intUpdate = ?, " +
                            "   intSize = ?, " +
                            "   strHtml = ? " +
                            "WHERE strUrl = ? "
            );
            sqlStmt.bindLong(1,intUpdate);
            sqlStmt.bindLong(2, strRawHtml.length());
            sqlStmt.bindString(3,strRawHtml);
            sqlStmt.bindString(4,strUrl);
            sqlStmt.executeUpdateDelete();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }

    }

    /**
     * Returns the stored HTML, or an empty string when the URL has no row, so callers can test for
     * "" instead of null.
     */
    public String getThreadCacheByUrl(String strThreadUrl){

        String      strHtml = "";
        String     strSql;
        strSql = "SELECT strHtml FROM tThreadCache WHERE strUrl = ? ";

        Cursor c = this.mDb.rawQuery(strSql,new String[]{String.valueOf(strThreadUrl)});
        if(c.getCount() > 0){
            while (c.moveToNext()){
                strHtml = c.getString(0);
            }
        }
        c.close();

        return strHtml;

    }

    /**
     * Sums intSize over each row into a float; an empty cache gives 0. Example: rows of 1,200 and
     * 800 chars give 2000.0.
     */
    public float getThreadCacheSize(){

        float        floSize = 0;
        String      strSql;
        strSql = "SELECT intSize FROM tThreadCache ";

        Cursor c = this.mDb.rawQuery(strSql,null);
        if(c.getCount() > 0){
            while (c.moveToNext()){
                floSize += c.getInt(0);
            }
        }
        c.close();

        return floSize;
    }

    /**
     * Empties the cache; tab, log and draft rows are not affected.
     */
    public void clearThreadCache(){
        this.mDb.delete("tThreadCache",null,null);
    }

    /**** tThreadPost ****/

    private boolean createThreadPostTable(){
        // Holds at most one draft per thread URL; the subject goes in the column named intSubject,
        // declared TEXT, and strBoardKey is written only when the row is first inserted.
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadPost ( "
                + "strUrl TEXT, "
                + "strComment TEXT, "
                + "strAttach TEXT, "
                + "intAttachNot INTEGER NOT NULL DEFAULT 0, "
                + "strName TEXT, "
                + "strEmail TEXT, "
                + "intSubject TEXT, "
                + "strBoardKey TEXT, "
                + "PRIMARY KEY ( strUrl ) "
                + ")";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Returns a PostData prefilled with empty strings and false, so a thread without a draft still
     * yields usable values; a stored row then overwrites comment, attachment, flag, name, email,
     * subject and board key. intThreadNo is set from U.getThreadNo on the URL, and
     * strPostDeleteKey has no column and always comes back empty.
     */
    public PostData getThreadPostByUrl(String strThreadUrl){

        PostData   postData = new PostData();
        String          strSql;

        postData.intThreadNo = U.getThreadNo(strThreadUrl);
        postData.strThreadUrl = strThreadUrl;
        postData.strBoardKey = "";
        postData.strPostName = "";
        postData.strPostEmail = "";
        postData.strPostSubject = "";
        postData.strPostComment = "";
        postData.strPostAttachUri = "";
        postData.bolAttachNot = false;
        postData.strPostDeleteKey = "";


        strSql = "SELECT strComment, strAttach, intAttachNot, strName, strEmail, intSubject, strBoardKey " +
                " FROM tThreadPost WHERE strUrl = ? ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strThreadUrl)});

        if(c.getCount() > 0){

            while (c.moveToNext()) {

                postData.strPostComment = c.getString(0);
                postData.strPostAttachUri = c.getString(1);
                // Only a stored 1 gives true; 0 or any other value gives false.
                if(c.getInt(2) == 1)postData.bolAttachNot = true;
                else postData.bolAttachNot = false;
                postData.strPostName = c.getString(3);
                postData.strPostEmail = c.getString(4);
                postData.strPostSubject = c.getString(5);
                postData.strBoardKey = c.getString(6);

            }

        }
        c.close();

        return postData;

    }

    /**
     * Upserts the draft by strThreadUrl: the insert writes all eight columns, while the update
     * rewrites the text fields and attachment flag but leaves strBoardKey as first stored.
     * bolAttachNot is stored as 1 or 0.
     */
    public void updateThreadPostData(PostData postData){

        String      strSql;
        long        lngRecordCount = 0;
        int         intAttachOn = 1;
        strSql = "SELECT COUNT(*) FROM tThreadPost WHERE strUrl = ? ";

        Cursor cur = this.mDb.rawQuery(strSql,new String[]{String.valueOf(postData.strThreadUrl)});
        cur.moveToLast();
        lngRecordCount = cur.getLong(0);
        cur.close();

        if(lngRecordCount == 0) {
            // Insert
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "INSERT INTO tThreadPost VALUES (?,?,?,?,?,?,?,?);"
            );
            sqlStmt.bindString(1,postData.strThreadUrl);
            sqlStmt.bindString(2,postData.strPostComment);
            sqlStmt.bindString(3,postData.strPostAttachUri);
            if(postData.bolAttachNot){
                sqlStmt.bindLong(4, intAttachOn);
            }else{
                sqlStmt.bindLong(4, 0);
            }
            sqlStmt.bindString(5,postData.strPostName);
            sqlStmt.bindString(6,postData.strPostEmail);
            sqlStmt.bindString(7,postData.strPostSubject);
            sqlStmt.bindString(8,postData.strBoardKey);
            sqlStmt.executeInsert();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }else{
            // Update
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "UPDATE tThreadPost " +  "SET " +
                            "           strComment = ?, " +
                            "   strAttach = ?, " +
                            "   intAttachNot = ?, " +
                            "   strName = ?, " +
                            "   strEmail = ?, " +
                            "   intSubject = ? " +
                            "WHERE " +
                            " strUrl = ? "
            );
            sqlStmt.bindString(1,postData.strPostComment);
            sqlStmt.bindString(2,postData.strPostAttachUri);
            if(postData.bolAttachNot){
                sqlStmt.bindLong(3, intAttachOn);
            }else{
                sqlStmt.bindLong(3, 0);
            }
            sqlStmt.bindString(4,postData.strPostName);
            sqlStmt.bindString(5,postData.strPostEmail);
            sqlStmt.bindString(6,postData.strPostSubject);
            sqlStmt.bindString(7,postData.strThreadUrl);
            sqlStmt.executeUpdateDelete();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }

    }

    /**
     * Removes only the draft; the tab row for the URL is untouched.
     */
    public void deleteThreadPostDataByUrl(String strThreadUrl){
        this.mDb.delete("tThreadPost", "strUrl = ?", new String[]{strThreadUrl});
    }


    /**
     * Changes only the draft comment. Without a draft it inserts one built from
     * getThreadPostByUrl's empty defaults with the comment set to strText; with a draft it
     * replaces the comment when bolOverRide is true and appends otherwise. Example: stored "abc"
     * and strText "def" give "def" with overriding and "abcdef" without.
     */
    public void updateThreadPostCommentDataByUrl(String strThreadUrl,String strText,boolean bolOverRide){

        String      strSql;
        long        lngRecordCount = 0;
        // Read first so the insert path has prefilled values and the append path has the current
        // comment.
        PostData    postData = this.getThreadPostByUrl(strThreadUrl);
        int         intAttachOn = 1;

        strSql = "SELECT COUNT(*) FROM tThreadPost WHERE strUrl = ? ";

        // postData.strThreadUrl was set to strThreadUrl by getThreadPostByUrl, so this counts rows
        // for the same URL.
        Cursor cur = this.mDb.rawQuery(strSql,new String[]{String.valueOf(postData.strThreadUrl)});
        cur.moveToLast();
        lngRecordCount = cur.getLong(0);
        cur.close();

        if(lngRecordCount == 0) {
            // Insert
            postData.strPostComment = strText;
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "INSERT INTO tThreadPost VALUES (?,?,?,?,?,?,?,?);"
            );
            sqlStmt.bindString(1,postData.strThreadUrl);
            sqlStmt.bindString(2,postData.strPostComment);
            sqlStmt.bindString(3,postData.strPostAttachUri);
            if(postData.bolAttachNot){
                sqlStmt.bindLong(4, intAttachOn);
            }else{
                sqlStmt.bindLong(4, 0);
            }
            sqlStmt.bindString(5,postData.strPostName);
            sqlStmt.bindString(6,postData.strPostEmail);
            sqlStmt.bindString(7,postData.strPostSubject);
            sqlStmt.bindString(8,postData.strBoardKey);
            sqlStmt.executeInsert();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }else{
            if(bolOverRide){
                postData.strPostComment = strText;
            }else {
                postData.strPostComment = postData.strPostComment + strText;
            }
            // Update
            this.mDb.beginTransaction();
            SQLiteStatement sqlStmt = this.mDb.compileStatement(
                    "UPDATE tThreadPost " +  "SET " +
                            "           strComment = ? " +
                            "WHERE " +
                            " strUrl = ? "
            );
            sqlStmt.bindString(1,postData.strPostComment);
            sqlStmt.bindString(2,postData.strThreadUrl);
            sqlStmt.executeUpdateDelete();
            this.mDb.setTransactionSuccessful();
            this.mDb.endTransaction();
        }

    }

    /** tThreadPostLog --------------------------------------------------------------------------------------------*/

    private boolean createThreadPostLogTable(){
        // Keyed by a random UUID rather than the URL, so one thread can hold many log entries;
        // intPosition and intQuote are changed after insert by their own update methods.
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadPostLog ( "
                + "strKey TEXT, "
                + "strUrl TEXT, "
                + "strComment TEXT, "
                + "intPosition INTEGER NOT NULL DEFAULT 0, "
                + "intQuote INTEGER NOT NULL DEFAULT 0, "
                + "strBoardKey TEXT, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Starts each entry with intPosition -1, intQuote 0 and the current time in whole seconds as
     * intInsert; the -1 stays until updateThreadPostLogPositionByKey stores a position.
     */
    public void insertThreadPostLogData(String strUrl,String strText,String strBoardKey){

        String      strKey = UUID.randomUUID().toString();
        int         intInsert = (int) (System.currentTimeMillis() / 1000L);

        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tThreadPostLog VALUES (?,?,?,?,?,?,?);"
        );
        sqlStmt.bindString(1,strKey);
        sqlStmt.bindString(2,strUrl);
        sqlStmt.bindString(3,strText);
        sqlStmt.bindLong(4,-1);
        sqlStmt.bindLong(5,0);
        sqlStmt.bindString(6,strBoardKey);
        sqlStmt.bindLong(7,intInsert);
        sqlStmt.executeInsert();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Oldest first by intInsert; entries from the same second share a value and have no fixed
     * order among themselves.
     */
    public ArrayList<PostLogData> getThreadPostLogListByUrl(String strUrl){
        ArrayList<PostLogData> arrList = new ArrayList<>();
        String          strSql;

        strSql = "SELECT strKey, strUrl, strComment, intPosition, intQuote, strBoardKey, intInsert " +
                " FROM tThreadPostLog WHERE strUrl = ? ORDER BY intInsert ASC ";

        Cursor c = this.mDb.rawQuery(strSql, new String[]{String.valueOf(strUrl)});

        if(c.getCount() > 0){
            while (c.moveToNext()){
                PostLogData data = new PostLogData();
                data.strKey = c.getString(0);
                data.strUrl = c.getString(1);
                data.strComment = c.getString(2);
                data.intPosition = c.getInt(3);
                data.intQuote = c.getInt(4);
                data.strBoardKey = c.getString(5);
                data.intInsert = c.getInt(6);
                arrList.add(data);
            }
        }
        c.close();

        return arrList;
    }

    /**
     * Writes only intPosition for the entry with this UUID key; a missing key changes nothing.
     */
    public void updateThreadPostLogPositionByKey(String strKey,int intPosition){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE	tThreadPostLog " +  "SET " +
                        "	intPosition = ? " +
                        "WHERE " +
                        "	strKey = ? "
        );
        sqlStmt.bindLong(1,intPosition);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Writes only intQuote for the entry with this key, replacing the stored count rather than
     * adding to it.
     */
    public void updateThreadPostLogQuoteCountByKey(String strKey,int intQuote){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE	tThreadPostLog " +  "SET " +
                        "	intQuote = ? " +
                        "WHERE " +
                        "	strKey = ? "
        );
        sqlStmt.bindLong(1,intQuote);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /** tThreadRefuse --------------------------------------------------------------------------------------*/

    private boolean createThreadRefuseTable(){
        // These words apply across all boards; the table has no strBoardKey column, unlike the
        // catalog word tables.
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadRefuse ( "
                + "strKey TEXT, "
                + "strWord TEXT, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);

        strSql = "CREATE INDEX tThreadRefuseBoardKeyIndex " +
                "ON tThreadRefuse ( strKey ) ";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Each refuse word, sorted by strWord ascending with binary collation.
     */
    public ArrayList<ThreadRefuseData> getThreadRefuseList(){
        ArrayList<ThreadRefuseData> arrList = new ArrayList<>();
        String          strSql;

        strSql = "SELECT strKey, strWord, intInsert " +
                " FROM tThreadRefuse ORDER BY strWord ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){
                ThreadRefuseData data = new ThreadRefuseData();
                data.strKey = c.getString(0);
                data.strWord = c.getString(1);
                data.intInsert = c.getInt(2);
                arrList.add(data);
            }
        }
        c.close();

        return arrList;
    }

    /**
     * New UUID and intInsert 0; no check for an existing row with the same word.
     */
    public void insertThreadRefuseData(String strWord){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tThreadRefuse VALUES (?,?,?);"
        );
        String strKey = UUID.randomUUID().toString();
        sqlStmt.bindString(1,strKey);
        sqlStmt.bindString(2,strWord);
        sqlStmt.bindLong(3, 0);
        sqlStmt.executeInsert();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Changes only the word text of the row with this key.
     */
    public void updateThreadRefuseData(String strKey,String strWord){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE	tThreadRefuse " +  "SET " +
                        "	strWord = ? " +
                        "WHERE " +
                        "	strKey = ? "
        );
        sqlStmt.bindString(1,strWord);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    public void deleteThreadRefuseData(String strKey){
        this.mDb.delete("tThreadRefuse","strKey = ?",new String[]{strKey});
    }

    /**
     * Removes every refuse word, using the same bound-value condition as the catalog clear
     * methods.
     */
    public void clearThreadRefuseData(){
        this.mDb.delete("tThreadRefuse","strKey != ?",new String[]{""});
    }

    /**
     * Checks on strWord alone, since the table has no board column, and inserts only when the word
     * is absent.
     */
    public void recoverThreadRefuseData(String strWord){
        boolean bolExist = false;
        Cursor cursor = this.mDb.query("tThreadRefuse",null,"strWord=?",new String[]{strWord},null,null,null,null);
        try{
            if(cursor.moveToNext())bolExist = true;
        }
        finally {
            cursor.close();
        }
        if(bolExist == false){
            this.insertThreadRefuseData(strWord);
        }
    }

    /** tThreadIgnore --------------------------------------------------------------------------------------*/

    private boolean createThreadIgnoreTable(){
        // Same layout and strKey index as tThreadRefuse; only the table and index names differ.
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadIgnore ( "
                + "strKey TEXT, "
                + "strWord TEXT, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);

        strSql = "CREATE INDEX tThreadIgnoreBoardKeyIndex " +
                "ON tThreadIgnore ( strKey ) ";

        this.mDb.execSQL(strSql);
        return true;
    }

    /**
     * Each ignore word, alphabetical by strWord.
     */
    public ArrayList<ThreadIgnoreData> getThreadIgnoreList(){
        ArrayList<ThreadIgnoreData> arrList = new ArrayList<>();
        String          strSql;

        strSql = "SELECT strKey, strWord, intInsert " +
                " FROM tThreadIgnore ORDER BY strWord ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){

            while (c.moveToNext()){
                ThreadIgnoreData data = new ThreadIgnoreData();
                data.strKey = c.getString(0);
                data.strWord = c.getString(1);
                data.intInsert = c.getInt(2);
                arrList.add(data);
            }
        }
        c.close();

        return arrList;
    }

    /**
     * Mirrors insertThreadRefuseData for the ignore table.
     */
    public void insertThreadIgnoreData(String strWord){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tThreadIgnore VALUES (?,?,?);"
        );
        String strKey = UUID.randomUUID().toString();
        sqlStmt.bindString(1,strKey);
        sqlStmt.bindString(2,strWord);
        sqlStmt.bindLong(3, 0);
        sqlStmt.executeInsert();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    public void updateThreadIgnoreData(String strKey,String strWord){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE	tThreadIgnore " +  "SET " +
                        "	strWord = ? " +
                        "WHERE " +
                        "	strKey = ? "
        );
        sqlStmt.bindString(1,strWord);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    public void deleteThreadIgnoreData(String strKey){
        this.mDb.delete("tThreadIgnore","strKey = ?",new String[]{strKey});
    }

    public void clearThreadIgnoreData(){
        // Removes every ignore word at once.
        this.mDb.delete("tThreadIgnore","strKey != ?",new String[]{""});
    }

    /**
     * Inserts only when no row holds the same word, so a repeated restore adds nothing.
     */
    public void recoverThreadIgnoreData(String strWord){
        boolean bolExist = false;
        Cursor cursor = this.mDb.query("tThreadIgnore",null,"strWord=?",new String[]{strWord},null,null,null,null);
        try{
            if(cursor.moveToNext())bolExist = true;
        }
        finally {
            cursor.close();
        }
        if(bolExist == false){
            this.insertThreadIgnoreData(strWord);
        }
    }

    /** tThreadToolBar --------------------------------------------------------------------------------------*/

    private boolean createThreadToolbarTable(){
        // Creates the empty table and fills it through checkThreadToolbarTable, returning that
        // call's result.
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadToolBar ( "
                + "strKey TEXT, "
                + "intOrder INTEGER NOT NULL DEFAULT 0, "
                + "intActive INTEGER NOT NULL DEFAULT 0, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);
        return this.checkThreadToolbarTable();
    }

    /**
     * Same sync as checkCatalogToolbarTable against D.MENU.THREAD.LIST.KEY: unlisted keys are
     * deleted, stored keys kept as they are, missing keys inserted.
     */
    private boolean checkThreadToolbarTable(){

        ArrayList<String>   arrMasterKey = D.MENU.THREAD.LIST.KEY;
        ArrayList<String>   arrDeleteKey = new ArrayList<>();
        ArrayList<String>   arrExistKey = new ArrayList<>();

        String        strSql;

        strSql = "SELECT strKey FROM tThreadToolBar";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                String strCheckKey = c.getString(0);
                if(arrMasterKey.indexOf(strCheckKey) == -1){
                    // 不要なキーのためリストに追加
                    arrDeleteKey.add(strCheckKey);
                }else{
                    // マスターにキーが存在している場合抽出
                    arrExistKey.add(strCheckKey);
                }
            }
        }
        c.close();

        // Stale keys are deleted before the insert transaction opens, so these deletes are not
        // part of it.
        if(arrDeleteKey.size() > 0) {
            // 不要キーが存在したら削除
            for (String strDeleteKey : arrDeleteKey) {
                this.mDb.delete("tThreadToolBar", "strKey = ?", new String[]{strDeleteKey});
            }
        }

        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tThreadToolBar VALUES (?,?,?,?);"
        );

        // lngOrder counts only inserted keys, so a fresh table gets orders 0, 1, 2 and so on in
        // list order.
        long lngOrder = 0;
        for(String strNewKey: arrMasterKey){

            if(arrExistKey.indexOf(strNewKey) == -1){

                // New keys start active except privacy, bypass, scroll, check and close, which are
                // stored with intActive 0; stored keys keep the user's flag.
                int intActive = 1;
                if(strNewKey.equals("privacy")){
                    intActive = 0;
                }
                if(strNewKey.equals("bypass")){
                    intActive = 0;
                }
                if(strNewKey.equals("scroll")){
                    intActive = 0;
                }
                if(strNewKey.equals("check")){
                    intActive = 0;
                }
                if(strNewKey.equals("close")){
                    intActive = 0;
                }
                sqlStmt.bindString(1, strNewKey);
                sqlStmt.bindLong(2, lngOrder);
                sqlStmt.bindLong(3, intActive);
                sqlStmt.bindLong(4, 0);
                sqlStmt.executeInsert();

                lngOrder++;
            }

        }

        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();

        return true;
    }

    /**
     * Active keys only, in intOrder order; an empty result means no key is active.
     */
    public ArrayList<String> getThreadToolbarKeyList(){
        ArrayList<String> arrToolbarKeyList = new ArrayList<>();

        String          strSql;

        strSql = "SELECT strKey, intActive, intOrder" +
                " FROM tThreadToolBar WHERE intActive = 1 ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                arrToolbarKeyList.add(c.getString(0));
            }
        }
        c.close();

        return arrToolbarKeyList;
    }

    /**
     * All keys with their order and flag, init() running after the fields are set.
     */
    public ArrayList<ThreadToolbarData> getThreadToolbarList(){
        ArrayList<ThreadToolbarData> arrToolbarList = new ArrayList<>();

        String          strSql;

        strSql = "SELECT strKey, intOrder, intActive" +
                " FROM tThreadToolBar ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                ThreadToolbarData toolbarData = new ThreadToolbarData();
                toolbarData.strKey = c.getString(0);
                toolbarData.intOrder = c.getInt(1);
                toolbarData.intActive = c.getInt(2);
                toolbarData.init();
                arrToolbarList.add(toolbarData);
            }
        }
        c.close();

        return arrToolbarList;
    }

    /**
     * Stores 1 or 0 for the key, the value getThreadToolbarKeyList filters on.
     */
    public void updateThreadToolbarActive(String strKey,boolean bolActive){
        int intActive;
        if(bolActive) intActive = 1;
        else intActive = 0;
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadToolBar " +  "SET " +
                        "   intActive = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindLong(1,intActive);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Rewrites intOrder from list positions in one transaction; keys left out of the list keep
     * their old order.
     */
    public void updateThreadToolbarListOrder(ArrayList<String> arrKeyList){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadToolBar " +  "SET " +
                        "   intOrder = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        long lngOrder = 0;
        for(String strKey: arrKeyList){
            sqlStmt.bindLong(1,lngOrder);
            sqlStmt.bindString(2,strKey);
            sqlStmt.executeInsert();
            lngOrder++;
        }
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Restores the flag and order of a key already present; a key with no row is not inserted.
     */
    public void recoverThreadToolbar(String strKey,int intActive,int intOrder){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tThreadToolBar SET "
                +  "intActive = ?, "
                +  "    intOrder = ? "
                + "WHERE "
                +  "strKey = ? "
        );
        sqlStmt.bindLong(1,intActive);
        sqlStmt.bindLong(2,intOrder);
        sqlStmt.bindString(3,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /** tViewerToolBar --------------------------------------------------------------------------------------*/

    private boolean createViewerToolbarTable(){
        // Creates the empty table and fills it through checkViewerToolbarTable.
        String strSql = "CREATE TABLE IF NOT EXISTS tViewerToolBar ( "
                + "strKey TEXT, "
                + "intOrder INTEGER NOT NULL DEFAULT 0, "
                + "intActive INTEGER NOT NULL DEFAULT 0, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);
        return this.checkViewerToolbarTable();
    }

    /**
     * Same sync against D.MENU.VIEWER.LIST.KEY: unlisted keys deleted, stored keys kept, missing
     * keys inserted with orders counted from 0.
     */
    private boolean checkViewerToolbarTable(){

        ArrayList<String>   arrMasterKey = D.MENU.VIEWER.LIST.KEY;
        ArrayList<String>   arrDeleteKey = new ArrayList<>();
        ArrayList<String>   arrExistKey = new ArrayList<>();

        String        strSql;

        strSql = "SELECT strKey FROM tViewerToolBar";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                String strCheckKey = c.getString(0);
                if(arrMasterKey.indexOf(strCheckKey) == -1){
                    // 不要なキーのためリストに追加
                    arrDeleteKey.add(strCheckKey);
                }else{
                    // マスターにキーが存在している場合抽出
                    arrExistKey.add(strCheckKey);
                }
            }
        }
        c.close();

        if(arrDeleteKey.size() > 0) {
            // 不要キーが存在したら削除
            for (String strDeleteKey : arrDeleteKey) {
                this.mDb.delete("tViewerToolBar", "strKey = ?", new String[]{strDeleteKey});
            }
        }

        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "INSERT INTO tViewerToolBar VALUES (?,?,?,?);"
        );

        long lngOrder = 0;
        for(String strNewKey: arrMasterKey){

            if(arrExistKey.indexOf(strNewKey) == -1){

                // New keys start active except share and screen, which are stored with intActive
                // 0.
                int intActive = 1;
                if(strNewKey.equals("share")){
                    intActive = 0;
                }
                if(strNewKey.equals("screen")){
                    intActive = 0;
                }
                sqlStmt.bindString(1, strNewKey);
                sqlStmt.bindLong(2, lngOrder);
                sqlStmt.bindLong(3, intActive);
                sqlStmt.bindLong(4, 0);
                sqlStmt.executeInsert();

                lngOrder++;
            }

        }

        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();

        return true;
    }

    /**
     * Active viewer keys only, in intOrder order.
     */
    public ArrayList<String> getViewerToolbarKeyList(){
        ArrayList<String> arrToolbarKeyList = new ArrayList<>();

        String          strSql;

        strSql = "SELECT strKey, intActive, intOrder" +
                " FROM tViewerToolBar WHERE intActive = 1 ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                arrToolbarKeyList.add(c.getString(0));
            }
        }
        c.close();

        return arrToolbarKeyList;
    }

    /**
     * Every viewer key with order and flag, ordered by intOrder.
     */
    public ArrayList<ViewerToolbarData> getViewerToolbarList(){
        ArrayList<ViewerToolbarData> arrToolbarList = new ArrayList<>();

        String          strSql;

        strSql = "SELECT strKey, intOrder, intActive" +
                " FROM tViewerToolBar ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                ViewerToolbarData toolbarData = new ViewerToolbarData();
                toolbarData.strKey = c.getString(0);
                toolbarData.intOrder = c.getInt(1);
                toolbarData.intActive = c.getInt(2);
                toolbarData.init();
                arrToolbarList.add(toolbarData);
            }
        }
        c.close();

        return arrToolbarList;
    }

    /**
     * Stores 1 or 0 for the viewer key.
     */
    public void updateViewerToolbarActive(String strKey,boolean bolActive){
        int intActive;
        if(bolActive) intActive = 1;
        else intActive = 0;
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tViewerToolBar " +  "SET " +
                        "   intActive = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindLong(1,intActive);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Rewrites viewer intOrder from list positions; example [y, x] sets y to 0 and x to 1.
     */
    public void updateViewerToolbarListOrder(ArrayList<String> arrKeyList){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tViewerToolBar " +  "SET " +
                        "   intOrder = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        long lngOrder = 0;
        for(String strKey: arrKeyList){
            sqlStmt.bindLong(1,lngOrder);
            sqlStmt.bindString(2,strKey);
            sqlStmt.executeInsert();
            lngOrder++;
        }
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Restores the flag and order of a stored viewer key; missing keys are not inserted.
     */
    public void recoverViewerToolbar(String strKey,int intActive,int intOrder){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tViewerToolBar SET "
                +  "intActive = ?, "
                +  "    intOrder = ? "
                + "WHERE "
                +  "strKey = ? "
        );
        sqlStmt.bindLong(1,intActive);
        sqlStmt.bindLong(2,intOrder);
        sqlStmt.bindString(3,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /** tPostToolBar --------------------------------------------------------------------------------------*/

    private boolean createPostToolbarTable(){
        // Creates the empty table and fills it through checkPostToolbarTable.
        String strSql = "CREATE TABLE IF NOT EXISTS tPostToolBar ( "
                + "strKey TEXT, "
                + "intOrder INTEGER NOT NULL DEFAULT 0, "
                + "intActive INTEGER NOT NULL DEFAULT 0, "
                + "intInsert INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ( strKey ) "
                + ")";

        this.mDb.execSQL(strSql);
        return this.checkPostToolbarTable();
    }

    /**
     * Same sync against D.MENU.POST.LIST.KEY: unlisted keys deleted, stored keys kept, missing
     * keys inserted with orders counted from 0.
     */
    private boolean checkPostToolbarTable(){

        ArrayList<String>   arrMasterKey = D.MENU.POST.LIST.KEY;
        ArrayList<String>   arrDeleteKey = new ArrayList<>();
        ArrayList<String>   arrExistKey = new ArrayList<>();

        String        strSql;

        strSql = "SELECT strKey FROM tPostToolBar";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                String strCheckKey = c.getString(0);
                if(arrMasterKey.indexOf(strCheckKey) == -1){
                    // 不要なキーのためリストに追加
                    arrDeleteKey.add(strCheckKey);
                }else{
                    // マスターにキーが存在している場合抽出
                    arrExistKey.add(strCheckKey);
                }
            }
        }
        c.close();

        if(arrDeleteKey.size() > 0) {
            // 不要キーが存在したら削除
            for (String strDeleteKey : arrDeleteKey) {
                this.mDb.delete("tPostToolBar", "strKey = ?", new String[]{strDeleteKey});
            }
        }

        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(

                "INSERT INTO tPostToolBar VALUES (?,?,?,?);"
        );

        long lngOrder = 0;
        for(String strNewKey: arrMasterKey){

            if(arrExistKey.indexOf(strNewKey) == -1){

                // New keys start active except sio, voice_input, network_info, model_info and
                // reset, which are stored with intActive 0.
                int intActive = 1;
                if(strNewKey.equals("sio")){
                    intActive = 0;
                }
                if(strNewKey.equals("voice_input")){
                    intActive = 0;
                }
                if(strNewKey.equals("network_info")){
                    intActive = 0;
                }
                if(strNewKey.equals("model_info")){
                    intActive = 0;
                }
                if(strNewKey.equals("reset")){
                    intActive = 0;
                }
                sqlStmt.bindString(1, strNewKey);
                sqlStmt.bindLong(2, lngOrder);
                sqlStmt.bindLong(3, intActive);
                sqlStmt.bindLong(4, 0);
                sqlStmt.executeInsert();

                lngOrder++;
            }

        }

        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();

        return true;
    }

    /**
     * Active post keys only, in intOrder order.
     */
    public ArrayList<String> getPostToolbarKeyList(){
        ArrayList<String> arrToolbarKeyList = new ArrayList<>();

        String          strSql;

        strSql = "SELECT strKey, intActive, intOrder" +
                " FROM tPostToolBar WHERE intActive = 1 ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                arrToolbarKeyList.add(c.getString(0));
            }
        }
        c.close();

        return arrToolbarKeyList;
    }

    /**
     * Every post key with order and flag, ordered by intOrder.
     */
    public ArrayList<PostToolbarData> getPostToolbarList(){
        ArrayList<PostToolbarData> arrToolbarList = new ArrayList<>();

        String          strSql;

        strSql = "SELECT strKey, intOrder, intActive" +
                " FROM tPostToolBar ORDER BY intOrder ASC ";

        Cursor c = this.mDb.rawQuery(strSql, null);

        if(c.getCount() > 0){
            while (c.moveToNext()){
                PostToolbarData toolbarData = new PostToolbarData();
                toolbarData.strKey = c.getString(0);
                toolbarData.intOrder = c.getInt(1);
                toolbarData.intActive = c.getInt(2);
                toolbarData.init();
                arrToolbarList.add(toolbarData);
            }
        }
        c.close();

        return arrToolbarList;
    }

    /**
     * Stores 1 or 0 for the post key.
     */
    public void updatePostToolbarActive(String strKey,boolean bolActive){
        int intActive;
        if(bolActive) intActive = 1;
        else intActive = 0;
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tPostToolBar " +  "SET " +
                        "   intActive = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        sqlStmt.bindLong(1,intActive);
        sqlStmt.bindString(2,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Rewrites post intOrder from list positions in one transaction.
     */
    public void updatePostToolbarListOrder(ArrayList<String> arrKeyList){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tPostToolBar " +  "SET " +
                        "   intOrder = ? " +
                        "WHERE " +
                        " strKey = ? "
        );
        long lngOrder = 0;
        for(String strKey: arrKeyList){
            sqlStmt.bindLong(1,lngOrder);
            sqlStmt.bindString(2,strKey);
            sqlStmt.executeInsert();
            lngOrder++;
        }
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

    /**
     * Restores the flag and order of a stored post key; a key with no row is not inserted.
     */
    public void recoverPostToolbar(String strKey,int intActive,int intOrder){
        this.mDb.beginTransaction();
        SQLiteStatement sqlStmt = this.mDb.compileStatement(
                "UPDATE tPostToolBar SET "
                +  "intActive = ?, "
                +  "    intOrder = ? "
                + "WHERE "
                +  "strKey = ? "
        );
        sqlStmt.bindLong(1,intActive);
        sqlStmt.bindLong(2,intOrder);
        sqlStmt.bindString(3,strKey);
        sqlStmt.executeUpdateDelete();
        this.mDb.setTransactionSuccessful();
        this.mDb.endTransaction();
    }

}
