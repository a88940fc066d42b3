/*
 * Keeps up to ten recent account names with their passwords, newest first, both in memory and in a
 * file named from the package name. The file is encrypted twice, first with a fixed key and then
 * with a per-device key built from the IMEI code; loading undoes the two steps in reverse order.
 * saveAccount and removeAccount change the list and then rewrite the whole file. Only the first
 * getInstance call uses its context, which is when the file is loaded.
 */
package com.tortetro.sdkcore.model;

import android.content.Context;
import android.text.TextUtils;

import com.tortetro.sdkcore.util.Codecs;
import com.tortetro.sdkcore.util.ShareUtil;
import com.tortetro.sdkcore.util.SnailUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountListCache {

	/**
	 * 缓存的用户账号信息,保存十条
	 */
	private List<Account> accounts;

	private String accountKey;

	private static AccountListCache instance;

	public static AccountListCache getInstance(Context context) {
		if (instance == null)
			instance = new AccountListCache(context);

		return instance;
	}

	/**
	 * Forces the device key to exactly 16 characters: a 10-character id gets six "a" appended, and
	 * a longer one is cut to its first 16.
	 */
	private AccountListCache(Context context) {
		accountKey = SnailUtil.getIMEICode(context);
		if(TextUtils.isEmpty(accountKey)) {
			accountKey = "SnAiLl234567890l";
		}
		if (accountKey.length() <= 16) {
			while (accountKey.length() < 16) {
				accountKey += "a";
			}
		} else {
			accountKey = accountKey.substring(0, 16);
		}

		accounts = new ArrayList<Account>();
		initAccounts(context);
	}

	/**
	 * 初始化保存的最近一次登录的账户及标识。
	 */
	private void initAccounts(Context context) {

		// A missing file leaves the list empty. If decryption or parsing fails, the error is
		// printed and the list keeps whatever entries were added before the failure.
		String accountstr = ShareUtil.readFile(context, getFileName(context),
				null);
		if (TextUtils.isEmpty(accountstr)) {

			return;
		}

		try {

			accountstr = Codecs.aesDecryptHex(accountstr, accountKey);
			accountstr = Codecs.aesDecryptHex(accountstr,
					"SnAiLl234567890l");
			JSONArray array = new JSONArray(accountstr);

			accounts.clear();

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);
				Account acc = new Account();

				acc.accountName = obj.getString("a");
				// optString gives "" when the password field is missing, whereas a missing name
				// throws and stops loading.
				acc.password = obj.optString("p");

				accounts.add(acc);
			}
		} catch (Exception e) {

			e.printStackTrace();
			return;
		}
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	/**
	 * 保存以及当前的帐号的相关信息
	 * 
	 * @param account
	 *            用户名
	 * @param password
	 *            加密的密码
	 */
	public void saveAccount(Context context, String account, String password) {
		// 判断在最近登录列表中是否也存在当前用户,并找到对应的列表标识
		Account acc = null;

		for (int i = 0; i < accounts.size(); i++) {

			// Moves an existing entry to the front instead of adding a duplicate, so names stay
			// unique and the newest login is at index 0.
			if (account.equals(accounts.get(i).accountName)) {

				acc = accounts.remove(i);
				break;
			}
		}

		if (acc == null) {
			acc = new Account();
		}

		acc.accountName = account;
		acc.password = password;

		accounts.add(0, acc);

		save(context);
	}

	/**
	 * Returns "" when the name is not in the list.
	 */
	public String getPassword(String account) {

		for (int i = 0; i < accounts.size(); i++) {

			if (account.equals(accounts.get(i).accountName)) {

				return accounts.get(i).password;
			}
		}
		return "";
	}

	public void removeAccount(Context context, String account) {

		for (int i = 0; i < accounts.size(); i++) {

			if (account.equals(accounts.get(i).accountName)) {
				accounts.remove(i);
				break;
			}
		}

		save(context);
	}

	private void save(Context context) {
		try {

			JSONArray jArr = new JSONArray();
			for (int i = 0; i < accounts.size(); i++) {

				// Only the first ten entries are written to the file.
				if (i >= 10) {
					accounts.remove(i);
					continue;
				}

				try {
					Account acc = accounts.get(i);

					JSONObject jobj = new JSONObject();
					jobj.put("a", acc.accountName);
					jobj.put("p", acc.password);

					jArr.put(jobj);

				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			// Encrypts in the reverse order of initAccounts, fixed key first and device key
			// second, so loading must decrypt with the device key first.
			String saveStr = jArr.toString();
			saveStr = Codecs.aesEncryptHex(saveStr,
					"SnAiLl234567890l");
			saveStr = Codecs.aesEncryptHex(saveStr,
					accountKey);
			ShareUtil.saveFile(context, getFileName(context), saveStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取到获取的存储文件名
	 * 
	 * @param context
	 *            上下文
	 * @return 文件名
	 */
	public String getFileName(Context context) {
		// The name does not depend on the account, so all cached accounts share one file per
		// package.
		return context.getPackageName() + "_" + "p_n_array";
	}

	public static class Account {
		public String accountName;
		public String password;
	}
}
