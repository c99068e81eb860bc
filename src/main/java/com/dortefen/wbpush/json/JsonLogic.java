/*
 * Converts between JSON text and the push SDK's parameter beans by hand, field by field, with no
 * reflection. parseObject parses a JSON string and picks a bean type by the requested class's
 * simple name, copying only the keys that are present. toJSONObject goes the other way by
 * instanceof checks, and serializes nested info fields by calling itself. accessInfoListToString
 * writes an access list in the same entry shape that parseObject reads from the push key. All
 * methods are static and share only the log tag; failures are logged through PushLog and become a
 * null result or a partly filled object instead of being thrown.
 */
package com.dortefen.wbpush.json;

import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.parameter.bean.AliasParamter;
import com.dortefen.wbpush.parameter.bean.AliveReportParameter;
import com.dortefen.wbpush.parameter.bean.ArriveReportParameter;
import com.dortefen.wbpush.parameter.bean.DeviceIDParameter;
import com.dortefen.wbpush.parameter.bean.DeviceInfo;
import com.dortefen.wbpush.parameter.bean.DeviceResponseInfo;
import com.dortefen.wbpush.parameter.bean.GTMessageInfo;
import com.dortefen.wbpush.parameter.bean.MessageInfo;
import com.dortefen.wbpush.parameter.bean.MessageReponseInfo;
import com.dortefen.wbpush.parameter.bean.TokenParameter;
import com.dortefen.wbpush.parameter.bean.UserIDParameter;
import com.dortefen.wbpush.parameter.bean.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonLogic {

    /**
     * Log tag passed to PushLog for every message this class writes.
     */
    private static final String XG_TAG = "JsonLogic";

    /*
     * json字符串转对象
     */
    public static <T> T parseObject(String jsonString, Class<T> t) {
        // Parses the text once, then matches t's simple name, ignoring case, against five bean
        // names. An unknown name falls through to the final return null, and text that is not a
        // JSON object is caught by the outer catch, which also gives null. Each branch starts from
        // a fresh bean and copies only keys that exist, so absent keys keep the bean's own
        // defaults. Any exception inside a branch makes the whole call return null, not a partial
        // bean.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            if ("DeviceResponseInfo".equalsIgnoreCase(t.getSimpleName())) {
                T object = null;
                try {
                    DeviceResponseInfo deviceResponseInfo = new DeviceResponseInfo();
                    if (jsonObject.has("devid"))
                        deviceResponseInfo.devid = jsonObject.getString("devid");
                    if (jsonObject.has("binduser"))
                        deviceResponseInfo.binduser = jsonObject.getBoolean("binduser");
                    // msgcode is read as text and converted with Integer.parseInt, so a value such
                    // as "abc" throws NumberFormatException; the branch's catch turns that into a
                    // null result.
                    if (jsonObject.has("msgcode"))
                        deviceResponseInfo.msgCode = Integer.parseInt(jsonObject.getString("msgcode"));
                    if (jsonObject.has("msgdesc"))
                        deviceResponseInfo.msgdesc = jsonObject.getString("msgdesc");
                    if (jsonObject.has("data"))
                        deviceResponseInfo.data = jsonObject.getString("data");
                    // The list is set before the push key is checked, so a DeviceResponseInfo that
                    // is returned always has a non-null list, empty when push is absent or
                    // unusable.
                    deviceResponseInfo.push = new ArrayList<DeviceResponseInfo.AccessInfo>();
                    if (jsonObject.has("push")) {
                        JSONArray jsonArray = null;
                        try {
                            // The push value is taken in its string form and parsed again as an
                            // array; if that fails, the catch below still returns the bean with an
                            // empty list instead of null.
                            jsonArray = new JSONArray(jsonObject.getString("push"));
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject accessJson = jsonArray.getJSONObject(i);
                                        // An entry missing any of type, accessid or accesskey is
                                        // skipped silently; an entry that is not an object is
                                        // logged and skipped, and the loop goes on. Example: an
                                        // array of one complete entry and one entry with only type
                                        // yields a one-element list.
                                        if (accessJson.has("type") && accessJson.has("accessid") && accessJson.has("accesskey")) {
                                            DeviceResponseInfo.AccessInfo accessInfo = new DeviceResponseInfo.AccessInfo(accessJson.getString("type"), accessJson.getString("accesskey"), accessJson.getString("accessid"));
                                            deviceResponseInfo.push.add(accessInfo);
                                        }
                                    } catch (JSONException e) {
                                        PushLog.error(XG_TAG, "parse JSONObject push exception: " + e.toString());
                                    }
                                }
                            }
                            object = (T) deviceResponseInfo;
                        } catch (JSONException e) {
                            PushLog.error(XG_TAG, "parse JSONArray error: " + e.toString());
                            object = (T) deviceResponseInfo;
                        }
                    } else {
                        object = (T) deviceResponseInfo;
                    }
                } catch (Exception e) {
                    PushLog.error(XG_TAG, "DeviceResponseInfo parseObject exception: " + e.toString());
                    return null;
                }
                return object;

            } else if ("MessageReponseInfo".equalsIgnoreCase(t.getSimpleName())) {
                MessageReponseInfo messageReponseInfo;
                try {
                    messageReponseInfo = new MessageReponseInfo();
                    if (jsonObject.has("msgcode"))
                        messageReponseInfo.msgCode = Integer.parseInt(jsonObject.getString("msgcode"));
                    if (jsonObject.has("msgdesc"))
                        messageReponseInfo.msgdesc = jsonObject.getString("msgdesc");
                    if (jsonObject.has("data"))
                        messageReponseInfo.data = jsonObject.getString("data");
                } catch (Exception e) {
                    PushLog.error(XG_TAG, "MessageReponseInfo parseObject exception: " + e.toString());
                    return null;
                }
                return (T) messageReponseInfo;
            } else if ("ArriveReportParameter".equalsIgnoreCase(t.getSimpleName())) {
                ArriveReportParameter arriveReportParameter;
                try {
                    arriveReportParameter = new ArriveReportParameter();
                    if (jsonObject.has("msgid"))
                        arriveReportParameter.msgid = jsonObject.getString("msgid");
                    if (jsonObject.has("op"))
                        arriveReportParameter.op = jsonObject.getString("op");
                    if (jsonObject.has("pushtype"))
                        arriveReportParameter.pushtype = jsonObject.getString("pushtype");
                    if (jsonObject.has("time"))
                        arriveReportParameter.time = jsonObject.getString("time");
                    if (jsonObject.has("brand"))
                        arriveReportParameter.brand = jsonObject.getString("brand");
                    if (jsonObject.has("osver"))
                        arriveReportParameter.osver = jsonObject.getString("osver");
                    if (jsonObject.has("pn"))
                        arriveReportParameter.pn = jsonObject.getString("pn");
                    if (jsonObject.has("appver"))
                        arriveReportParameter.appver = jsonObject.getString("appver");
                    if (jsonObject.has("devtmodel"))
                        arriveReportParameter.devtmodel = jsonObject.getString("devtmodel");
                    if (jsonObject.has("appid"))
                        arriveReportParameter.appid = jsonObject.getString("appid");
                    if (jsonObject.has("version"))
                        arriveReportParameter.version = jsonObject.getInt("version");
                    if (jsonObject.has("devid"))
                        arriveReportParameter.devid = jsonObject.getString("devid");

                    String userid = "";
                    if (jsonObject.has("source"))
                        userid = jsonObject.getString("source");

                    String source = "";
                    if (jsonObject.has("userid"))
                        source = jsonObject.getString("userid");

                    // Both identity values default to empty text when their keys are absent, so a
                    // returned bean always has userInfo set.
                    arriveReportParameter.userInfo = new UserInfo(source, userid);
                } catch (Exception e) {
                    PushLog.error(XG_TAG, "MessageReponseInfo parseObject exception: " + e.toString());
                    return null;
                }
                return (T) arriveReportParameter;
            } else if ("MessageInfo".equalsIgnoreCase(t.getSimpleName())) {
                MessageInfo messageInfo;
                try {
                    messageInfo = new MessageInfo();
                    if (jsonObject.has("customer"))
                        messageInfo.customer = jsonObject.getString("customer");
                    if (jsonObject.has("msgid"))
                        messageInfo.msgid = jsonObject.getString("msgid");
                    if (jsonObject.has("passthrough"))
                        messageInfo.passthrough = jsonObject.getBoolean("passthrough");
                    if (jsonObject.has("intent_uri"))
                        messageInfo.intent_uri = jsonObject.getString("intent_uri");
                    if (jsonObject.has("web_uri"))
                        messageInfo.web_uri = jsonObject.getString("web_uri");
                    if (jsonObject.has("custom_info_type")) {
                        messageInfo.custom_info_type = jsonObject.getInt("custom_info_type");
                    } else {
                        messageInfo.custom_info_type = 0;
                    }
                    if (jsonObject.has("appid"))
                        messageInfo.appid = jsonObject.getString("appid");
                } catch (Exception e) {
                    PushLog.error(XG_TAG, "MessageReponseInfo parseObject exception: " + e.toString());
                    return null;
                }
                return (T) messageInfo;
            } else if ("GTMessageInfo".equalsIgnoreCase(t.getSimpleName())) {
                GTMessageInfo mgtMessageInfo;
                try {
                    mgtMessageInfo = new GTMessageInfo();
                    if (jsonObject.has("title"))
                        mgtMessageInfo.title = jsonObject.getString("title");
                    if (jsonObject.has("content"))
                        mgtMessageInfo.content = jsonObject.getString("content");
                    if (jsonObject.has("custom_content")) {
                        MessageInfo custom_content = new MessageInfo();
                        // custom_content is parsed from its string form in its own try. If it is
                        // not valid JSON, or a field has the wrong type, the error is logged,
                        // custom_content stays unassigned, and title and content are still
                        // returned.
                        try {
                            JSONObject customJson = new JSONObject(jsonObject.getString("custom_content"));
                            if (customJson.has("customer"))
                                custom_content.customer = customJson.getString("customer");
                            if (customJson.has("msgid"))
                                custom_content.msgid = customJson.getString("msgid");
                            if (customJson.has("passthrough"))
                                custom_content.passthrough = customJson.getBoolean("passthrough");
                            if (customJson.has("intent_uri"))
                                custom_content.intent_uri = customJson.getString("intent_uri");
                            if (customJson.has("web_uri"))
                                custom_content.web_uri = customJson.getString("web_uri");
                            if (customJson.has("custom_info_type")) {
                                custom_content.custom_info_type = customJson.getInt("custom_info_type");
                            } else {
                                custom_content.custom_info_type = 0;
                            }
                            if (customJson.has("appid"))
                                custom_content.appid = customJson.getString("appid");
                            // Assigned only after every field has been copied, so a failure midway
                            // never leaves a half-filled custom_content on the result.
                            mgtMessageInfo.custom_content = custom_content;
                        } catch (Exception e) {
                            PushLog.error(XG_TAG, "build custom_content exception: " + e.toString());
                        }
                    }
                } catch (Exception e) {
                    PushLog.error(XG_TAG, "GTMessageInfo parseObject exception: " + e.toString());
                    return null;
                }
                return (T) mgtMessageInfo;
            }
        } catch (Exception e) {
            PushLog.error(XG_TAG, "parse error" + e.toString());
            return null;
        }
        // Reached only when the simple name matches none of the five branches.
        return null;
    }

    /*
     * 对象转JSONObject
     */
    public static <T> JSONObject toJSONObject(T t) {
        // Created up front and returned on every path. An unknown type or a null argument
        // (instanceof is false for null) gives an empty object, and an exception inside a branch
        // returns whatever keys were put before it.
        JSONObject jsonObject = new JSONObject();
        try {
            // Arrive report: userid and source fall back to empty text when userInfo, or either of
            // its values, is null, so both are written as strings even without a user.
            if (t instanceof ArriveReportParameter) {
                ArriveReportParameter arriveReportParameter = (ArriveReportParameter) t;
                try {
                    jsonObject.put("msgid", arriveReportParameter.msgid);
                    jsonObject.put("op", arriveReportParameter.op);
                    jsonObject.put("pushtype", arriveReportParameter.pushtype);
                    jsonObject.put("time", arriveReportParameter.time);
                    jsonObject.put("brand", arriveReportParameter.brand);
                    jsonObject.put("osver", arriveReportParameter.osver);
                    jsonObject.put("pn", arriveReportParameter.pn);
                    jsonObject.put("appver", arriveReportParameter.appver);
                    jsonObject.put("devtmodel", arriveReportParameter.devtmodel);

                    String userid = "";
                    String source = "";
                    if (arriveReportParameter.userInfo != null) {
                        if (arriveReportParameter.userInfo.getUserid() != null) {
                            userid = arriveReportParameter.userInfo.getUserid();
                        }
                        if (arriveReportParameter.userInfo.getSource() != null) {
                            source = arriveReportParameter.userInfo.getSource();
                        }
                    }


                    jsonObject.put("userid", userid);
                    jsonObject.put("source", source);
                    // version is written as the bean holds it, while alias gets the same
                    // empty-text fallback as the identity fields.
                    jsonObject.put("version", arriveReportParameter.version);
                    jsonObject.put("appid", arriveReportParameter.appid);
                    jsonObject.put("devid", arriveReportParameter.devid);
                    jsonObject.put("alias", arriveReportParameter.alias != null ? arriveReportParameter.alias : "");
                } catch (Exception e) {
                    PushLog.info(XG_TAG, "toJSONObject build ArriveReportParameter exception" + e.toString());
                    return jsonObject;
                }
                return jsonObject;
            }

            // Same layout as the arrive report, without msgid, op and pushtype.
            if (t instanceof AliveReportParameter) {
                AliveReportParameter aliveReportParameter = (AliveReportParameter) t;
                try {
                    jsonObject.put("time", aliveReportParameter.time);
                    jsonObject.put("brand", aliveReportParameter.brand);
                    jsonObject.put("osver", aliveReportParameter.osver);
                    jsonObject.put("pn", aliveReportParameter.pn);
                    jsonObject.put("appver", aliveReportParameter.appver);
                    jsonObject.put("devtmodel", aliveReportParameter.devtmodel);
                    String userid = "";
                    String source = "";
                    if (aliveReportParameter.userInfo != null) {
                        if (aliveReportParameter.userInfo.getUserid() != null) {
                            userid = aliveReportParameter.userInfo.getUserid();
                        }
                        if (aliveReportParameter.userInfo.getSource() != null) {
                            source = aliveReportParameter.userInfo.getSource();
                        }
                    }
                    jsonObject.put("userid", userid);
                    jsonObject.put("source", source);
                    jsonObject.put("version", aliveReportParameter.version);
                    jsonObject.put("appid", aliveReportParameter.appid);
                    jsonObject.put("devid", aliveReportParameter.devid);
                    jsonObject.put("alias", aliveReportParameter.alias != null ? aliveReportParameter.alias : "");
                } catch (Exception e) {
                    PushLog.info(XG_TAG, "toJSONObject build AliveReportParameter exception" + e.toString());
                    return jsonObject;
                }
                return jsonObject;
            }

            if (t instanceof TokenParameter) {
                TokenParameter tokenParameter = (TokenParameter) t;
                try {
                    // info goes through this method again, so it gets whichever branch matches its
                    // runtime type, or an empty object when it is null.
                    jsonObject.put("info", toJSONObject(tokenParameter.info));
                    jsonObject.put("enablepush", tokenParameter.enablepush);
                    jsonObject.put("devid", tokenParameter.devid);
                    jsonObject.put("appid", tokenParameter.appid);
                    jsonObject.put("version", tokenParameter.version);
                    // token_list is built in its own try. A null list throws on size(), is logged,
                    // and an empty array is still written. An entry that fails to put is skipped
                    // while the rest are kept; two tokens give an array of two objects with type
                    // and token.
                    JSONArray tmpTokenArray = new JSONArray();
                    try {
                        for (int i = 0; i < tokenParameter.token_list.size(); i++) {
                            try {
                                JSONObject tmpObj = new JSONObject();
                                tmpObj.put("type", tokenParameter.token_list.get(i).type);
                                tmpObj.put("token", tokenParameter.token_list.get(i).token);
                                tmpTokenArray.put(tmpObj);
                            } catch (JSONException e) {
                                PushLog.error(XG_TAG, "put token exception: " + e.toString());
                            }
                        }
                    } catch (Exception e) {
                        PushLog.info(XG_TAG, "toJSONObject build TokenInfo exception" + e.toString());
                    }
                    jsonObject.put("token_list", tmpTokenArray);
                } catch (Exception e) {
                    PushLog.info(XG_TAG, "toJSONObject build TokenParameter exception" + e.toString());
                    return jsonObject;
                }
                return jsonObject;

            }

            if (t instanceof UserIDParameter) {
                UserIDParameter userIDParameter = (UserIDParameter) t;
                try {
                    // A null userInfo throws on this first put, and the catch turns that into an
                    // empty result. source falls back to empty text, but userid does not.
                    jsonObject.put("userid", userIDParameter.userInfo.getUserid());
                    jsonObject.put("source", userIDParameter.userInfo.getSource() == null ? "" : userIDParameter.userInfo.getSource());
                    jsonObject.put("version", userIDParameter.version);
                    jsonObject.put("appid", userIDParameter.appid);
                    jsonObject.put("devid", userIDParameter.devid);
                } catch (Exception e) {
                    PushLog.info(XG_TAG, "toJSONObject build UserIDParameter exception" + e.toString());
                    return jsonObject;
                }
                return jsonObject;
            }

            // Alias parameter: four plain fields, written without fallbacks.
            if (t instanceof AliasParamter) {
                AliasParamter aliasParamter = (AliasParamter) t;

                try {
                    jsonObject.put("alias", aliasParamter.alias);
                    jsonObject.put("version", aliasParamter.version);
                    jsonObject.put("appid", aliasParamter.appid);
                    jsonObject.put("devid", aliasParamter.devid);
                } catch (Exception e) {
                    PushLog.info(XG_TAG, "toJSONObject build AliasParamter exception" + e.toString());
                    return jsonObject;
                }
                return jsonObject;
            }

            if (t instanceof DeviceIDParameter) {
                DeviceIDParameter deviceIDParameter = (DeviceIDParameter) t;

                try {
                    jsonObject.put("version", deviceIDParameter.version);
                    jsonObject.put("appid", deviceIDParameter.appid);
                    // A null info makes the recursive call return an empty object, so the result
                    // still holds version, appid and info as {}.
                    jsonObject.put("info", toJSONObject(deviceIDParameter.info));
                } catch (Exception e) {
                    PushLog.info(XG_TAG, "toJSONObject build DeviceIDParameter exception" + e.toString());
                    return jsonObject;
                }
                return jsonObject;
            }

            // Device details, with the location written as a nested object under every outcome of
            // its own try.
            if (t instanceof DeviceInfo) {
                DeviceInfo deviceInfo = (DeviceInfo) t;
                try {
                    jsonObject.put("brand", deviceInfo.brand);
                    jsonObject.put("imei", deviceInfo.imei);
                    jsonObject.put("mac", deviceInfo.mac);
                    jsonObject.put("appid", deviceInfo.appid);
                    jsonObject.put("appver", deviceInfo.appver);
                    jsonObject.put("devtmodel", deviceInfo.devtmodel);
                    jsonObject.put("osver", deviceInfo.osver);
                    jsonObject.put("pn", deviceInfo.pn);
                    JSONObject locationObj = new JSONObject();
                    // When location is null, lat and lon become empty text, so readers always find
                    // both keys. A failure here is logged, and the remaining device fields are
                    // still written.
                    try {
                        if (deviceInfo.location != null) {
                            locationObj.put("lat", deviceInfo.location.lat);
                            locationObj.put("lon", deviceInfo.location.lon);
                        } else {
                            locationObj.put("lat", "");
                            locationObj.put("lon", "");
                        }
                    } catch (Exception e) {
                        PushLog.info(XG_TAG, "build location exception: " + e.toString());
                    }
                    jsonObject.put("location", locationObj);
                    jsonObject.put("ip", deviceInfo.ip);
                    jsonObject.put("sdkversion", deviceInfo.sdkversion);
                    jsonObject.put("pseudo_unique_id", deviceInfo.pseudo_unique_id);
                    jsonObject.put("android_id", deviceInfo.android_id);
                    jsonObject.put("bt_mac", deviceInfo.bt_mac);
                } catch (Exception e) {
                    PushLog.info(XG_TAG, "toJSONObject build DeviceIDParameter exception" + e.toString());
                    return jsonObject;
                }
                return jsonObject;
            }
        } catch (Exception e) {
            PushLog.error(XG_TAG, "toJSONObject exception: " + e.toString());
            return jsonObject;
        }
        return jsonObject;
    }

    /**
     * Returns empty text for a null list but "[]" for an empty one. Each entry is written with the
     * three keys that parseObject requires in the push array, so the output can be parsed back. An
     * entry that fails is logged and left out; for example, a null element throws on its field
     * access and is skipped.
     */
    public static String accessInfoListToString(ArrayList<DeviceResponseInfo.AccessInfo> accessInfoArrayList) {
        if (accessInfoArrayList == null)
            return "";
        JSONArray tmpObj = new JSONArray();
        try {
            for (int i = 0; i < accessInfoArrayList.size(); i++) {
                DeviceResponseInfo.AccessInfo accessInfo = accessInfoArrayList.get(i);
                try {
                    JSONObject tmpToken = new JSONObject();
                    tmpToken.put("type", accessInfo.type);
                    tmpToken.put("accessid", accessInfo.accessid);
                    tmpToken.put("accesskey", accessInfo.accesskey);
                    tmpObj.put(tmpToken);
                } catch (Exception e) {
                    PushLog.info(XG_TAG, "AccessInfo to string exception" + e.toString());
                }
            }
        } catch (Exception e) {
            PushLog.info(XG_TAG, "AccessInfo to string exception" + e.toString());
        }
        return tmpObj.toString();
    }
}
