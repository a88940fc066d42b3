/*
 * Holds the voucher groups shown in the UI, as an array of string maps, plus a phone number, in
 * one shared instance. initTickets turns a response made of a "header" column list and "data" rows
 * into one map per group. The getters then read the groups whose "selected" value is "1" to total
 * the chosen amount, join names, decide whether SMS is needed and pick a voucher id. A group whose
 * vouchers include a type-2 entry keeps them as a JSON string under "list", each voucher with its
 * own "selected" flag. The summing and lookup methods iterate tickets directly, so initTickets or
 * setTickets must run first.
 */
package com.tortetro.sdkcore.model;

import android.text.TextUtils;

import com.tortetro.sdkcore.util.JSONHelper;
import com.tortetro.sdkcore.util.LogUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 类描述：全局代金券信息，展示UI使用
 */
public class SnailTicketCache {

	private static SnailTicketCache me = null;

	private HashMap<String, String>[] tickets;
	private String tel;

	public static synchronized SnailTicketCache getInstance() {

		if (me == null) {
			me = new SnailTicketCache();
		}
		return me;
	}

	private SnailTicketCache(){

	}

	/**
	 * True only when at least one group is cached.
	 */
	public boolean hasData(){

		if (tickets != null && tickets.length > 0) {

			return true;
		}else{
			return false;
		}
	}

	public void clear(){

		tickets = null;
	}

	public void initTickets(JSONObject json, String sTel) throws JSONException {
		try {
			// Resets tel and tickets first, so an empty header or empty data leaves no groups and
			// an empty tel. Any parsing failure, including a missing key, is rethrown as a
			// JSONException carrying the whole response text.
			this.tel = "";
			this.tickets = null;

			JSONArray header = json.getJSONArray("header");
			if (header.length() < 1) {
				return;
			}

			JSONArray data = json.getJSONArray("data");
			int datalength = data.length();

			if (datalength < 1) {
				return;
			}
			tickets = new HashMap[datalength]; // 代金券列表
			int cType;

            for (int i = 0; i < datalength; i++) {
                HashMap<String, String> temp = new HashMap<String, String>();

                JSONArray array_temp = data.getJSONArray(i);
                String voucherName = "";
                String key;

                JSONArray data_array = new JSONArray();

                // Columns are matched by name, so only voucherName and list are read from each
                // row, whatever their position. A row without list gets an empty voucher array.
                for (int h = 0; h < header.length(); h++) {
                    key = header.getString(h);

                    if ("voucherName".equals(key)) {
                        voucherName = array_temp.getString(h);
                    }

                    if ("list".equals(key)) {
                        data_array = array_temp.getJSONArray(h);
                    }
                }

                // 组合代金券名称列表
                temp.put("voucherName", voucherName);
                // 代金券额度合并到第一层
                int iBalance = 0;
                cType = 0;
                // cType ends as the value from the group's last voucher, and that is what gets
                // stored under "cType".
                for (int j = 0; j < data_array.length(); j++) {
                    JSONObject element = data_array.getJSONObject(j);
                    String iVoucherId = JSONHelper.getString(element, "iVoucherId");
                    cType = JSONHelper.getInt(element, "cType", 0);

                    // For a type-2 voucher with an id, the whole list is stored with only the
                    // first voucher marked selected, and cVoucherName becomes the first non-empty
                    // name. E.g. vouchers A (type 2) and B give list [A selected, B not]. A later
                    // type-2 voucher in the same group rewrites the same keys.
                    if (!TextUtils.isEmpty(iVoucherId) && cType == 2) { // 如果有可用的高级区充值券
                        String cVoucherName = "";
                        for (int k = 0; k < data_array.length(); k++) {
                            data_array.getJSONObject(k).put("selected", k == 0);
                            if (TextUtils.isEmpty(cVoucherName)) {
                                cVoucherName = JSONHelper.getString(data_array.getJSONObject(k), "cVoucherName");
                            }
                        }
                        temp.put("cVoucherName", cVoucherName);
                        temp.put("cIsSms", JSONHelper.getString(data_array.getJSONObject(0), "cIsSms", ""));
                        temp.put("list", data_array.toString());

                    } else {
                        // 获取短信标记
                        if (!temp.containsKey("cIsSms")) {
                            // For other vouchers, the first SMS flag, name and id seen are kept
                            // and all balances are summed; e.g. balances 10 and 20 give iBalance
                            // "30".
                            temp.put("cIsSms", JSONHelper.getString(element, "cIsSms", ""));
                        }
                        if (!temp.containsKey("cVoucherName")) {
                            temp.put("cVoucherName", JSONHelper.getString(element, "cVoucherName", ""));
                        }
                        // 代金券ID
                        if (!temp.containsKey("iVoucherId")) {
                            temp.put("iVoucherId", JSONHelper.getString(element, "iVoucherId", ""));
                        }
                        // 累计代金券金额
                        iBalance += JSONHelper.getInt(element, "iBalance", 0);
                    }
                }
                temp.put("iBalance", iBalance + "");
                // Every group starts selected, so by default all groups count in the totals below.
                temp.put("selected", "1");// 表示该代金券团需要展示在列表，并且可以被选择
                temp.put("cType", cType + "");

                tickets[i] = temp;
            }
			this.tel = sTel;
			LogUtil.d("TAG", "tickets is " + tickets.toString());
		} catch (Exception e) {
		    String message = json != null ? json.toString() : "";
            throw new JSONException("返回数据格式出错,(" + message + ")");
        }

	}

