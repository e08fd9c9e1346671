/*
 * SQLiteOpenHelper whose onCreate builds no tables and whose onUpgrade rebuilds the schema. On
 * upgrade it shows a toast and drops tThreadTab. It then copies tThreadHistory rows into local
 * ThreadTabRecord objects, using a query chosen by the old version, recreates tThreadHistory with
 * sixteen columns keyed by strUrl, and reinserts the rows in one transaction. It runs the same
 * save, drop, recreate and reinsert cycle for tBoard, adding intLimit. Each table must be read
 * before its DROP, since the in-memory copies are the only data carried across.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import java.util.ArrayList;

import utility.U;

public class DatabaseHelper extends SQLiteOpenHelper
{
    
    private boolean bolDebug = false;
    private String strClassName = DatabaseHelper.class.getSimpleName();

    /**
     * Kept from the constructor only so onUpgrade can show its toast.
     */
    private Context context;
    
    /**
     * コンストラクタ
     * 
     * @param context
     * @param name
     * @param factory
     * @param version
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version);

        U.log(strClassName, "constructor", bolDebug);

        this.context = context;
    }

    /**
     * DBの作成
     * 
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Only logs; this method creates no table, so the CREATE statements in onUpgrade run only
        // when an upgrade happens.
        U.log(strClassName, "onCreate", bolDebug);
    }

    /**
     * DBのアップデート
     * 
     * @param db
     * @param intOldVersion
     * @param intNewVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int intOldVersion, int intNewVersion) {

        U.log(strClassName, "onUpgrade", bolDebug);

        // The toast appears before the copy work and uses the context stored by the constructor.
        U.toastAtCenter("データベースを更新しています", context, Color.rgb(128, 203, 196));

        ////////////////// tThreadTab ////////////////////////////

        //テーブル削除
        db.execSQL("DROP TABLE IF EXISTS tThreadTab");

        // データを退避

        // 退避用データ
        class ThreadTabRecord
        {
            /**
             * Holder for one tThreadHistory row in the sixteen-column layout of the recreated
             * table, with fields in the same order as its columns.
             */
            public int intNo;
            public String strUrl;
            public String strTitle;
            public String strThumb;
            public int intRes;
            public int intResCheck;
            public String strDelete;
            public int intOld;
            public int intActive;
            public int intUpdate;
            public int intLastPos;
            public int intLastPosPx;
            public int intFavorite;
            public String strBoardKey;
            public String strBoardName;
            public int intInsert;
        }
        ;

        // Rows saved from the old tThreadHistory; the list stays empty when intOldVersion is above
        // 17, so the table is then recreated with no rows.
        ArrayList<ThreadTabRecord> arrThreadTabRecordList = new ArrayList<ThreadTabRecord>();

        // Versions up to 16 lack intResCheck, intOld and intInsert, so intResCheck copies intRes
        // (index 4) and intInsert copies intUpdate (index 7). For example, a row with intRes 120
        // and intUpdate 500 becomes intResCheck 120, intInsert 500, intOld 0.
        if (intOldVersion <= 16) {

            String strQuery = "SELECT intNo, strUrl, strTitle, strThumb, intRes, strDelete, intActive, intUpdate, intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName " + " FROM tThreadHistory";

            Cursor cursor = db.rawQuery(strQuery, null);

            while (cursor.moveToNext()) {

                ThreadTabRecord data = new ThreadTabRecord();
                data.intNo = cursor.getInt(0);
                data.strUrl = cursor.getString(1);
                data.strTitle = cursor.getString(2);
                data.strThumb = cursor.getString(3);
                data.intRes = cursor.getInt(4);
                data.intResCheck = cursor.getInt(4);
                data.strDelete = cursor.getString(5);
                data.intOld = 0;
                data.intActive = cursor.getInt(6);
                data.intUpdate = cursor.getInt(7);
                data.intLastPos = cursor.getInt(8);
                data.intLastPosPx = cursor.getInt(9);
                data.intFavorite = cursor.getInt(10);
                data.strBoardKey = cursor.getString(11);
                data.strBoardName = cursor.getString(12);
                data.intInsert = cursor.getInt(7);

                arrThreadTabRecordList.add(data);
            }

            cursor.close();
        }
        else if (intOldVersion == 17) {
            // Version 17 already has every column except intOld, so the indexes run straight
            // through 0 to 14, with rows ordered by intUpdate descending; intOld is again set to
            // 0.
            String strQuery = "SELECT intNo, strUrl, strTitle, strThumb, intRes, intResCheck, strDelete, intActive, intUpdate, intLastPos, intLastPosPx, intFavorite, strBoardKey, strBoardName, intInsert " + " FROM tThreadHistory ORDER BY intUpdate DESC ";

            Cursor cursor = db.rawQuery(strQuery, null);

            while (cursor.moveToNext()) {

                ThreadTabRecord data = new ThreadTabRecord();
                data.intNo = cursor.getInt(0);
                data.strUrl = cursor.getString(1);
                data.strTitle = cursor.getString(2);
                data.strThumb = cursor.getString(3);
                data.intRes = cursor.getInt(4);
                data.intResCheck = cursor.getInt(5);
                data.strDelete = cursor.getString(6);
                data.intOld = 0;
                data.intActive = cursor.getInt(7);
                data.intUpdate = cursor.getInt(8);
                data.intLastPos = cursor.getInt(9);
                data.intLastPosPx = cursor.getInt(10);
                data.intFavorite = cursor.getInt(11);
                data.strBoardKey = cursor.getString(12);
                data.strBoardName = cursor.getString(13);
                data.intInsert = cursor.getInt(14);

                arrThreadTabRecordList.add(data);
            }

            cursor.close();
        }

        ////////////////// tThreadHistory ////////////////////////////

        //テーブル削除
        db.execSQL("DROP TABLE IF EXISTS tThreadHistory");
        
        //テーブル作成
        String strSql = "CREATE TABLE IF NOT EXISTS tThreadHistory ( intNo INTEGER NOT NULL DEFAULT 0, strUrl TEXT, strTitle TEXT, strThumb TEXT, intRes INTEGER NOT NULL DEFAULT 0, intResCheck INTEGER NOT NULL DEFAULT 0, strDelete TEXT, intOld INTEGER NOT NULL DEFAULT 0, intActive INTEGER NOT NULL DEFAULT 0, intUpdate INTEGER NOT NULL DEFAULT 0, intLastPos INTEGER NOT NULL DEFAULT 0, intLastPosPx INTEGER NOT NULL DEFAULT 0, intFavorite INTEGER NOT NULL DEFAULT 0, strBoardKey TEXT, strBoardName TEXT, intInsert INTEGER NOT NULL DEFAULT 0, PRIMARY KEY ( strUrl ) )";
        // Rebuilt with strUrl as the primary key and a NOT NULL default of 0 on every integer
        // column.
        db.execSQL(strSql);

        // データを再登録

        db.beginTransaction();
        try {

            for (ThreadTabRecord data : arrThreadTabRecordList) {

                // A statement is compiled for each row; the sixteen placeholders follow the CREATE
                // column order, which bind indexes 1 to 16 match.
                SQLiteStatement sqlStmt = db.compileStatement("INSERT INTO tThreadHistory VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

                sqlStmt.bindLong(1, data.intNo);
                // bindString throws IllegalArgumentException for null, so a null text value read
                // from the old table stops the loop and the inserts are rolled back.
                sqlStmt.bindString(2, data.strUrl);
                sqlStmt.bindString(3, data.strTitle);
                sqlStmt.bindString(4, data.strThumb);
                sqlStmt.bindLong(5, data.intRes);
                sqlStmt.bindLong(6, data.intResCheck);
                sqlStmt.bindString(7, data.strDelete);
                sqlStmt.bindLong(8, data.intOld);
                sqlStmt.bindLong(9, data.intActive);
                sqlStmt.bindLong(10, data.intUpdate);
                sqlStmt.bindLong(11, data.intLastPos);
                sqlStmt.bindLong(12, data.intLastPosPx);
                sqlStmt.bindLong(13, data.intFavorite);
                sqlStmt.bindString(14, data.strBoardKey);
                sqlStmt.bindString(15, data.strBoardName);
                sqlStmt.bindLong(16, data.intInsert);

                sqlStmt.executeInsert();

            }

            // Marks the inserts for commit; if any insert throws first, endTransaction rolls them
            // all back, while the new empty table stays because it was created outside the
            // transaction.
            db.setTransactionSuccessful();

        }
        finally {
            db.endTransaction();
        }

        ////////////////// tBoard ////////////////////////////

        // 退避用データ
        class BoardRecord
        {
            public String strKey;
            public String strName;
            public String strUrl;
            public int intLimit;
            public int intFavorite;
            public int intOrder;
        } ;

        // Saved tBoard rows, filled only when intOldVersion is 17 or lower, so for later versions
        // tBoard is recreated empty.
        ArrayList<BoardRecord> arrBoardRecordList = new ArrayList<BoardRecord>();

        // The old tBoard has no intLimit column, so it is read with five columns and intLimit
        // starts at 0.
        if (intOldVersion <= 17) {

            String strQuery = "SELECT strKey, strName, strUrl, intFavorite, intOrder " + " FROM tBoard";

            Cursor cursor = db.rawQuery(strQuery, null);

            while (cursor.moveToNext()) {

                BoardRecord data = new BoardRecord();
                data.strKey = cursor.getString(0);
                data.strName = cursor.getString(1);
                data.strUrl = cursor.getString(2);
                data.intFavorite = cursor.getInt(3);
                data.intOrder = cursor.getInt(4);
                data.intLimit = 0;

                arrBoardRecordList.add(data);
            }

            cursor.close();
        }

        // DROP
        db.execSQL("DROP TABLE IF EXISTS tBoard");

        //テーブル作成
        strSql = "CREATE TABLE IF NOT EXISTS tBoard ( strKey TEXT, strName TEXT, strUrl TEXT, intLimit INTEGER NOT NULL DEFAULT 0, intFavorite INTEGER NOT NULL DEFAULT 0, intOrder INTEGER NOT NULL DEFAULT 0, PRIMARY KEY ( strKey ) )";
        // The new tBoard puts intLimit fourth, between strUrl and intFavorite, and is keyed by
        // strKey.
        db.execSQL(strSql);

        // データを再登録

        db.beginTransaction();
        try {

            for (BoardRecord data : arrBoardRecordList) {

                // Binds follow the new column order, not the SELECT order, so intLimit goes to
                // index 4 and intFavorite and intOrder shift to 5 and 6.
                SQLiteStatement sqlStmt = db.compileStatement("INSERT INTO tBoard VALUES (?,?,?,?,?,?);");

                sqlStmt.bindString(1, data.strKey);
                sqlStmt.bindString(2, data.strName);
                sqlStmt.bindString(3, data.strUrl);
                sqlStmt.bindLong(4, data.intLimit);
                sqlStmt.bindLong(5, data.intFavorite);
                sqlStmt.bindLong(6, data.intOrder);

                sqlStmt.executeInsert();

            }

            // Same commit-or-roll-back pattern as the tThreadHistory copy above.
            db.setTransactionSuccessful();

        }
        finally {
            db.endTransaction();
        }

    }

}
