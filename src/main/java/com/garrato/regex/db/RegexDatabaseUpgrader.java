/*
 * Sets up and upgrades an app's SQLite database through SQLiteOpenHelper. On first creation it
 * makes four text-only tables: tBank, tBankPhone, tRegexCreditCardType and tRegexCreditCard. When
 * the stored version is older, onUpgrade chooses one of two row sets by matching
 * CCM_Regex.ADWIN_API_KEY against two fixed strings. It then applies, in ascending order, each
 * numbered step the old database lacks, writing the opaque hex values exactly as given.
 */
package com.garrato.regex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrato.regex.CCM_Regex;

public class RegexDatabaseUpgrader extends SQLiteOpenHelper {
	
	/**
	 * SQLiteOpenHelper compares this version with the stored one, and a higher value here makes it
	 * call onUpgrade with the stored version as oldVersion.
	 */
	public RegexDatabaseUpgrader(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	// The tables and columns that the steps below write
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run again without error, and with no keys or unique constraints
		// a repeated insert adds a duplicate row. A new database gets empty tables here, because
		// the rows below are written only on upgrade.
		db.execSQL("CREATE TABLE IF NOT EXISTS tBank(BankCode TEXT, BankNameShort TEXT, BankName TEXT, BankTel TEXT, BankCCTel TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS tBankPhone(BankPhone TEXT, BankCode TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS tRegexCreditCardType(Phone TEXT, Regex TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS tRegexCreditCard(RepaymentDateRegex TEXT);");
	}

