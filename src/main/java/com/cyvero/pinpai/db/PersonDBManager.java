/*
 * Keeps the user's profile, login data and shop details in local SQLite tables, treating each
 * table as a single record. The constructor opens a writable database through PersonDBHelper,
 * which creates or rebuilds the tables, and every method shares that handle. Each add method first
 * calls its find method: a null result means the table is empty and a row is inserted, otherwise
 * the matching update method overwrites the row whose id is 1. Find methods read the first row
 * into a bean, or return null when the table has no rows.
 */
package com.cyvero.pinpai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyvero.pinpai.bean.LoginData;
import com.cyvero.pinpai.bean.PersonBean;
import com.cyvero.pinpai.bean.StoreBean;

public class PersonDBManager {
    private PersonDBHelper helper;
    /**
     * Opened once in the constructor and shared by every query and update below.
     */
    private SQLiteDatabase db;

    public PersonDBManager(Context context) {
        helper = new PersonDBHelper(context);
        // Opening the writable database is what triggers the helper's onCreate or onUpgrade, so
        // the tables exist before any other method runs.
        db = helper.getWritableDatabase();
    }


    /*** 增加个人信息，已存在时修改 */
    public void addPerson(PersonBean bean) {
        // A null from findPerson means the table is empty, so the row is inserted; otherwise
        // updatePerson overwrites the row with id 1.
        PersonBean person = this.findPerson();
        if (person != null) {
            this.updatePerson(bean);
        } else {
            // The null id lets SQLite assign the integer primary key, which is 1 in an empty
            // table, matching the id=1 filter in updatePerson. The five values must follow the
            // column order name, typeNote, auth, mobile, avatar.
            db.execSQL("insert into " + PersonDBHelper.PERSON_NAME + " values(null,?,?,?,?,?)",
                    new Object[]{
                            bean.getName(),
                            bean.getTypeNote(),
                            bean.getAuth(),
                            bean.getMobile(),
                            bean.getAvatar(),});

        }
    }

    /*** 查询个人信息 */
    public PersonBean findPerson() {
        // Selects every row but reads only the first; with no ordering, which row comes first is
        // up to SQLite if more than one exists.
        Cursor c = db.rawQuery("select * from " + PersonDBHelper.PERSON_NAME, null);

        PersonBean bean = new PersonBean();

        c.moveToFirst();
        // getCount, not the result of moveToFirst, decides emptiness; an empty table yields null,
        // which addPerson relies on to choose insert over update.
        if (c.getCount() > 0) {
            bean.setName(c.getString(c.getColumnIndex("name")));
            bean.setTypeNote(
                    c.getString(c.getColumnIndex("typeNote")));
            bean.setAvatar(c.getString(c.getColumnIndex("avatar")));
            bean.setAuth(c.getString(c.getColumnIndex("auth")));
            bean.setMobile(c.getString(c.getColumnIndex("mobile")));
        } else {
            bean = null;
        }
        // Closed on both paths before returning, so no cursor outlives the call.
        c.close();
        return bean;
    }

    /*** 修改个人信息表 */
    public void updatePerson(PersonBean bean) {
        ContentValues values = new ContentValues();

        values.put("name", bean.getName());
        values.put("typeNote", bean.getTypeNote());
        values.put("auth", bean.getAuth());
        values.put("mobile", bean.getMobile());
        values.put("avatar", bean.getAvatar());
        // Changes only the row whose id is 1; if no such row exists the update affects nothing and
        // raises no error.
        db.update(PersonDBHelper.PERSON_NAME, values,
                "id=1", null);
    }


    /*** 增加登录信息 */
    public void addLoginData(LoginData bean) {
        LoginData loginData = this.findLogin();
        if (loginData != null) {
            this.updateLogin(bean);
        } else {
            // Same insert pattern as addPerson: the null id becomes 1 in an empty table, and the
            // values follow plum_session_api, uid, mobile, auth_status, dbu_id.
            db.execSQL("insert into " + PersonDBHelper.LOGIN_NAME + " values(null,?,?,?,?,?)",
                    new Object[]{
                            bean.getPlum_session_api(),
                            bean.getUid(),
                            bean.getMobile(),
                            bean.getAuth_status(),
                            bean.getDbu_id()});
        }
    }