	/**
	 * 设置代金券信息
	 * @param map     代金券数据.
	 */
	public void setTickets(HashMap<String, String>[] map) {
		tickets = map;

	}

	/**
	 * 设置电话号码信息
	 * @param tel     电话号码数据.
	 */
	public void setTel(String tel) {
		this.tel = tel;
	}

	public HashMap<String, String>[] getTicketTeam() {
		return tickets;
	}

	public String getTel() {
		return tel;
	}

	/**
	 *
	 * <p>@Title: getSecletedMoney
	 * <p>@Description: 代金券同组的只能使用一个
	 * <p>@return 选中的代金券总额
	 */
	public int getSecletedMoney() {

		// Adds the stored iBalance of each selected group, then, for groups with a list, the
		// iBalance of each voucher flagged selected inside it. E.g. a group with iBalance "0" and
		// list [A selected 50, B 30] adds 50. Null groups are skipped, and a list that fails to
		// parse adds nothing more.
		int total = 0;
		for (HashMap<String, String> map : tickets) {
			if (map == null) {
				continue;
			}
			if (map.get("selected").equals("1")) {
				total += Integer.parseInt(map.get("iBalance"));
			}
			if (map.containsKey("list") && map.get("selected").equals("1")) {
				try {
					JSONArray array = new JSONArray(map.get("list"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						boolean selected = JSONHelper.getBoolean(json, "selected", false);
						if (selected) {
							total += JSONHelper.getInt(json, "iBalance");
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return total;
	}

	public String getSecTickets() {
		// Joins the cVoucherName of selected groups with commas, e.g. "A,B", and returns "" when
		// none are selected.
		StringBuffer sb = null;

		for (HashMap<String, String> map : tickets) {
			if (map != null && map.get("selected").equals("1")) {
				if(sb == null){
					sb = new StringBuffer();
					sb.append(map.get("cVoucherName"));
				}else{
					sb.append(",");
					sb.append(map.get("cVoucherName"));
				}
			}
		}

		if(sb == null){
			return "";
		}

		return TextUtils.isEmpty(sb.toString()) ? "" : sb.toString();
	}

	public String getSecSMSTicName() {
		// Same join as getSecTickets, but limited to groups whose cIsSms is "1".
		StringBuffer sb = null;

		for (HashMap<String, String> map : tickets) {
			if (map != null && map.get("selected").equals("1") && "1".equals(map.get("cIsSms"))) {
				if(sb == null){
					sb = new StringBuffer();
					sb.append(map.get("cVoucherName"));
				}else{
					sb.append(",");
					sb.append(map.get("cVoucherName"));
				}
			}
		}

		if(sb == null){
			return "";
		}

		return TextUtils.isEmpty(sb.toString()) ? "" : sb.toString();
	}

	/**
	 * 根据选中的代金券判断是否需要短信支付
	 * @return 是否需要短信支付.
	 */
	public boolean needSms() {
		// For groups with a list, only vouchers flagged selected inside it are checked, and a
		// missing cIsSms counts as "0". Other groups use the group-level cIsSms. The break leaves
		// only the inner loop, but once rt is true it stays true.
		boolean rt = false;
		for (HashMap<String, String> map : tickets) {
			if (map == null) {
				continue;
			}
			if (map.containsKey("list") && map.get("selected").equals("1")) {
				try {
					JSONArray array = new JSONArray(map.get("list"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						boolean selected = JSONHelper.getBoolean(json, "selected", false);
						String cIsSms = JSONHelper.getString(json, "cIsSms", "0");
						if (selected && cIsSms.equals("1")) {
							rt = true;
							break;
						}
					}
				} catch (Exception e) {
				}
			} else if (map.get("selected").equals("1") && "1".equals(map.get("cIsSms"))) {
				rt = true;
			}

		}
		return rt;
	}

	/**
	 * 获取充值券ID
	 * @return 充值券ID.
	 */
	public String getIVoucherId() {
		// Only groups with a list contribute: each gives the id of its first selected voucher, and
		// a later selected group overwrites an earlier one, so the last match wins. Returns ""
		// when nothing matches.
		String voucherId = "";
		for (HashMap<String, String> map : tickets) {
			if (map != null && map.get("selected").equals("1")) {
				if (map.containsKey("list")) {
					try {
						JSONArray array = new JSONArray(map.get("list"));
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							if (JSONHelper.getBoolean(json, "selected")) {
								voucherId = JSONHelper.getString(json, "iVoucherId", "");
								break;
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}

		return voucherId;
	}
}