	// 数据库升级处理
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// At most one branch runs, and a key matching neither string writes nothing, although the
		// helper still records the new version.
		if (CCM_Regex.ADWIN_API_KEY.equals("YOUR_ADWIN_API_KEY_A")) {
			
			// These are separate ifs, not else-ifs, so steps accumulate: oldVersion 2 runs the <3,
			// <4 and <5 steps and skips this one. newVersion is never read.
			if (oldVersion < 2) {
				db.execSQL("INSERT INTO tBankPhone('BankPhone','BankCode') VALUES('606394a114c6343dd46fcf483fc3ac67','08c0c6d1245f182abc6187319fec9875');");
			}			
			
			if (oldVersion < 3) {
				// The BankCode here is repeated in the next tBankPhone row, which ties that phone
				// value to this bank row.
				db.execSQL("INSERT INTO tBank('BankCode','BankNameShort','BankName','BankTel','BankCCTel') VALUES('3a7e3047c243c476f6d9bd4916c2b45b','188d5b76dfae12a757e7f1a4c016e011','188d5b76dfae12a757e7f1a4c016e011','','');");
				db.execSQL("INSERT INTO tBankPhone('BankPhone','BankCode') VALUES('ebc26d9adffb1f54f8f331d3b25ab275','3a7e3047c243c476f6d9bd4916c2b45b');");
				// This Phone value is shared with the tBankPhone row below and is the key that
				// step 5 updates.
				db.execSQL("INSERT INTO tRegexCreditCardType('Phone','Regex') VALUES('a40d3d0cac7a1a0978d735ff6985be2e','15829ea177b476a4ff20e604f368ce659d24e1593c87b7010dfb264da531b41f61e38580b4cdd29e841ceb21f6c5fd7c');");
				db.execSQL("INSERT INTO tBankPhone('BankPhone','BankCode') VALUES('a40d3d0cac7a1a0978d735ff6985be2e','e60c11c4ad88e2c409ecf62d0711470a');");
			}
			
			if (oldVersion < 4) {
				db.execSQL("INSERT INTO tBankPhone('BankPhone','BankCode') VALUES('8d335e3d004947affb0908e0aff904ae','cb90ac6cddb1e5ad4001532fd0e3274f');");
			}
			
			if (oldVersion < 5) {
				// If no row has this Phone value, the update changes nothing and raises no error.
				db.execSQL("UPDATE tRegexCreditCardType SET Regex='f1775cd183659b537955dce1e37bea2f8071bc8ba06d54ea7cc4417ad8171cd407cd6c06ed6b7fc1690c62c689f7ad2f' WHERE Phone='a40d3d0cac7a1a0978d735ff6985be2e';");
				// Only rows holding exactly the old value are replaced, and rows with any other
				// value stay unchanged.
				db.execSQL("UPDATE tRegexCreditCard SET RepaymentDateRegex = '3590d1cc8eeaae9a7c84489160c8a1874b5577ee21aacc5c3e67f1da6752c2103ee95022d6d47b7dcc79e50cbbcd5ad2c62fbfbbca4d676d237fc4bc0c3070ced4ccae7f55dcc894a8a41cb5a2b91f19' WHERE RepaymentDateRegex ='3590d1cc8eeaae9a7c84489160c8a187c56d89c5aaad032f21cb7e3568832fe76ebb9470e53a9c6a370d5315a6720265e9f3b79c475cdb136772a5fa7ca0600c';");
			}
			
		} else if (CCM_Regex.ADWIN_API_KEY.equals("YOUR_ADWIN_API_KEY_B")) {
		
			// The second row set follows the same four steps with its own values.
			if (oldVersion < 2) {
				db.execSQL("INSERT INTO tBankPhone('BankPhone','BankCode') VALUES('25d7377d9ac56e21a3774d5e44547a56','3f0165ad3009a0e90732c3ef17852c6f');");
			}
							
			if (oldVersion < 3) {
				db.execSQL("INSERT INTO tBank('BankCode','BankNameShort','BankName','BankTel','BankCCTel') VALUES('e52c5e13f8989515a17a393aa90f035c','e050bf644711202f5f08384075ec5d36','e050bf644711202f5f08384075ec5d36','462ae969b4d919686845d095e91e0df9','');");
				db.execSQL("INSERT INTO tBankPhone('BankPhone','BankCode') VALUES('5d494a5744f58abf3acefcd5486bab9e','e52c5e13f8989515a17a393aa90f035c');");
				db.execSQL("INSERT INTO tRegexCreditCardType('Phone','Regex') VALUES('0cf3f21e29d6430050c4c7925d67643b','1edfda3b5e3dcf39a8a3609e9e583687c6ae7139ec9166b7e59004607392745241614675a8f014f80732a49ab486ea2e');");
				db.execSQL("INSERT INTO tBankPhone('BankPhone','BankCode') VALUES('0cf3f21e29d6430050c4c7925d67643b','307302bfc3e74adbcdf78bf5d08ba86c');");
			}
							
			if (oldVersion < 4) {
				db.execSQL("INSERT INTO tBankPhone('BankPhone','BankCode') VALUES('7f0961d752e9982df21b2027c0b1e262','15a484f61af98d50ff1e68b18fca3d70');");
			}
			
			if (oldVersion < 5) {
				// This targets the Phone value inserted at step 3 of this branch.
				db.execSQL("UPDATE tRegexCreditCardType SET Regex='f1173e8388460539ee592538b35539f2b1314d345adde7c78360b920ce6f538abd17c2193e03241e39d8f34a93495351' WHERE Phone='0cf3f21e29d6430050c4c7925d67643b';");
				db.execSQL("UPDATE tRegexCreditCard SET RepaymentDateRegex = 'd512e850440e534845214c5fc61406c34d9863ab57fecf7bb481f33b7cfb8c8028e7dc52d2e768d44e37dbb876063b0cee5a4b64065f73673dc280dd6dcbbe620749e9758c81e3d87ef8f14199abb08d' WHERE RepaymentDateRegex ='d512e850440e534845214c5fc61406c3bcd002a61740caac1cacc3d9e270718df18aceaf19aea3fa5e6e4395f581f84f8c281e806e22410e9801f3fd3b85cf01';");
			}			
		}
	}

}
