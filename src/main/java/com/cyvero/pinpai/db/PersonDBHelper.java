/*
 * Opens the app's local SQLite file and defines the three tables it holds: a profile, login data
 * and shop details. Android calls onCreate when the file is first made, running the three create
 * statements, and onUpgrade when the stored version is lower than DATABASE_VERSION. Upgrade clears
 * two tables, drops all three and calls onCreate, so every upgrade starts from empty tables.
 * Errors while creating tables or clearing rows are logged, not thrown.
 */
package com.cyvero.pinpai.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PersonDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "person.db"; // 数据库名称

    /**
     * Raising this number makes the next open run onUpgrade, which wipes all cached profile, login
     * and shop rows.
     */
    private static final int DATABASE_VERSION = 8; // 数据库版本

    public static final String PERSON_NAME = "person"; // 个人信息表

    public static final String LOGIN_NAME = "login"; // 登录信息表

    public static final String STORE_NAME = "store"; // 店铺信息表

    // 创建个人信息数据表
    public static final String CREATE_PERSONTABLE = "create table if not exists person (" +
            "id integer primary key, " + // ID
            "name varchar(20), " +  // 姓名
            "typeNote varchar(20), " +  // 店铺类型
            "auth varchar(20), " +
            "mobile varchar(20), " +// 手机号
            "avatar varchar(250)" +  // 头像

            ")";

    // 创建登录信息数据表
    public static final String CREATE_LOGINTABLE = "create table if not exists login (" +
            "id integer primary key, " +// ID
            "plum_session_api varchar(250), " +
            "uid varchar(20), " +  // ID
            "mobile varchar(20), " +  // 手机号
            "auth_status integer, " +
            "dbu_id integer" +
            ")";


    // 创建店铺信息数据表
    public static final String CREATE_STORETABLE = "create table if not exists store (" +
            "id integer primary key, " +// ID
            "sid integer, " +  // 店铺ID
            "type integer, " +  // 店铺类型
            "shopName varchar(30), " + //店铺名称
            "desc varchar(300), " + // 店铺描述
            "address varchar(100), " + // 店铺地址
            "shopImg varchar(100), " + //店铺封面
            "log varchar(50), " + // 店铺经度
            "lat varchar(50), " + // 店铺纬度
            "name varchar(50), " + // 真实姓名
            "phone varchar(50), " + // 手机号
            "enterTime varchar(50)" + // 入驻时间
            ")";


    public PersonDBHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Fixes the file name and version, so every instance built this way opens the same database.
     */
    public PersonDBHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*** 当数据库创建时执行 */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The create statements use if not exists, so running them again on existing tables does
        // nothing; an exception stops the remaining statements and is only logged.
        try {
            db.execSQL(CREATE_PERSONTABLE);
            db.execSQL(CREATE_LOGINTABLE);
            db.execSQL(CREATE_STORETABLE);
        } catch (Exception e) {
            Log.e("TAG", "创建数据表错误，错误信息为：" + e.getMessage());
        }
    }

    /*** 当升级时执行 */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are deleted first and then the tables are dropped; the store table has no delete
        // step and is emptied only by its drop.
        deleteAllTable(db);// 清空个人信息表和登录信息表的数据
        db.execSQL("DROP TABLE IF EXISTS " + PERSON_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LOGIN_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + STORE_NAME);
        // 重新创建表
        onCreate(db);
    }


    // 清空个人信息表和登录信息表的数据
    private void deleteAllTable(SQLiteDatabase db) {
        // A failure here, such as a missing table, is caught and logged so onUpgrade still reaches
        // the drop statements.
        try {
            db.delete(PERSON_NAME, null, null);
            db.delete(LOGIN_NAME, null, null);
        } catch (Exception e) {
            Log.e("TAG", "删除数据表错误，异常信息为：" + e.getMessage());
        }
    }
}