    /*** 修改登录 */
    public void updateLogin(LoginData bean) {
        ContentValues values = new ContentValues();
        values.put("plum_session_api", bean.getPlum_session_api());
        values.put("uid", bean.getUid());
        values.put("mobile", bean.getMobile());
        values.put("auth_status", bean.getAuth_status());
        values.put("dbu_id", bean.getDbu_id());
        // As in updatePerson, only the row with id 1 is rewritten.
        db.update(PersonDBHelper.LOGIN_NAME, values,
                "id=1", null);
    }


    /**
     * @return 返回数据库中的登录数据，没有时返回null
     */
    public LoginData findLogin() {
        // Reads the first row the same way as findPerson, with auth_status and dbu_id taken as
        // ints and the rest as strings.
        Cursor c = db.rawQuery("select * from " + PersonDBHelper.LOGIN_NAME, null);
        LoginData loginData = new LoginData();
        c.moveToFirst();
        if (c.getCount() > 0) {
            loginData.setUid(c.getString(c.getColumnIndex("uid")));
            loginData.setPlum_session_api(c.getString(c.getColumnIndex("plum_session_api")));
            loginData.setMobile(c.getString(c.getColumnIndex("mobile")));
            loginData.setAuth_status(c.getInt(c.getColumnIndex("auth_status")));
            loginData.setDbu_id(c.getInt(c.getColumnIndex("dbu_id")));
        } else {
            loginData = null;
        }
        c.close();
        return loginData;

    }

    /*** 增加店铺信息 */
    public void addStore(StoreBean bean) {
        StoreBean storeBean = this.findStore();
        if (storeBean != null) {
            this.updateStore(bean);
        } else {
            // Eleven placeholders after the null id, in table column order from sid through
            // enterTime; adding a store column means changing this list, updateStore and findStore
            // together.
            db.execSQL("insert into " + PersonDBHelper.STORE_NAME + " values(null,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            bean.getSid(),
                            bean.getType(),
                            bean.getShopName(),
                            bean.getDesc(), bean.getAddress(),
                            bean.getShopImg(), bean.getLog(),
                            bean.getLat(), bean.getName(),
                            bean.getPhone(), bean.getEnterTime()
                    });
        }
    }

    /*** 修改店铺信息 */
    public void updateStore(StoreBean bean) {
        ContentValues values = new ContentValues();
        values.put("sid", bean.getSid());
        values.put("type", bean.getType());
        values.put("shopName", bean.getShopName());
        values.put("desc", bean.getDesc());
        values.put("address", bean.getAddress());
        values.put("shopImg", bean.getShopImg());
        values.put("log", bean.getLog());
        values.put("lat", bean.getLat());
        values.put("name", bean.getName());
        values.put("phone", bean.getPhone());
        values.put("enterTime", bean.getEnterTime());
        // Only the id 1 row is rewritten, which is the row addStore inserts into an empty table.
        db.update(PersonDBHelper.STORE_NAME, values,
                "id=1", null);
    }

    /*** 查询店铺信息 */
    public StoreBean findStore() {
        // Same first-row read as findPerson; sid and type are read as ints, everything else,
        // including the coordinates, as strings.
        Cursor c = db.rawQuery("select * from " + PersonDBHelper.STORE_NAME, null);
        StoreBean bean = new StoreBean();
        c.moveToFirst();
        if (c.getCount() > 0) {
            bean.setSid(c.getInt(c.getColumnIndex("sid")));
            bean.setType(c.getInt(c.getColumnIndex("type")));
            bean.setShopName(c.getString(c.getColumnIndex("shopName")));
            bean.setDesc(c.getString(c.getColumnIndex("desc")));
            bean.setAddress(c.getString(c.getColumnIndex("address")));
            bean.setShopImg(c.getString(c.getColumnIndex("shopImg")));
            bean.setLog(c.getString(c.getColumnIndex("log")));
            bean.setLat(c.getString(c.getColumnIndex("lat")));
            bean.setName(c.getString(c.getColumnIndex("name")));
            bean.setPhone(c.getString(c.getColumnIndex("phone")));
            bean.setEnterTime(c.getString(c.getColumnIndex("enterTime")));
        } else {
            bean = null;
        }
        c.close();
        return bean;
    }

}
