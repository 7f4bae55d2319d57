/*
 * Keeps users and health readings in one local SQLite database, reached through a lazily created
 * shared instance that holds a write handle and a read handle. User rows carry islogin and
 * isLastLogin flags set to "Y" or "N". insertLoginUser, delLoginUser and the getLogin readers use
 * these flags as a cache of signed-in accounts and of the most recent one. Each reading type has
 * its own table keyed by userID, with matching insert, list, date-window list, count and delete
 * methods. Sample inserts skip a row whose time already exists and, once a user holds more than
 * DATA_RECORD_MAX rows, drop one row before adding.
 */
package com.fennolor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fennolor.constant.BaseData;
import com.fennolor.tools.FileHelper;
import com.fennolor.user.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SQLManager {
    /**
     * Helper that opens both handles in the constructor; SDBClose sets it to null and nothing in
     * this class opens it again.
     */
    private MySQLiteOpenHelper sqliteOpenHelper;
    /**
     * Handle for every insert, update and delete, and also for lookups such as getUserInfo,
     * getECGRecord, getSPORecord and the count queries; null after closeWriteSDB.
     */
    private SQLiteDatabase sdbWrite;
    /**
     * Handle for the list readers such as getLoginUsers and the get...Data methods; null after
     * closeReadSDB, which makes getLoginUserLast, getLoginUsers and the count methods return null
     * or 0 through their guards.
     */
    private SQLiteDatabase sdbRead;
    /**
     * Shared instance filled by getSQLManger; it is public and SDBClose does not reset it, so it
     * outlives a close.
     */
    public static SQLManager mySQLManger;
    //数据库最多保留多少数据
    public static final int DATA_RECORD_MAX = 999;

    /**
     * 获取单例，context 为空且尚未创建时返回 null
     *
     * @param context
     * @return
     */
    public static SQLManager getSQLManger(Context context) {
        // The first call with a non-null context builds the instance; later calls ignore their
        // context argument, so all callers share the handles opened by that first call.
        if (mySQLManger == null) {
            if (context == null) return null;
            // The field is assigned only after the constructor returns, so if opening the database
            // throws, the field stays null and the next call tries again.
            mySQLManger = new SQLManager(context);
        }
        return mySQLManger;
    }

    /**
     * Opens the write handle before the read handle, so both are live as soon as the instance
     * exists; no method here reopens them later.
     */
    public SQLManager(Context context) {
        sqliteOpenHelper = new MySQLiteOpenHelper(context);
        sdbWrite = sqliteOpenHelper.getWritableDatabase();
        sdbRead = sqliteOpenHelper.getReadableDatabase();
    }

    /**
     * Closes and clears only the read handle; the write handle and every method that uses it keep
     * working.
     */
    public void closeReadSDB() {
        if (sdbRead != null) {
            sdbRead.close();
            sdbRead = null;
        }

    }

    /**
     * Closes and clears only the write handle; methods that check sdbWrite for null or closed then
     * return early or report false.
     */
    public void closeWriteSDB() {
        if (sdbWrite != null) {
            sdbWrite.close();
            sdbWrite = null;
        }
    }

    /**
     * Closes both handles and drops the helper; mySQLManger keeps pointing at this object, so
     * getSQLManger afterwards hands back the closed instance rather than building a new one.
     */
    public void SDBClose() {
        closeReadSDB();
        closeWriteSDB();
        sqliteOpenHelper = null;
    }

    //最多保留4个登录账号缓存
    public void insertLoginUser(UserInfo info) {
        // Makes info the current login by trimming older cached logins, clearing earlier
        // last-login flags, then inserting or updating info with both flags set to "Y". A null
        // info or a closed write handle returns without any change.
        if (info == null) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        // The list comes from getLoginUsers, in reverse of the cursor's row order, and is null
        // when no row has islogin = 'Y'.
        List<UserInfo> listUser = getLoginUsers();
        // Trimming starts only at five or more entries. With 6 entries, the users at positions 4
        // and 5 are logged out through delLoginUser, their rows staying in tb_user, and the list
        // is reloaded so the next loop sees only the remaining users.
        if (null != listUser && listUser.size() > 4) {
            for (int i = 4; i < listUser.size(); i++) {
                delLoginUser(listUser.get(i).userId);
            }
            listUser = getLoginUsers();
        }
        if (null != listUser) {
            for (UserInfo userInfo : listUser) {
                // Clearing the flag on every logged-in row first means that, once info is saved
                // with "Y", it is the only logged-in row getLoginUserLast can match.
                if (userInfo.isLastLogin.equals("Y")) {
                    userInfo.isLastLogin = "N";
                    updateUser(userInfo);
                }
            }
        }

        // The flags are set on the caller's own object before saving, so the caller sees both
        // changed to "Y" after this returns.
        info.isLastLogin = "Y";
        info.isLogined = "Y";
        // Chooses insert for an unknown userId and update for a known one, because insertUser
        // refuses IDs that already exist and updateUser refuses IDs that are missing.
        if (getUserInfo(info.userId) == null) {
            insertUser(info);
        } else {
            updateUser(info);
        }
    }

    /**
     * 获取上次登录用户
     *
     * @return
     */
    public UserInfo getLoginUserLast() {
        // Stays null when the read handle is closed or no row has isLastLogin set.
        UserInfo userInfo = null;
        if (sdbRead != null && sdbRead.isOpen()) {
            String sql = "select * from tb_user where isLastLogin = \"Y\"";
            Cursor cursor = sdbRead.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is used; its userID is loaded again through
                // getUserInfo so that every field of the returned object is filled.
                cursor.moveToFirst();
                userInfo = getUserInfo(cursor.getString(cursor.getColumnIndex("userID")));
                cursor.close();
            }
        }
        return userInfo;
    }

    public List<UserInfo> getLoginUsers() {
        // Stays null, not an empty list, when the handle is closed or no row is logged in, so
        // callers must check for null.
        List<UserInfo> listUser = null;
        if (sdbRead != null && sdbRead.isOpen()) {
            String sql = "select * from tb_user where islogin = 'Y'";
            Cursor cursor = sdbRead.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                listUser = new ArrayList<>();
                // Walking from the last row back to the first gives users in reverse of the
                // cursor's order; index 0 is the last row the query yields, and insertLoginUser
                // keeps the first four entries of this order.
                cursor.moveToLast();
                //防止用户信息为空指针，消除崩溃
                do {
                    UserInfo userInfo = getUserInfo(cursor.getString(cursor.getColumnIndex("userID")));
                    // A userID whose getUserInfo lookup returns null is skipped, so the list can
                    // be shorter than the cursor.
                    if (userInfo != null) listUser.add(userInfo);
                } while (cursor.moveToPrevious());
                cursor.close();
            }
        }
        return listUser;
    }

    public boolean isLoginUser(String userId) {
        // A null or empty id is rejected before any query runs.
        if (userId == null || userId.equals("")) return false;
        List<UserInfo> listUser = getLoginUsers();
        if (null != listUser && listUser.size() > 0) {
            for (UserInfo user : listUser) {
                // Matching is exact, case-sensitive string equality against the stored userID, so
                // an id that differs only by spaces does not match.
                if (user.userId.equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same scan as isLoginUser but returns the loaded user; a null userId matches
     * nothing, because equals is called on the stored id.
     */
    public UserInfo getLoginUser(String userId) {
        List<UserInfo> listUser = getLoginUsers();
        if (null != listUser && listUser.size() > 0) {
            for (UserInfo user : listUser) {
                if (user.userId.equals(userId)) {
                    return user;
                }
            }
        }
        return null;
    }

    public void delLoginUser(String userId) {
        // Logs a user out without deleting anything: both flags become "N", so the user leaves
        // getLoginUsers and getLoginUserLast while getUserInfo still finds the row.
        if (userId == null || userId.equals("")) return;
        UserInfo userInfo = getUserInfo(userId);
        if (userInfo != null) {
            userInfo.isLastLogin = "N";
            userInfo.isLogined = "N";
            updateUser(userInfo);
        }
    }

    /*
     *********************************************************************
     * 用户信息
     *
     *********************************************************************/

    /**
     * 插入用户信息
     *
     * @param user
     * @return 插入成功，返回true；否则返回false
     */
    private boolean insertUser(UserInfo user) {
        // Returns false for null input, a closed handle or a userId that already exists;
        // insertLoginUser routes existing IDs to updateUser for that reason.
        if (user == null) return false;
        if (sdbWrite == null) return false;
        if (sdbWrite.isOpen() == false) return false;
        if (getUserInfo(user.userId) != null) return false;
        Cursor cursor = sdbWrite.rawQuery("select * from tb_user", null);
        // A count above 99 means 100 or more users. One row, the last in the cursor's order, is
        // deleted, so a table holding exactly 100 users goes to 99 and back to 100 after this
        // insert.
        if (cursor.getCount() > 99) {
            // 用户超过100个时删除最后一条用户记录
            cursor.moveToLast();
            sdbWrite.delete("tb_user", "userID=?", new String[]{cursor.getString(cursor.getColumnIndex("userID"))});
        }
        // The column list has 28 names and 28 placeholders, which must line up position by
        // position with param below; a new column needs a name, a ? and a value at the same index.
        String sql = "insert into tb_user(" +
                " userID ," +
                " name ," +
                " userpwd ," +
                " sex ," +
                " email ," +
                " mobilePhone ," +
                " QQNumber ," +
                " WeChar ," +
                " WeiBo ," +
                " birthday ," +
                " height ," +
                " weight ," +
                " time ," +
                " username ," +
                " address ," +
                " bloodType ," +
                " city ," +
                " country ," +
                " ctyId ," +
                " dataURL ," +
                " district ," +
                " homePhone ," +
                " officePhone ," +
                " province ," +
                " remark ," +
                " isLastLogin ," +
                " islogin ," +
                " allergy" +
                " ) " +
                "VALUES (?,?, " +
                "?, ?, ?, " +
                "?, ?, ?, " +
                "?, ?, ?, " +
                "?, ?, ?, " +
                "?, ?, ?, " +
                "?, ?, ?, " +
                "?, ?, ?, " +
                "?, ?, ?, " +
                "?, ?)";

        // The time column gets BaseData.getTime() at insert rather than user.registerTime, while
        // updateUser later writes registerTime into that same column.
        Object[] param = new Object[]{
                user.userId, user.name,
                user.password, user.sex,
                user.email, user.mobilePhone,
                user.qqNum, user.weChat,
                user.weiBo, user.birthday,
                user.height, user.weight,
                BaseData.getTime(), user.userName,
                user.address, user.bloodType,
                user.city, user.country,
                user.ctyId, user.dataURL,
                user.district, user.homePhone,
                user.officePhone, user.province,
                user.remark, user.isLastLogin,
                user.isLogined, user.allergy
        };
        // execSQL binds the values in array order and throws on an SQL error, so reaching the
        // return means the statement ran, not that any particular value was accepted.
        sdbWrite.execSQL(sql, param);
        cursor.close();
        return true;
    }

    /**
     * 更新用户信息
     *
     * @param user
     * @return
     */
    public boolean updateUser(UserInfo user) {
        // Returns false for null input, a closed handle or an id with no row; otherwise it
        // rewrites every column that insertUser fills except userID itself.
        if (user == null) return false;
        if (sdbWrite == null) return false;
        if (sdbWrite.isOpen() == false) return false;
        if (getUserInfo(user.userId) == null) return false;
        ContentValues cv = new ContentValues();
        cv.put("name", user.name);
        cv.put("userpwd", user.password);
        cv.put("sex", user.sex);
        cv.put("email", user.email);
        cv.put("mobilePhone", user.mobilePhone);
        cv.put("QQNumber", user.qqNum);
        cv.put("WeChar", user.weChat);
        cv.put("WeiBo", user.weiBo);
        cv.put("birthday", user.birthday);
        cv.put("height", user.height);
        cv.put("weight", user.weight);
        // registerTime is written to time, so a user read through getUserInfo and saved again
        // keeps the time value already stored.
        cv.put("time", user.registerTime);
        cv.put("allergy", user.allergy);
        cv.put("address", user.address);
        cv.put("bloodType", user.bloodType);
        cv.put("city", user.city);
        cv.put("country", user.country);
        cv.put("ctyId", user.ctyId);
        cv.put("dataURL", user.dataURL);
        cv.put("district", user.district);
        cv.put("homePhone", user.homePhone);
        cv.put("officePhone", user.officePhone);
        cv.put("province", user.province);
        cv.put("remark", user.remark);
        cv.put("username", user.userName);

        // These two columns drive the login cache: getLoginUsers filters on islogin and
        // getLoginUserLast on isLastLogin.
        cv.put("isLastLogin", user.isLastLogin);
        cv.put("islogin", user.isLogined);
        // The WHERE clause uses the trimmed id while the check above uses the id as given; true is
        // returned whatever number of rows the update touched.
        sdbWrite.update("tb_user", cv, "userID=?", new String[]{user.userId.trim()});
        return true;
    }

    /**
     * 获取用户
     *
     * @param userId
     * @return
     */
    public UserInfo getUserInfo(String userId) {
        // Reads through the write handle, so lookups still work after closeReadSDB; returns null
        // for a null or empty id or when no row matches.
        if (userId == null || userId.equals("")) return null;
        String sql = "select * from tb_user where userID = ?";
        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{userId});
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        UserInfo user;
        // Only the first row with this userID is read, even if more than one exists.
        cursor.moveToFirst();
        user = new UserInfo();
        user.userId = cursor.getString(cursor.getColumnIndex("userID"));
        user.name = cursor.getString(cursor.getColumnIndex("name"));
        user.password = cursor.getString(cursor.getColumnIndex("userpwd"));
        user.allergy = cursor.getString(cursor.getColumnIndex("allergy"));
        user.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
        user.email = cursor.getString(cursor.getColumnIndex("email"));
        user.qqNum = cursor.getString(cursor.getColumnIndex("QQNumber"));
        user.weiBo = cursor.getString(cursor.getColumnIndex("WeiBo"));
        user.weChat = cursor.getString(cursor.getColumnIndex("WeChar"));
        user.height = cursor.getString(cursor.getColumnIndex("height"));
        user.weight = cursor.getString(cursor.getColumnIndex("weight"));
        user.mobilePhone = cursor.getString(cursor.getColumnIndex("mobilePhone"));
        user.sex = cursor.getString(cursor.getColumnIndex("sex"));
        user.registerTime = cursor.getString(cursor.getColumnIndex("time"));
        user.address = cursor.getString(cursor.getColumnIndex("address"));
        user.bloodType = cursor.getString(cursor.getColumnIndex("bloodType"));
        user.city = cursor.getString(cursor.getColumnIndex("city"));
        user.country = cursor.getString(cursor.getColumnIndex("country"));
        user.ctyId = cursor.getString(cursor.getColumnIndex("ctyId"));
        user.dataURL = cursor.getString(cursor.getColumnIndex("dataURL"));
        user.district = cursor.getString(cursor.getColumnIndex("district"));
        user.homePhone = cursor.getString(cursor.getColumnIndex("homePhone"));
        user.officePhone = cursor.getString(cursor.getColumnIndex("officePhone"));
        user.province = cursor.getString(cursor.getColumnIndex("province"));
        user.remark = cursor.getString(cursor.getColumnIndex("remark"));
        user.userName = cursor.getString(cursor.getColumnIndex("username"));

        user.isLastLogin = cursor.getString(cursor.getColumnIndex("isLastLogin"));
        user.isLogined = cursor.getString(cursor.getColumnIndex("islogin"));
        // initUserData runs after every field is set from the row, so it sees the loaded values.
        user.initUserData();
        cursor.close();
        return user;
    }

    protected List<UserInfo> getUserList() {
        // Uses the read handle without a null or open check, unlike the login readers.
        Cursor cursor = sdbRead.rawQuery("select * from tb_user", null);
        List<UserInfo> list = null;
        // An empty table leaves list null rather than empty; each ID found is loaded in full
        // through getUserInfo.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            list = new ArrayList<UserInfo>();
            do {
                UserInfo userInfo = getUserInfo(cursor.getString(cursor.getColumnIndex("userID")));
                if (userInfo != null) list.add(userInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    protected boolean delUser(String userId) {
        // Removes the row entirely, unlike delLoginUser, which only clears the flags; a null or
        // empty id returns false.
        if (userId == null || userId.equals("")) return false;
        String sql = "select * from tb_user where userID = ?";
        // The existence check uses the trimmed id, while the delete below uses the id as given.
        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{userId.trim()});
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        int result = sdbWrite.delete("tb_user", "userID=?", new String[]{userId});
        // True only when the delete removed at least one row.
        return result > 0;
    }
    /*************************************** 用户信息 end ************************************************/

    /*
     *********************************************************************
     * 心电
     */

    /**
     * 插入心电记录
     *
     * @param ecg
     */
    public void insertECGRecord(BaseData.ECG ecg, String userId) {
        // Returns without writing for a null ecg or a null or empty userId.
        if (ecg == null || userId == null || userId.equals("")) return;
        String sql = "select * from tb_ECG where path = ?";
        // String.valueOf makes a null path look up the text "null"; a match on the same path is
        // replaced rather than duplicated.
        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{String.valueOf(ecg.path)});
        if (cursor.getCount() > 0) {
            // Only the old row is replaced; the files already at this path are kept.
            sdbWrite.delete("tb_ECG", "path=?", new String[]{String.valueOf(ecg.path)});
        }

        // The count is taken after the same-path row was removed, so replacing a recording does
        // not count toward the cap.
        sql = "select * from tb_ECG where userID = ?";
        cursor = sdbWrite.rawQuery(sql, new String[]{userId});

        // More than 999 rows means at least 1000. The first row in query order, the oldest, is
        // dropped, so the user keeps 1000 after the insert.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            //由于已经超过指定数量，那么删除记录时需要把文件的目录也删除，否则就成了根本无法访问的"文件孤儿"了。
            FileHelper.delDir(cursor.getString(cursor.getColumnIndex("path")));
            // delECGRecord(int) removes only the table row, which is why the folder is deleted
            // just before; the ID and the path come from the same cursor row.
            delECGRecord(cursor.getInt(cursor.getColumnIndex("ID")));
        }
        cursor.close();

        // rank is stored as text built from RANK, and getECGRecord parses it back with
        // Integer.valueOf.
        sql = "insert into tb_ECG( userID , path , rank ,origin ) VALUES (?, ?, ?, ?)";
        Object[] param = new Object[]{
                userId, ecg.path, ecg.RANK + "", ecg.from
        };
        sdbWrite.execSQL(sql, param);
    }

    /**
     * 获取心电记录目录
     *
     * @return
     */
    public List<BaseData.ECG> getECGRecord(String userId) {
        // Returns null, not an empty list, for a missing id or when the user has no rows.
        if (userId == null || userId.equals("")) return null;
        String sql = "select * from tb_ECG where userID = ?";
        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{userId});
        List<BaseData.ECG> list;
        if (cursor.getCount() > 0) {
            list = new ArrayList<BaseData.ECG>();
            cursor.moveToFirst();
            do {
                BaseData.ECG ecg = new BaseData.ECG();
                ecg.id = cursor.getInt(cursor.getColumnIndex("ID"));
                ecg.path = cursor.getString(cursor.getColumnIndex("path"));
                // A rank that is not an integer string makes Integer.valueOf throw
                // NumberFormatException, which ends the whole read.
                ecg.RANK = Integer.valueOf(cursor.getString(cursor.getColumnIndex("rank")));
                ecg.from = cursor.getString(cursor.getColumnIndex("origin"));
                File file = new File(ecg.path);
                // TIME comes from the folder name, not from a column: File.getName takes the last
                // path segment, so a segment 10_20_30 becomes 10:20:30.
                ecg.TIME = file.getName().replace("_", ":");
                list.add(ecg);
            } while (cursor.moveToNext());
            cursor.close();
            return list;
        }
        return null;
    }

    /**
     * 删除心电记录
     *
     * @param path
     */
    public boolean delECGRecord(String path) {
        // Deletes the folder on disk before the row, whether or not a row with this path exists;
        // true means at least one row matched.
        FileHelper.delDir(path);
        int result = sdbWrite.delete("tb_ECG", "path=?", new String[]{path});
        return result > 0;
    }

    /**
     * 删除心电记录
     *
     * @param id
     */
    public void delECGRecord(int id) {
        // Removes only the row; files under its stored path stay on disk, so a caller that needs
        // them gone deletes them first, as insertECGRecord does.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_ECG where ID=" + id);
    }

    /*************************************** 心电 end ************************************************/

    /*************************************** 血氧 start ************************************************/

    public List<BaseData.SPO2_S> getSPOData(String userId) {
        // Returns an empty list, never null, for a null or empty id or when no rows exist, unlike
        // the NIBP, glucose, uric acid, cholesterol and weight readers.
        List<BaseData.SPO2_S> list = new ArrayList<BaseData.SPO2_S>();
        if (userId == null || userId.equals("")) return list;
        String sql = "select * from tb_SpO2_sampling where userID=? ORDER BY time ASC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return list;
        // The query sorts ascending by time and the loop walks back from the last row, so the list
        // comes out newest first.
        cursor.moveToLast();
        do {
            BaseData.SPO2_S spo2 = new BaseData.SPO2_S();
            spo2.id = cursor.getInt(cursor.getColumnIndex("ID"));
            // spo and pr are stored as text by insertSPOData and parsed here; a value that is not
            // a number throws NumberFormatException.
            spo2.SPO2 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("spo")));
            spo2.PR = Integer.valueOf(cursor.getString(cursor.getColumnIndex("pr")));
            spo2.PI = cursor.getString(cursor.getColumnIndex("pi"));
            spo2.TIME = cursor.getString(cursor.getColumnIndex("time"));
            spo2.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(spo2);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    /**
     * 根据查询天数，获取血氧数据
     * 如获取当前最近30天的血氧数据
     * 那么days就是30
     *
     * @return
     */
    public List<BaseData.SPO2_S> getSPODataByDay(String userId, int days) {
        List<BaseData.SPO2_S> list = new ArrayList<BaseData.SPO2_S>();
        // TextUtils.isEmpty covers both null and "", and either one gives an empty list.
        if (TextUtils.isEmpty(userId)) {
            return list;
        }
        // days is pasted into the date modifier. With days = 30 the query reads
        // datetime('now','-30 day','localtime') and keeps rows strictly newer than that moment. A
        // time SQLite cannot parse makes datetime(time) NULL, so that row is left out.
        String sql = "select * from tb_SpO2_sampling where userID=?"
                + " and datetime(time) > datetime('now','-" + days + " day','localtime') ORDER BY time DESC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});

        if (cursor == null || cursor.getCount() <= 0) {
            return list;
        }
        // The query sorts newest first and the loop walks back from the last row, so this list is
        // oldest first, the reverse of getSPOData.
        cursor.moveToLast();
        do {
            BaseData.SPO2_S spo2 = new BaseData.SPO2_S();
            spo2.id = cursor.getInt(cursor.getColumnIndex("ID"));
            spo2.SPO2 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("spo")));
            spo2.PR = Integer.valueOf(cursor.getString(cursor.getColumnIndex("pr")));
            spo2.PI = cursor.getString(cursor.getColumnIndex("pi"));
            spo2.TIME = cursor.getString(cursor.getColumnIndex("time"));
            spo2.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(spo2);
        } while (cursor.moveToPrevious());
        cursor.close();

        return list;
    }

    public void insertSPOData(BaseData.SPO2_S spo2, String userId) {
        // Returns without writing for a null or empty userId, a null sample or a closed write
        // handle.
        if (userId == null || userId.equals("")) return;
        if (spo2 == null) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        // The duplicate test matches time across all users, not only this userId, so a sample with
        // the same time from any user blocks this insert.
        String sql = "select * from tb_SpO2_sampling where time= ?";

        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{String.valueOf(spo2.TIME)});
        if (cursor.getCount() > 0) return;
        sql = "select * from tb_SpO2_sampling where userID=?";
        cursor = sdbWrite.rawQuery(sql, new String[]{userId});
        if (cursor == null) return;
        // More than DATA_RECORD_MAX (999) rows means at least 1000; the first row the query
        // returns is deleted. With exactly 1000 rows the table drops to 999 and the insert brings
        // it back to 1000. Only one row is removed per call.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            sdbWrite.execSQL("delete from tb_SpO2_sampling where ID=" + cursor.getInt(cursor.getColumnIndex("ID")));
        }
        cursor.close();

        sql = "insert into tb_SpO2_sampling( userID , spo , pr , pi , time , origin ) VALUES (?, ?, ?, ?, ?,?)";

        // SPO2 and PR go in as text through + "", which matches the Integer.valueOf parsing in the
        // readers.
        Object[] param = new Object[]{
                userId, spo2.SPO2 + "", spo2.PR + "",
                spo2.PI, spo2.TIME, spo2.from
        };
        sdbWrite.execSQL(sql, param);
    }

    public int getSPOCount(String userId) {
        // Guards on the read handle but queries the write handle. String.valueOf makes a null
        // userId look for the text "null". The result is the number of rows the user has, the same
        // figure the insert compares to DATA_RECORD_MAX.
        if (sdbRead == null) return 0;
        if (sdbRead.isOpen() == false) return 0;
        Cursor cursor = sdbWrite.rawQuery(
                "select * from tb_SpO2_sampling where userID= ?", new String[]{String.valueOf(userId)});
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void delSPObyUser(String userId) {
        // Removes every SpO2 sample for the user in one statement; wave records in tb_SpO2_wave
        // are not touched.
        if (userId == null || userId.equals("")) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_SpO2_sampling where userID= ?", new Object[]{userId});
    }

    public void delSPObyID(int id) {
        // The int ID is joined into the statement; an ID with no row changes nothing.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_SpO2_sampling where ID=" + id);
    }

    /*
     *********************************************************************
     * 血氧波形
     *
     *********************************************************************/

    public void insertSPORecord(String path, String userId) {
        // Unlike updateSPORecord, this skips the path-duplicate check and writes "Android" as the
        // origin every time.
        if (path == null || path.equals("")) return;
        if (userId == null || userId.equals("")) return;
        String sql = "select * from tb_SpO2_wave where userID = ?";
        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{userId});
        // More than 999 rows for the user drops the first row in query order, the oldest, before
        // the insert.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            sdbWrite.execSQL("delete from tb_SpO2_wave where ID ='" + cursor.getInt(cursor.getColumnIndex("ID")) + "'");
        }
        cursor.close();

        // A path already stored for the user gets a second row here, since only the row count is
        // checked.
        sql = "insert into tb_SpO2_wave( userID , path , origin ) VALUES (?, ?, ?)";
        Object[] param = new Object[]{
                userId, path, "Android"
        };
        sdbWrite.execSQL(sql, param);
    }

    /**
     * 记录血氧波形文件，已存在相同路径时不重复插入
     *
     * @param path
     * @param userId
     */
    public void updateSPORecord(String path, String userId, String origin) {
        // Returns without writing for a null or empty path or userId.
        if (path == null || path.equals("")) return;
        if (userId == null || userId.equals("")) return;
        // Only this user's paths are scanned with exact string equality, so the same path under
        // another user is still inserted.
        String sql = "select path from tb_SpO2_wave where userID = ?";
        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{userId});
        boolean isHadThisRecord = false;//数据库里是否已经有这个记录
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String thePath = cursor.getString(cursor.getColumnIndex("path"));
                if (path.equals(thePath)) {
                    isHadThisRecord = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        //如果数据库已经有这个记录，就直接返回
        if (isHadThisRecord) return;
        // No row cap is applied here, unlike insertSPORecord, and the caller's origin is stored as
        // given.
        sql = "insert into tb_SpO2_wave( userID , path , origin ) VALUES (?, ?, ?)";
        Object[] param = new Object[]{
                userId, path, origin
        };
        sdbWrite.execSQL(sql, param);
    }

    /**
     * 获取血氧波形记录
     *
     * @return
     */
    public List<BaseData.SPO2_C> getSPORecord(String userId) {
        // Returns null, not an empty list, for a missing id or no rows, and closes the cursor in
        // both branches.
        if (userId == null || userId.equals("")) return null;
        String sql = "select * from tb_SpO2_wave where userID = ?";
        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{userId});
        List<BaseData.SPO2_C> list;
        if (cursor.getCount() > 0) {
            list = new ArrayList<BaseData.SPO2_C>();
            cursor.moveToFirst();
            do {
                BaseData.SPO2_C spo2 = new BaseData.SPO2_C();
                spo2.id = cursor.getInt(cursor.getColumnIndex("ID"));
                spo2.path = cursor.getString(cursor.getColumnIndex("path"));
                spo2.from = cursor.getString(cursor.getColumnIndex("origin"));
                //从path中取出文件夹名称
                spo2.TIME = spo2.path.substring(spo2.path.lastIndexOf("/") + 1).replace("_", ":");
                list.add(spo2);
            } while (cursor.moveToNext());
            cursor.close();
            return list;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * 删除血氧波形记录
     *
     * @param path
     */
    public boolean delSPORecord(String path) {
        // Deletes only the row; unlike delECGRecord(String), no files are removed. True means at
        // least one row matched.
        int result = sdbWrite.delete("tb_SpO2_wave", "path=?", new String[]{path});
        return result > 0;
    }

    /**
     * 删除血氧波形记录
     *
     * @param id
     */
    public void delSPORecordByID(int id) {
        // Removes the row with this ID only; the wave file at its path stays on disk.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_SpO2_wave where ID=" + id);
    }

    /*************************************** 血氧 end ************************************************/

    /*************************************** 血压 start ************************************************/

    public List<BaseData.NIBP> getNIBPData(String userId) {
        // Returns null for a null or empty id or no rows, unlike getSPOData and getTEMPData, which
        // return an empty list.
        if (userId == null || userId.equals("")) return null;
        String sql = "select * from tb_NIBP where userID = ? ORDER BY time ASC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.NIBP> list = new ArrayList<BaseData.NIBP>();
        // The query sorts ascending by time and the loop walks back from the last row, so the list
        // comes out newest first.
        cursor.moveToLast();
        do {
            BaseData.NIBP nibp = new BaseData.NIBP();
            nibp.id = cursor.getInt(cursor.getColumnIndex("ID"));
            // These columns are read with getInt, so SQLite converts the text written by
            // insertNIBPData rather than Java parsing it.
            nibp.SYS = cursor.getInt(cursor.getColumnIndex("sys"));
            nibp.DIA = cursor.getInt(cursor.getColumnIndex("dia"));
            nibp.PR = cursor.getInt(cursor.getColumnIndex("pr"));
            nibp.RANK = cursor.getInt(cursor.getColumnIndex("rank"));
            nibp.TIME = cursor.getString(cursor.getColumnIndex("time"));
            nibp.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(nibp);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    /**
     * 根据查询天数，获取血压天数据
     *
     * @param userId
     * @param days   查询最近多少天，如最近30天那么days就是30
     * @return
     */
    public List<BaseData.NIBP> getNIBPDataByDay(String userId, int days) {
        if (userId == null || userId.equals("")) {
            return null;
        }
        // Uses the same day window as getSPODataByDay: with days = 7, only rows newer than seven
        // days before now in local time are kept.
        String sql = "select * from tb_NIBP where userID=?"
                + " and datetime(time) > datetime('now','-" + days + " day','localtime') ORDER BY time DESC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});

        if (cursor == null || cursor.getCount() <= 0) {
            return null;
        }
        List<BaseData.NIBP> list = new ArrayList<BaseData.NIBP>();

        // The descending query read from the last row back gives an oldest-first list.
        cursor.moveToLast();
        do {
            BaseData.NIBP nibp = new BaseData.NIBP();
            nibp.id = cursor.getInt(cursor.getColumnIndex("ID"));
            nibp.SYS = cursor.getInt(cursor.getColumnIndex("sys"));
            nibp.DIA = cursor.getInt(cursor.getColumnIndex("dia"));
            nibp.PR = cursor.getInt(cursor.getColumnIndex("pr"));
            nibp.RANK = cursor.getInt(cursor.getColumnIndex("rank"));
            nibp.TIME = cursor.getString(cursor.getColumnIndex("time"));
            nibp.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(nibp);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    public void insertNIBPData(BaseData.NIBP nibp, String userId) {
        // Returns without writing for a null or empty userId, a null reading or a closed write
        // handle.
        if (userId == null || userId.equals("")) return;
        if (nibp == null) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        // Like the SpO2 insert, any row with the same time from any user makes this insert skip.
        String sql = "select * from tb_NIBP where time= ?";
        Cursor cursor = sdbWrite.rawQuery(sql, new String[]{String.valueOf(nibp.TIME)});
        if (cursor.getCount() > 0) return;
        sql = "select * from tb_NIBP where userID= ?";
        cursor = sdbWrite.rawQuery(sql, new String[]{userId});
        if (cursor == null) return;
        // At 1000 or more rows for the user, one row, the first the query returns, is deleted
        // before the insert.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            sdbWrite.execSQL("delete from tb_NIBP where ID=" + cursor.getInt(cursor.getColumnIndex("ID")));
        }
        cursor.close();

        sql = "insert into tb_NIBP( userID , sys , dia , pr , rank , time , origin ) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // All four numbers are written as text through + "".
        Object[] param = new Object[]{
                userId, nibp.SYS + "", nibp.DIA + "",
                nibp.PR + "", nibp.RANK + "", nibp.TIME, nibp.from
        };
        sdbWrite.execSQL(sql, param);
    }

    public int getNIBPCount(String userId) {
        // Guards on the read handle and counts through the write handle; the insert compares the
        // same per-user count to DATA_RECORD_MAX.
        if (sdbRead == null) return 0;
        if (sdbRead.isOpen() == false) return 0;
        Cursor cursor = sdbWrite.rawQuery(
                "select * from tb_NIBP where userID= ?", new String[]{String.valueOf(userId)});
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void delNIBPbyUser(String userId) {
        // Deletes every blood pressure row for the user in one statement.
        if (userId == null || userId.equals("")) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_NIBP where userID= ?", new Object[]{userId});
    }

    public void delNIBPbyID(int id) {
        // Removes only the row with this ID; an unknown ID changes nothing.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_NIBP where ID=" + id);
    }

    /*************************************** 血压 end ************************************************/
    /*************************************** 温度 start ************************************************/
    public List<BaseData.TMP> getTEMPData(String userId) {
        // Returns an empty list, never null, on a bad id or no rows, like getSPOData.
        List<BaseData.TMP> list = new ArrayList<BaseData.TMP>();
        if (userId == null || userId.equals("")) return list;
        String sql = "select * from tb_temperature where userID = ? ORDER BY time ASC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return list;
        // The query sorts ascending and the loop walks back from the last row, so the list is
        // newest first.
        cursor.moveToLast();
        do {
            BaseData.TMP tmp = new BaseData.TMP();
            tmp.id = cursor.getInt(cursor.getColumnIndex("ID"));
            tmp.TMP1 = cursor.getString(cursor.getColumnIndex("temp1"));
            tmp.TMP2 = cursor.getString(cursor.getColumnIndex("temp2"));
            tmp.TIME = cursor.getString(cursor.getColumnIndex("time"));
            tmp.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(tmp);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    /**
     * 根据查询天数，获取温度天数据
     *
     * @param userId
     * @param days   查询最近多少天，如最近30天那么days就是30
     * @return
     */
    public List<BaseData.TMP> getTEMPDataByDay(String userId, int days) {
        List<BaseData.TMP> list = new ArrayList<BaseData.TMP>();
        if (userId == null || userId.equals("")) return list;
        // days is pasted into the modifier, so days = 30 keeps rows newer than 30 days before now
        // in local time.
        String sql = "select * from tb_temperature where userID=?"
                + " and datetime(time) > datetime('now','-" + days + " day','localtime') ORDER BY time DESC";


        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return list;
        // Read from the last row back, the descending query gives an oldest-first list.
        cursor.moveToLast();

        do {
            BaseData.TMP tmp = new BaseData.TMP();
            tmp.id = cursor.getInt(cursor.getColumnIndex("ID"));
            tmp.TMP1 = cursor.getString(cursor.getColumnIndex("temp1"));
            tmp.TMP2 = cursor.getString(cursor.getColumnIndex("temp2"));
            tmp.TIME = cursor.getString(cursor.getColumnIndex("time"));
            tmp.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(tmp);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    public void insertTEMPData(BaseData.TMP tmp, String userId) {
        // Returns without writing for a null or empty userId, a null reading or a closed write
        // handle.
        if (userId == null || userId.equals("")) return;
        if (tmp == null) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        // A row with the same time from any user makes this insert skip.
        String sql = "select * from tb_temperature where time= ?";
        Cursor cursor;
        cursor = sdbWrite.rawQuery(sql, new String[]{String.valueOf(tmp.TIME)});
        if (cursor.getCount() > 0) return;
        cursor = sdbWrite.rawQuery("select * from tb_temperature where userID= ?", new String[]{userId});
        if (cursor == null) return;
        // Past 999 rows for the user, the first row the query returns is removed so the table
        // stays near 1000.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            sdbWrite.execSQL("delete from tb_temperature where ID=" + cursor.getInt(cursor.getColumnIndex("ID")));
        }
        cursor.close();

        sql = "insert into tb_temperature( userID , temp1 , temp2 , time , origin ) VALUES (?, ?, ?, ?, ?)";
        // Both temperature values are written as text through + "".
        Object[] param = new Object[]{
                userId, tmp.TMP1 + "", tmp.TMP2 + "",
                tmp.TIME, tmp.from
        };
        sdbWrite.execSQL(sql, param);
    }

    public int getTEMPCount(String userId) {
        // Guards on the read handle and counts through the write handle.
        if (sdbRead == null) return 0;
        if (sdbRead.isOpen() == false) return 0;
        Cursor cursor = sdbWrite.rawQuery(
                "select * from tb_temperature where userID= ?", new String[]{String.valueOf(userId)});
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void delTEMPbyUser(String userId) {
        // Deletes every temperature row for the user in one statement.
        if (userId == null || userId.equals("")) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_temperature where userID= ?", new Object[]{userId});
    }

    public void delTEMPbyID(int id) {
        // Removes only the row with this ID.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_temperature where ID=" + id);
    }
    /*************************************** 温度 end ************************************************/

    /*
     *********************************************************************
     * 血糖
     *********************************************************************
     */
    public List<BaseData.GLU> getGLUData(String userId) {
        // Returns null for a bad id or no rows, like the blood pressure readers.
        if (userId == null || userId.equals("")) return null;
        String sql = "select * from tb_glu where userID = ? ORDER BY time ASC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.GLU> list = new ArrayList<BaseData.GLU>();
        // Newest first: ascending query walked from the last row back.
        cursor.moveToLast();
        do {
            BaseData.GLU glu = new BaseData.GLU();
            glu.id = cursor.getInt(cursor.getColumnIndex("ID"));
            glu.GLU = cursor.getString(cursor.getColumnIndex("glu"));
            //血糖(单位:mg/dl)
            glu.GLUMG = cursor.getString(cursor.getColumnIndex("glu_mg"));
            glu.TIME = cursor.getString(cursor.getColumnIndex("time"));
            glu.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(glu);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    /**
     * 根据查询天数，获取血糖天数据
     *
     * @param userId
     * @param days   查询最近多少天，如最近30天那么days就是30
     * @return
     */
    public List<BaseData.GLU> getGLUDataByDay(String userId, int days) {
        // Returns null for a bad id; the window is built the same way as in getSPODataByDay.
        if (userId == null || userId.equals(""))
            return null;
        String sql = "select * from tb_glu where userID=?"
                + " and datetime(time) > datetime('now','-" + days + " day','localtime') ORDER BY time DESC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.GLU> list = new ArrayList<BaseData.GLU>();
        // The descending query read backward gives an oldest-first list.
        cursor.moveToLast();
        do {
            BaseData.GLU glu = new BaseData.GLU();
            glu.id = cursor.getInt(cursor.getColumnIndex("ID"));
            glu.GLU = cursor.getString(cursor.getColumnIndex("glu"));
            glu.GLUMG = cursor.getString(cursor.getColumnIndex("glu_mg"));
            glu.TIME = cursor.getString(cursor.getColumnIndex("time"));
            glu.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(glu);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    public void insertGLUData(BaseData.GLU glu, String userId) {
        // Returns without writing for a null or empty userId, a null reading or a closed write
        // handle.
        if (userId == null || userId.equals("")) return;
        if (glu == null) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        // A row with the same time from any user makes this insert skip.
        String sql = "select * from tb_glu where time= ?";
        Cursor cursor;
        cursor = sdbWrite.rawQuery(sql, new String[]{String.valueOf(glu.TIME)});
        if (cursor.getCount() > 0) return;
        cursor = sdbWrite.rawQuery("select * from tb_glu where userID= ?", new String[]{userId});
        if (cursor == null) return;
        // At 1000 or more glucose rows for the user, the first row the query returns is removed
        // before inserting.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            sdbWrite.execSQL("delete from tb_glu where ID=" + cursor.getInt(cursor.getColumnIndex("ID")));
        }
        cursor.close();
        sql = "insert into tb_glu( userID , glu , glu_mg , time , origin , glu_mg ) VALUES (?, ?, ?, ?, ?, ?)";
        Object[] param = new Object[]{
                userId, glu.GLU, glu.GLUMG, glu.TIME, glu.from, glu.GLUMG
        };
        sdbWrite.execSQL(sql, param);
    }

    public int getGLUCount(String userId) {
        // Guards on the read handle and counts through the write handle.
        if (sdbRead == null) return 0;
        if (sdbRead.isOpen() == false) return 0;
        Cursor cursor = sdbWrite.rawQuery(
                "select * from tb_glu where userID= ?", new String[]{String.valueOf(userId)});
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void delGLUbyID(int id) {
        // Removes only the glucose row with this ID.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_glu where ID=" + id);
    }

    /*
     *********************************************************************
     * 尿酸
     ********************************************************************
     */

    /**
     * 根据用户ID 获取该用户的尿酸数据
     *
     * @param userId
     * @return
     */
    public List<BaseData.UA> getUAData(String userId) {
        // Returns null for a bad id or no rows.
        if (userId == null || userId.equals("")) return null;
        String sql = "select * from tb_ua where userID = ? ORDER BY time ASC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.UA> list = new ArrayList<BaseData.UA>();
        // Ascending query walked from the last row back, so the list is newest first.
        cursor.moveToLast();
        do {
            BaseData.UA ua = new BaseData.UA();
            ua.id = cursor.getInt(cursor.getColumnIndex("ID"));
            //尿酸(单位:umol/L)
            ua.UA = cursor.getString(cursor.getColumnIndex("ua"));
            //尿酸(单位:mg/dL)
            ua.UA_MGDL = cursor.getString(cursor.getColumnIndex("ua_mgdl"));
            ua.TIME = cursor.getString(cursor.getColumnIndex("time"));
            ua.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(ua);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    /**
     * 根据查询天数，获取尿酸天数据
     *
     * @param userId
     * @param days   查询最近多少天，如最近30天那么days就是30
     * @return
     */
    public List<BaseData.UA> getUADataByDay(String userId, int days) {
        if (userId == null || userId.equals(""))
            return null;
        // The days window works as in getSPODataByDay, and a null or empty id returns null.
        String sql = "select * from tb_ua where userID=?"
                + " and datetime(time) > datetime('now','-" + days + " day','localtime') ORDER BY time DESC";

        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.UA> list = new ArrayList<BaseData.UA>();
        // The descending query read backward gives an oldest-first list.
        cursor.moveToLast();
        do {
            BaseData.UA ua = new BaseData.UA();
            ua.id = cursor.getInt(cursor.getColumnIndex("ID"));
            ua.UA = cursor.getString(cursor.getColumnIndex("ua"));
            ua.UA_MGDL = cursor.getString(cursor.getColumnIndex("ua_mgdl"));
            ua.TIME = cursor.getString(cursor.getColumnIndex("time"));
            ua.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(ua);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    public void insertUAData(BaseData.UA ua, String userId) {
        // Returns without writing for a null or empty userId, a null reading or a closed write
        // handle.
        if (userId == null || userId.equals("")) return;
        if (ua == null) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        // A row with the same time from any user makes this insert skip.
        String sql = "select * from tb_ua where time= ?";
        Cursor cursor;
        cursor = sdbWrite.rawQuery(sql, new String[]{String.valueOf(ua.TIME)});
        if (cursor.getCount() > 0) return;
        cursor = sdbWrite.rawQuery("select * from tb_ua where userID= ?", new String[]{userId});
        if (cursor == null) return;
        // At 1000 or more uric acid rows for the user, one row, the first the query returns, is
        // removed.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            sdbWrite.execSQL("delete from tb_ua where ID=" + cursor.getInt(cursor.getColumnIndex("ID")));
        }
        cursor.close();
        sql = "insert into tb_ua( userID , ua , ua_mgdl , time , origin , ua_mgdl ) VALUES (?, ?, ?, ?, ?, ?)";
        Object[] param = new Object[]{
                userId, ua.UA, ua.UA_MGDL, ua.TIME, ua.from, ua.UA_MGDL
        };
        sdbWrite.execSQL(sql, param);
    }

    public int getUACount(String userId) {
        // Guards on the read handle and counts through the write handle.
        if (sdbRead == null) return 0;
        if (sdbRead.isOpen() == false) return 0;
        Cursor cursor = sdbWrite.rawQuery(
                "select * from tb_ua where userID= ?", new String[]{String.valueOf(userId)});
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void delUAbyID(int id) {
        // Removes only the uric acid row with this ID.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_ua where ID=" + id);
    }
    /*
     *********************************************************************
     * 尿酸 end
     *********************************************************************/

    /*
     *********************************************************************
     * 总胆固醇
     *********************************************************************
     */

    /**
     * 根据用户ID 获取该用户的总胆固醇数据
     *
     * @param userId
     * @return
     */
    public List<BaseData.CHOL> getCHOLData(String userId) {
        // Returns null for a bad id or no rows.
        if (userId == null || userId.equals("")) return null;
        String sql = "select * from tb_chol where userID = ? ORDER BY time ASC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.CHOL> list = new ArrayList<BaseData.CHOL>();
        // Ascending query walked from the last row back, so the list is newest first.
        cursor.moveToLast();
        do {
            BaseData.CHOL chol = new BaseData.CHOL();
            chol.id = cursor.getInt(cursor.getColumnIndex("ID"));
            //总胆固醇(单位:mmol/L)
            chol.CHOL = cursor.getString(cursor.getColumnIndex("chol"));
            //总胆固醇(单位:mg/dL)
            chol.CHOL_MGDL = cursor.getString(cursor.getColumnIndex("chol_mgdl"));
            chol.TIME = cursor.getString(cursor.getColumnIndex("time"));
            chol.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(chol);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    /**
     * 根据查询天数，获取总胆固醇天数据
     *
     * @param userId
     * @param days   查询最近多少天，如最近30天那么days就是30
     * @return
     */
    public List<BaseData.CHOL> getCHOLDataByDay(String userId, int days) {
        if (userId == null || userId.equals("")) return null;
        // The days window works as in getSPODataByDay; a null or empty id returns null.
        String sql = "select * from tb_chol where userID=?"
                + " and datetime(time) > datetime('now','-" + days + " day','localtime') ORDER BY time DESC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.CHOL> list = new ArrayList<BaseData.CHOL>();
        // The descending query read backward gives an oldest-first list.
        cursor.moveToLast();
        do {
            BaseData.CHOL chol = new BaseData.CHOL();
            chol.id = cursor.getInt(cursor.getColumnIndex("ID"));
            chol.CHOL = cursor.getString(cursor.getColumnIndex("chol"));
            chol.CHOL_MGDL = cursor.getString(cursor.getColumnIndex("chol_mgdl"));
            chol.TIME = cursor.getString(cursor.getColumnIndex("time"));
            chol.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(chol);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    public void insertCHOLData(BaseData.CHOL chol, String userId) {
        // Returns without writing for a null or empty userId, a null reading or a closed write
        // handle.
        if (userId == null || userId.equals("")) return;
        if (chol == null) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        // A row with the same time from any user makes this insert skip.
        String sql = "select * from tb_chol where time= ?";
        Cursor cursor;
        cursor = sdbWrite.rawQuery(sql, new String[]{String.valueOf(chol.TIME)});
        if (cursor.getCount() > 0) return;
        cursor = sdbWrite.rawQuery("select * from tb_chol where userID= ?", new String[]{userId});
        if (cursor == null) return;
        // At 1000 or more cholesterol rows for the user, one row, the first the query returns, is
        // removed.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            sdbWrite.execSQL("delete from tb_chol where ID=" + cursor.getInt(cursor.getColumnIndex("ID")));
        }
        cursor.close();
        sql = "insert into tb_chol( userID , chol , chol_mgdl , time , origin , chol_mgdl ) VALUES (?, ?, ?, ?, ?, ?)";
        Object[] param = new Object[]{
                userId, chol.CHOL, chol.CHOL_MGDL, chol.TIME, chol.from, chol.CHOL_MGDL
        };
        sdbWrite.execSQL(sql, param);
    }

    public int getCHOLCount(String userId) {
        // Guards on the read handle and counts through the write handle.
        if (sdbRead == null) return 0;
        if (sdbRead.isOpen() == false) return 0;
        Cursor cursor = sdbWrite.rawQuery(
                "select * from tb_chol where userID= ?", new String[]{String.valueOf(userId)});
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void delCHOLbyID(int id) {
        // Removes only the cholesterol row with this ID.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_chol where ID=" + id);
    }
    /*
     *********************************************************************
     * 总胆固醇 end
     *********************************************************************/
    /*
     *********************************************************************
     * 体重 weight
     ********************************************************************
     */

    /**
     * 根据用户ID 获取该用户的体重数据
     *
     * @param userId
     * @return
     */
    public List<BaseData.WEIGHT> getWeightData(String userId) {
        // Returns null for a bad id or no rows.
        if (userId == null || userId.equals("")) return null;
        String sql = "select * from tb_WEIGHT where userID = ? ORDER BY time ASC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.WEIGHT> list = new ArrayList<BaseData.WEIGHT>();
        // Ascending query walked from the last row back, so the list is newest first.
        cursor.moveToLast();
        do {
            BaseData.WEIGHT weight = new BaseData.WEIGHT();
            weight.id = cursor.getInt(cursor.getColumnIndex("ID"));
            //体重 (KG)
            weight.WEIGHT = cursor.getString(cursor.getColumnIndex("weight"));
            //BMI（体质指数 Body Mass Index）
            weight.BMI = cursor.getString(cursor.getColumnIndex("bmi"));
            weight.TIME = cursor.getString(cursor.getColumnIndex("time"));
            weight.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(weight);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    /**
     * 根据查询天数，获取体重天数据
     *
     * @param userId
     * @param days   查询最近多少天，如最近30天那么days就是30
     * @return
     */
    public List<BaseData.WEIGHT> getWeightDataByData(String userId, int days) {
        if (userId == null || userId.equals("")) return null;
        // This query sorts ascending, and the loop walks back from the last row, so the list is
        // newest first, the reverse of the other ...ByDay readers. With days = 30, only rows newer
        // than 30 days before now in local time are included.
        String sql = "select * from tb_WEIGHT where userID=?"
                + " and datetime(time) > datetime('now','-" + days + " day','localtime') ORDER BY time ASC";
        Cursor cursor = sdbRead.rawQuery(sql, new String[]{userId});
        if (cursor == null || cursor.getCount() <= 0) return null;
        List<BaseData.WEIGHT> list = new ArrayList<BaseData.WEIGHT>();
        cursor.moveToLast();
        do {
            BaseData.WEIGHT weight = new BaseData.WEIGHT();
            weight.id = cursor.getInt(cursor.getColumnIndex("ID"));
            weight.WEIGHT = cursor.getString(cursor.getColumnIndex("weight"));
            weight.BMI = cursor.getString(cursor.getColumnIndex("bmi"));
            weight.TIME = cursor.getString(cursor.getColumnIndex("time"));
            weight.from = cursor.getString(cursor.getColumnIndex("origin"));
            list.add(weight);
        } while (cursor.moveToPrevious());
        cursor.close();
        return list;
    }

    public void insertWEIGHTData(BaseData.WEIGHT weight, String userId) {
        // Returns without writing for a null or empty userId, a null reading or a closed write
        // handle.
        if (userId == null || userId.equals("")) return;
        if (weight == null) return;
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        // A row with the same time from any user makes this insert skip.
        String sql = "select * from tb_WEIGHT where time= ?";
        Cursor cursor;
        cursor = sdbWrite.rawQuery(sql, new String[]{String.valueOf(weight.TIME)});
        if (cursor.getCount() > 0) return;
        cursor = sdbWrite.rawQuery("select * from tb_WEIGHT where userID= ?", new String[]{userId});
        if (cursor == null) return;
        // At 1000 or more weight rows for the user, one row, the first the query returns, is
        // removed.
        if (cursor.getCount() > DATA_RECORD_MAX) {
            cursor.moveToFirst();
            sdbWrite.execSQL("delete from tb_WEIGHT where ID=" + cursor.getInt(cursor.getColumnIndex("ID")));
        }
        cursor.close();
        // weight and bmi are stored as the strings given, without any conversion.
        sql = "insert into tb_WEIGHT( userID , weight , bmi , time , origin ) VALUES (?, ?, ?, ?, ?)";
        Object[] param = new Object[]{
                userId, weight.WEIGHT, weight.BMI, weight.TIME, weight.from
        };
        sdbWrite.execSQL(sql, param);
    }

    public int getWEIGHTCount(String userId) {
        // Guards on the read handle and counts through the write handle.
        if (sdbRead == null) return 0;
        if (sdbRead.isOpen() == false) return 0;
        Cursor cursor = sdbWrite.rawQuery(
                "select * from tb_WEIGHT where userID= ?", new String[]{String.valueOf(userId)});
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void delWEIGHTbyID(int id) {
        // Removes only the weight row with this ID.
        if (sdbWrite == null) return;
        if (sdbWrite.isOpen() == false) return;
        sdbWrite.execSQL("delete from tb_WEIGHT where ID=" + id);
    }
    /*
     *********************************************************************
     * 体重 end
     *********************************************************************/
}
