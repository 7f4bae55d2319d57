/*
 * Defines the app's SQLite schema: a user table and one table per measurement type, given as
 * create statements and column-name constants. onCreate builds all ten tables in their newest
 * layout on a fresh install. onUpgrade brings an older file forward stage by stage and advances
 * oldVersion after each stage, so one call can run several stages. The last stage rebuilds nine
 * tables, all except tb_WEIGHT. For each one it renames the table to tmp, creates the new layout,
 * copies the rows across and drops tmp.
 */
package com.fennolor.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The framework calls onCreate or onUpgrade when the database is opened, depending on the version
 * stored in the file compared with SQL_DATABASEVERSION.
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * Name of the database file that SQLiteOpenHelper opens in the app's database directory.
	 */
	public static final String SQL_DATABASENAME = "CreativeDataBase";
	/**
	 * Raising this number makes the framework call onUpgrade on the next open, with the stored
	 * version as oldVersion.
	 */
	public static final int SQL_DATABASEVERSION = 4;


	/**
	 * The current 28-column user table. upDateUserTable names every column in its insert, so any
	 * column added here must also be added and given a value there.
	 */
	public static String newString = "create table tb_user( userID integer, name varchar(100), username varchar(100), "
		+ "userpwd varchar(20), " + "bloodType varchar(2), city varchar(200), country varchar(40), ctyId varchar(10), "
		+ "dataURL varchar(100), " + "address varchar(200), district varchar(100), "
		+ "homePhone varchar(20), officePhone varchar(20), province varchar(100), remark varchar(400), "
		+ "email varchar(50), " + "mobilePhone varchar(15), QQNumber varchar(20), "
		+ "WeChar varchar(15), WeiBo varchar(50), " + "sex varchar(2), birthday varchar(50), "
		+ "height varchar(5), weight varchar(5), " + "time varchar(50), "
		+ "islogin varchar(1), isLastLogin varchar(1), " + "allergy string(400))";

	/**
	 * The earlier 13-column user layout. upDateUserTable's insert maps old rows onto this column
	 * order, with id landing in userID.
	 */
	public static String oldString = "create table tb_user( id varchar(30), name varchar(20), userpwd varchar(20), "
		+ "email varchar(50), mobilePhone varchar(15), sex varchar(2), birthday varchar(50), "
		+ "height varchar(5), weight varchar(5), time varchar(50), "
		+ "islogin varchar(1), isLastLogin varchar(1), allergy string(400))";
	/**
	 * Shared by onCreate and upDateUserTable, so a new install and an upgraded file end up with
	 * the same user layout.
	 */
	public static final String SQL_CREATE_USER = newString;

	public static final String SQL_T_USER_TABLENAME = "tb_user";
	public static final String SQL_T_USER_NAME = "name";
	public static final String SQL_T_USER_USERNAME = "username";
	public static final String SQL_T_USER_PASSWD = "userpwd";
	public static final String SQL_T_USER_EMAIL = "email";
	public static final String SQL_T_USER_PHNUM = "mobilePhone";
	public static final String SQL_T_USER_TIME = "time";
	public static final String SQL_T_USER_LOGIN_LOGIN = "islogin";
	public static final String SQL_T_USER_LOGIN_LAST = "isLastLogin";
	public static final String SQL_T_USER_HEIGHT = "height";
	public static final String SQL_T_USER_WEIGHT = "weight";
	public static final String SQL_T_USER_BIRTHDAY = "birthday";
	public static final String SQL_T_USER_SEX = "sex";
	public static final String SQL_T_USER_ALLERGY = "allergy";
	public static final String SQL_T_USER_USERID = "userID";
	public static final String SQL_T_USER_BLOODTYPE = "bloodType";
	public static final String SQL_T_USER_CITY = "city";
	public static final String SQL_T_USER_COUNTRY = "country";
	public static final String SQL_T_USER_CTYID = "ctyId";
	public static final String SQL_T_USER_DATAURL = "dataURL";
	public static final String SQL_T_USER_ADDRESS = "address";
	public static final String SQL_T_USER_DISTRICT = "district";
	public static final String SQL_T_USER_HOMEPHONE = "homePhone";
	public static final String SQL_T_USER_OFFICPHOEE = "officePhone";
	public static final String SQL_T_USER_PROVINCE = "province";
	public static final String SQL_T_USER_REMARK = "remark";
	public static final String SQL_T_USER_QQ = "QQNumber";
	public static final String SQL_T_USER_WECHAT = "WeChar";
	public static final String SQL_T_USER_WEIBO = "WeiBo";

	/**
	 * 创建血压数据库
	 */
	public static final String SQL_CREATE_PRE_V1 = "create table tb_NIBP( ID integer primary key autoincrement, "
		+ "username varchar(20), sys varchar(5), dia varchar(5), pr varchar(5), rank varchar(5), time varchar(50), "
		+ "origin varchar(30)) ";
	/**
	 * Differs from the first layout only in its second column, userID instead of username. Because
	 * the upgrade copies with select *, which matches by position, old username values end up in
	 * userID. SQLite does not enforce varchar lengths, so longer values are kept as they are.
	 */
	public static final String SQL_CREATE_NIBP_V2 = "create table tb_NIBP( ID integer primary key autoincrement, "
		+ "userID varchar(5), sys varchar(5), dia varchar(5), pr varchar(5), rank varchar(5), time varchar(50), "
		+ "origin varchar(30)) ";
	public static final String SQL_T_NIBP_TABLENAME = "tb_NIBP";
	public static final String SQL_T_NIBP_SYST = "sys";
	public static final String SQL_T_NIBP_DIAS = "dia";
	public static final String SQL_T_NIBP_PR = "pr";
	public static final String SQL_T_NIBP_RANK = "rank";
	public static final String SQL_T_NIBP_TIME = "time";
	public static final String SQL_T_NIBP_FROM = "origin";

	/**
	 * 创建血糖数据库
	 */
	public static final String SQL_CREATE_GUL_V1 = "create table tb_glu( id integer primary key autoincrement, "
		+ "username varchar(30), glu varchar(10), time varchar(50), origin varchar(30))";
	/**
	 * Adds a sixth column, glu_mg, to the first layout, so rows copied from a five-column glucose
	 * table need one extra value.
	 */
	public static final String SQL_CREATE_GLU_V2 = "create table tb_glu( ID integer primary key autoincrement, "
		+ "userID varchar(5), glu varchar(10), time varchar(50), origin varchar(30), glu_mg varchar(10))";
	public static final String SQL_T_GLU_TABLENAME = "tb_glu";
	public static final String SQL_T_GLU_GLU = "glu";
	public static final String SQL_T_GLU_TIME = "time";
	public static final String SQL_T_GLU_FROM = "origin";
	public static final String SQL_T_GLU_GLUMG = "glu_mg";

	/**
	 * 创建血氧数据库
	 */
	public static final String SQL_CREATE_SPO2_WAVE_V1 = "create table tb_SpO2_wave( id integer primary key autoincrement, "
		+ "username varchar(30), path varchar(100), origin varchar(30))";
	/**
	 * This and the V2 layouts for sampling, ECG and temperature keep the column count of their
	 * first layouts. That is why their upgrade helpers copy with a plain select *.
	 */
	public static final String SQL_CREATE_SPO2_WAVE_V2 = "create table tb_SpO2_wave( ID integer primary key autoincrement, "
		+ "userID varchar(5), path varchar(100), origin varchar(30))";
	public static final String SQL_T_SPO2_WAVE_PATH = "path";
	public static final String SQL_T_SPO2_WAVE_FROM = "origin";
	public static final String SQL_T_SPO2_WAVE_TABLENAME = "tb_SpO2_wave";

	public static final String SQL_CREATE_SPO2_V1 = "create table tb_SpO2_sampling( id integer primary key autoincrement, "
		+ "username varchar(30), spo varchar(3), pr varchar(3), " + "pi varchar(5), time varchar(50), origin varchar(30))";
	public static final String SQL_CREATE_SPO2_V2 = "create table tb_SpO2_sampling( ID integer primary key autoincrement, "
		+ "userID varchar(5), spo varchar(3), pr varchar(3), " + "pi varchar(5), time varchar(50), origin varchar(30))";
	public static final String SQL_T_SPO2_TABLENAME = "tb_SpO2_sampling";
	public static final String SQL_T_SPO2_SPO = "spo";
	public static final String SQL_T_SPO2_PR = "pr";
	public static final String SQL_T_SPO2_PI = "pi";
	public static final String SQL_T_SPO2_TIME = "time";
	public static final String SQL_T_SPO2_FROM = "origin";

	/**
	 * 创建心率数据库
	 */
	public static final String SQL_CREATE_ECG_V1 = "create table tb_ECG( id integer primary key autoincrement, "
		+ "username varchar(30), path varchar(100), rank varchar(2), origin varchar(30))";
	public static final String SQL_CREATE_ECG_V2 = "create table tb_ECG( ID integer primary key autoincrement, "
		+ "userID varchar(5), path varchar(100), rank varchar(2), origin varchar(30))";
	public static final String SQL_T_ECG_TABLENAME = "tb_ECG";
	public static final String SQL_T_ECG_PATH = "path";
	public static final String SQL_T_ECG_RANK = "rank";
	public static final String SQL_T_ECG_FROM = "origin";

	/**
	 * 创建体温数据库
	 */
	public static final String SQL_CREATE_TEMP_V1 = "create table tb_temperature( id integer primary key autoincrement, "
		+ "username varchar(30), temp1 varchar(10), temp2 varchar(10), time varchar(50), origin varchar(30))";
	public static final String SQL_CREATE_TEMP_V2 = "create table tb_temperature( ID integer primary key autoincrement, "
		+ "userID varchar(5), temp1 varchar(10), temp2 varchar(10), time varchar(50), origin varchar(30))";
	public static final String SQL_T_TEMP_TABLENAME = "tb_temperature";
	public static final String SQL_T_TEMP_TEMP1 = "temp1";
	public static final String SQL_T_TEMP_TEMP2 = "temp2";
	public static final String SQL_T_TEMP_TIME = "time";
	public static final String SQL_T_TEMP_FROM = "origin";

	/**
	 * 体重数据库
	 */


	public static final String SQL_CREATE_WEIGHT= "create table tb_WEIGHT( ID integer primary key autoincrement, "
		+ "userID varchar(5), weight varchar(10), bmi varchar(10), time varchar(50), origin varchar(30))";
	/**
	 * tb_WEIGHT has only this one layout. It is created either by onCreate or by the version 1
	 * stage of onUpgrade, and the version 3 to 4 stage does not rebuild it.
	 */
	public static final String SQL_T_WEIGHT_TABLENAME = "tb_WEIGHT";
	public static final String SQL_T_WEIGHT_WEIGHT = "weight";
	public static final String SQL_T_WEIGHT_BMI = "bmi";
	public static final String SQL_T_WEIGHT_TIME = "time";
	public static final String SQL_T_WEIGHT_FROM = "origin";



	/**
	 * 创建尿酸数据库
	 */
	public static final String SQL_CREATE_UA_V1 = "create table tb_ua( id integer primary key autoincrement, "
		+ "username varchar(30), ua varchar(10), time varchar(50), origin varchar(30))";
	/**
	 * ua_mgdl is the column that the first UA layout lacks; upDateUATable fills it with ''.
	 */
	public static final String SQL_CREATE_UA_V2 = "create table tb_ua( ID integer primary key autoincrement, "
		+ "userID varchar(5), ua varchar(10), time varchar(50), origin varchar(30), ua_mgdl varchar(10))";
	public static final String SQL_T_UA_TABLENAME = "tb_ua";
	public static final String SQL_T_UA_UA = "ua";
	public static final String SQL_T_UA_TIME = "time";
	public static final String SQL_T_UA_FROM = "origin";
	public static final String SQL_T_UA_UA_MG = "ua_mgdl";


	/**
	 * 创建胆固醇数据库
	 */
	public static final String SQL_CREATE_CHOL_V1 = "create table tb_chol( id integer primary key autoincrement, "
		+ "username varchar(30), chol varchar(10), time varchar(50), origin varchar(30))";
	/**
	 * chol_mgdl is the column that the first CHOL layout lacks; upDateCHOLTable fills it with ''.
	 */
	public static final String SQL_CREATE_CHOL_V2 = "create table tb_chol( ID integer primary key autoincrement, "
		+ "userID varchar(5), chol varchar(10), time varchar(50), origin varchar(30), chol_mgdl varchar(10))";
	public static final String SQL_T_CHOL_TABLENAME = "tb_chol";
	public static final String SQL_T_CHOL_CHOL = "chol";
	public static final String SQL_T_CHOL_TIME = "time";
	public static final String SQL_T_CHOL_FROM = "origin";
	public static final String SQL_T_CHOL_CHOL_MG = "chol_mgdl";

	/**
	 * 共用字段
	 */
	public static final String SQL_PUBLIC_FILED_ID = "id";
	public static final String SQL_PUBLIC_USERSEXM = "M";
	public static final String SQL_PUBLIC_USERSEXW = "F";
	public static final String SQL_PUBLIC_DEFAULTYES = "Y";
	public static final String SQL_PUBLIC_DEFAULTNO = "N";

	public MySQLiteOpenHelper(Context context) {
		// A null cursor factory makes queries return the default cursor type.
		super(context, SQL_DATABASENAME, null, SQL_DATABASEVERSION);

	}

	/**
	 * Runs only for a file with no tables yet and creates them directly in their newest layout.
	 * None of the statements refers to another table, so their order does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("建立数据库");
		db.execSQL(SQL_CREATE_USER);
		db.execSQL(SQL_CREATE_NIBP_V2);
		db.execSQL(SQL_CREATE_GLU_V2);
		db.execSQL(SQL_CREATE_SPO2_WAVE_V2);
		db.execSQL(SQL_CREATE_SPO2_V2);
		db.execSQL(SQL_CREATE_ECG_V2);
		db.execSQL(SQL_CREATE_TEMP_V2);
		db.execSQL(SQL_CREATE_WEIGHT);
		db.execSQL(SQL_CREATE_UA_V2);
		db.execSQL(SQL_CREATE_CHOL_V2);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("更新数据库" + "  " + oldVersion + "  " + newVersion);
		//从第一个版本第二个版本
		if (oldVersion == 1) {
			// Step from version 1 to 2: the only change is the new weight table.
			db.execSQL(SQL_CREATE_WEIGHT);
			// Advancing oldVersion lets a version 1 file fall through into the next stage in the
			// same call.
			oldVersion = 2;
		}
		//从第二个版本到第三个版本
		if (oldVersion == 2) {
			// Moves the glucose table aside as tb_glutemp before the six-column layout takes the
			// name tb_glu.
			String strRen = "ALTER TABLE " + SQL_T_GLU_TABLENAME + " RENAME TO " + SQL_T_GLU_TABLENAME
				+ "temp";
			db.execSQL(strRen);
			db.execSQL(SQL_CREATE_GLU_V2);
			// Copies the five old columns by position and adds '' as the sixth, glu_mg. The old
			// username column lands in userID.
			String strCopy = "INSERT INTO " + SQL_T_GLU_TABLENAME + " SELECT * ,'' FROM " + SQL_T_GLU_TABLENAME + "temp";
			db.execSQL(strCopy);
			oldVersion = 3;
		}

		// Runs whenever the version still differs after the stages above. For a version 1 or 2
		// file this comes after they have run, and for a version 3 file it runs directly.
		if (oldVersion != newVersion) {
			//从第三个版本到第四个版本
			try{

				// Every helper renames its table to tmp and drops tmp at the end, so each must
				// finish before the next one starts. The first failing statement throws, and the
				// helpers after it never run.
				upDateUserTable( db);
				upDateNIBPTable( db);

				upDateGLUTable( db);

				upDateSPO2_WAVE_Table( db);
				upDateSPO2Table(db);

				upDateECGTable( db);
				upDateTEMPTable( db);
				upDateUATable( db);
				upDateCHOLTable( db);

			}catch (SQLException e){
				System.out.println("数据库更新异常");

				e.printStackTrace();
				// Thrown on, so the upgrade is rolled back and the database stays at its old version.
				throw e;
			}
		}

	}

	/**
	 * The old UA table has five columns and the new one six, so select *,'' appends an empty
	 * ua_mgdl to each row. The copied ID values keep existing row ids.
	 */
	private void upDateUATable(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_UA_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_UA_V2);
		db.execSQL("insert into "+ SQL_T_UA_TABLENAME+" select *,'' from tmp");
		// Dropping tmp frees that name for the next helper's rename.
		db.execSQL("drop table tmp");
		System.out.println("UA数据库更新成功");
	}

	/**
	 * Same five-to-six column copy as for UA, with '' going into chol_mgdl.
	 */
	private void upDateCHOLTable(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_CHOL_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_CHOL_V2);
		db.execSQL("insert into "+ SQL_T_CHOL_TABLENAME+" select *,'' from tmp");
		db.execSQL("drop table tmp");
		System.out.println("CHOL数据库更新成功");
	}

	/**
	 * Both temperature layouts have six columns, so select * copies each row as it is, with
	 * username values landing in userID.
	 */
	private void upDateTEMPTable(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_TEMP_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_TEMP_V2);
		db.execSQL("insert into "+ SQL_T_TEMP_TABLENAME+" select * from tmp");
		db.execSQL("drop table tmp");
		System.out.println("TEMP数据库更新成功");
	}

	/**
	 * Both ECG layouts have five columns, so select * maps each old column onto the new one at the
	 * same position.
	 */
	private void upDateECGTable(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_ECG_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_ECG_V2);
		db.execSQL("insert into "+ SQL_T_ECG_TABLENAME+" select * from tmp");
		db.execSQL("drop table tmp");
		System.out.println("ECG数据库更新成功");
	}

	/**
	 * Both sampling layouts have seven columns; only the second column changes from username to
	 * userID.
	 */
	private void upDateSPO2Table(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_SPO2_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_SPO2_V2);
		db.execSQL("insert into "+ SQL_T_SPO2_TABLENAME+" select * from tmp");
		db.execSQL("drop table tmp");
		System.out.println("SPO2数据库更新成功");
	}

	/**
	 * Both wave layouts have four columns, so the positional copy needs no extra value.
	 */
	private void upDateSPO2_WAVE_Table(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_SPO2_WAVE_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_SPO2_WAVE_V2);
		db.execSQL("insert into "+ SQL_T_SPO2_WAVE_TABLENAME+" select * from tmp");
		db.execSQL("drop table tmp");
		System.out.println("SPO2_WAVE数据库更新成功");
	}


	/**
	 * By the time this runs, tb_glu already has six columns, either from the version 2 to 3 stage
	 * or from a version 3 file, so select * needs no extra value.
	 */
	private void upDateGLUTable(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_GLU_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_GLU_V2);
		db.execSQL("insert into "+ SQL_T_GLU_TABLENAME+" select * from tmp");
		db.execSQL("drop table tmp");
		System.out.println("GLU数据库更新成功");
	}

	/**
	 * Both NIBP layouts have eight columns. The ID column is copied too, so existing row ids are
	 * kept.
	 */
	private void upDateNIBPTable(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_NIBP_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_NIBP_V2);
		db.execSQL("insert into "+ SQL_T_NIBP_TABLENAME+" select * from tmp");
		db.execSQL("drop table tmp");
		System.out.println("NIBP数据库更新成功");
	}

	/**
	 * Unlike the other helpers, this insert lists its target columns, because the 13 old columns
	 * differ in count and order from the 28 new ones.
	 */
	private void upDateUserTable(SQLiteDatabase db) {
		db.execSQL("alter table "+ SQL_T_USER_TABLENAME+" rename to tmp");
		db.execSQL(SQL_CREATE_USER);
		// Old rows are copied into the columns of the same name (id into userID). The other 15
		// columns are filled with empty strings.
		db.execSQL("insert into "+ SQL_T_USER_TABLENAME+"(userID, name, userpwd, email, mobilePhone, sex, birthday, "
			+ "height, weight, time, islogin, isLastLogin, allergy, username, bloodType, city, country, ctyId, dataURL, "
			+ "address, district, homePhone, officePhone, province, remark, QQNumber, WeChar, WeiBo) "
			+ "select *,'','','','','','','','','','','','','','','' from tmp");
		db.execSQL("drop table tmp");
		System.out.println("User数据库更新成功");
	}
}
