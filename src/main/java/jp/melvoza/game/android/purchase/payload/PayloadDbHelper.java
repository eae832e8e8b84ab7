/*
 * Holds the single process-wide SQLiteOpenHelper for the payload database file, handed out by
 * getInstance and used by PayloadDao. Creating the database runs the DAO's CREATE_TABLE statement,
 * and upgrades run it again, so an existing table and its rows are kept.
 */
package jp.melvoza.game.android.purchase.payload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PayloadDbHelper extends SQLiteOpenHelper
{

    public static final String TAG = PayloadDbHelper.class.getSimpleName();

    private static final String DB_NAME = "AHGPurchaseCoin.db";

    private static final int DB_VERSION = 1;

    private static PayloadDbHelper instance = null;

    private PayloadDbHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper. The application context
     * keeps the singleton from holding an Activity, and later calls ignore the context they pass.
     */
    static synchronized PayloadDbHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PayloadDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(PayloadDao.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // テーブルが存在しない場合のみ作成する
        onCreate(db);
    }
}
