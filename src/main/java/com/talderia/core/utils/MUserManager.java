/*
 * Keeps the signed-in user's session in local key-value storage through static getters and
 * setters, each reading or writing one fixed key on SpUtils with the application context, plus one
 * authority tree kept in KVUtils. Phone number, login name and tenant ID go to SpUtils' cache
 * string store, most other values to its regular store. Storehouse and shop beans are stored as
 * Gson JSON under keys built from the tenant ID, a middle segment and the phone-or-login name, and
 * a few flags are prefixed with the user ID so each user keeps their own value. setLogin is the
 * hub of the session: true sends the login-success broadcast, false clears tokens, the storehouse
 * entry and local data.
 */
package com.talderia.core.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.peltafen.common.GlobalApplication;
import com.peltafen.common.config.AppConfig;
import com.peltafen.common.utils.KVUtils;
import com.peltafen.utils.utils.SpUtils;
import com.talderia.core.MpsUrlConstants;
import com.talderia.core.constants.Constants;
import com.talderia.core.data.HomeFunctionBean;
import com.talderia.core.data.HomeFunctionBeanList;
import com.talderia.core.data.ShopBean;
import com.talderia.core.data.StorehouseBean;
import com.talderia.core.data.UserInfoBean;

import java.util.ArrayList;
import java.util.List;

public class MUserManager {

    /**
     * Falls back to the login name when the stored phone number is empty; the storehouse and shop
     * keys use this value as their last segment.
     */
    public static String getPhoneNumberFinal() {
        return getPhoneNumber().isEmpty() ? getLoginName() : getPhoneNumber();
    }

    /**
     * Cache store, like login name and tenant ID; saveUser also writes here with its loginName
     * argument.
     */
    public static void savePhoneNumber(String key) {
        SpUtils.saveCacheString(GlobalApplication.getContext(), "phone_number", key);
    }

    public static String getPhoneNumber() {
        return SpUtils.getCacheString(GlobalApplication.getContext(), "phone_number");
    }

    public static String getLoginName() {
        return SpUtils.getCacheString(GlobalApplication.getContext(), "login_name");
    }

    public static void saveLoginName(String key) {
        SpUtils.saveCacheString(GlobalApplication.getContext(), "login_name", key);
    }

    /**
     * The user ID doubles as the per-user prefix returned by getOnlyKey.
     */
    public static void saveUserID(String usersID) {
        SpUtils.saveString(GlobalApplication.getContext(), "userid", usersID);
    }

    public static void saveShopId(String shopId) {
        SpUtils.saveString(GlobalApplication.getContext(), "shopId", shopId);
    }

    public static String getShopId() {
        return SpUtils.getString(GlobalApplication.getContext(), "shopId");
    }

    public static String getUserID() {
        return SpUtils.getString(GlobalApplication.getContext(), "userid");
    }

    public static void saveSupperUserID(String usersID) {
        SpUtils.saveString(GlobalApplication.getContext(), "supperUserId", usersID);
    }

    public static String getSupperUserID() {
        return SpUtils.getString(GlobalApplication.getContext(), "supperUserId");
    }

    public static void saveSupperUserPhone(String supperUserPhone) {
        SpUtils.saveString(GlobalApplication.getContext(), "supperUserPhone", supperUserPhone);
    }

    public static String getSupperUserPhone() {
        return SpUtils.getString(GlobalApplication.getContext(), "supperUserPhone");
    }

    /**
     * Does nothing while no tenant ID is known; otherwise the bean is written as JSON under tenant
     * ID + "storage" + getPhoneNumberFinal(), e.g. "T1storageu1" for tenant T1 and user u1, the
     * same key that logout removes.
     */
    public static void saveStorehouse(StorehouseBean storehouseBean) {
        if (TextUtils.isEmpty(getTenantId())) return;
        Gson gson = new Gson();
        String s = gson.toJson(storehouseBean);
        SpUtils.saveString(GlobalApplication.getContext(), getTenantId() + "storage" + getPhoneNumberFinal(), s);
    }

    /**
     * Returns null when no tenant ID is known, when nothing is stored for the current tenant and
     * user, or when the JSON fails to parse, in which case the exception is printed and bean stays
     * null.
     */
    public static StorehouseBean getStorehouse() {
        if (TextUtils.isEmpty(getTenantId())) return null;
        String jsons = SpUtils.getString(GlobalApplication.getContext(), getTenantId() + "storage" + getPhoneNumberFinal());
        if (TextUtils.isEmpty(jsons)) return null;
        StorehouseBean bean = null;
        try {
            Gson gson = new Gson();
            bean = gson.fromJson(jsons, StorehouseBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * type is the middle key segment, so each type keeps its own bean per tenant and user, e.g.
     * tenant T1, type "sale", user u1 gives "T1saleu1"; nothing is written while no tenant ID is
     * known.
     */
    public static void saveShopBean(ShopBean shopBean, String type) {
        if (TextUtils.isEmpty(getTenantId())) return;
        Gson gson = new Gson();
        String s = gson.toJson(shopBean);
        SpUtils.saveString(GlobalApplication.getContext(), getTenantId() + type + getPhoneNumberFinal(), s);
    }

    /**
     * Reads the entry written by saveShopBean with the same type, returning null for no tenant,
     * nothing stored, or JSON that fails to parse.
     */
    public static ShopBean getShopBean(String type) {
        if (TextUtils.isEmpty(getTenantId())) return null;
        String jsons = SpUtils.getString(GlobalApplication.getContext(), getTenantId() + type + getPhoneNumberFinal());
        if (TextUtils.isEmpty(jsons)) return null;
        ShopBean bean = null;
        try {
            Gson gson = new Gson();
            bean = gson.fromJson(jsons, ShopBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * 保持刷新的密钥
     */
    public static void refreshTokenInfo(String blackCode, String token) {
        // The second argument becomes the access token read by getToken and the first the refresh
        // token read by getRefreshToken; clearToken passes empty strings to both.
        SpUtils.saveString(GlobalApplication.getContext(), "sp_key_suppertoken", token);
        SpUtils.saveString(GlobalApplication.getContext(), "sp_key_refreshtoken", blackCode);
    }

    /**
     * 是否登录
     */
    public static boolean isLogin() {
        return SpUtils.getBoolean(GlobalApplication.getContext(), "sp_key_islogin");
    }

    /**
     * 是否登录
     */
    public static void setLogin(boolean data) {
        SpUtils.saveBoolean(GlobalApplication.getContext(), "sp_key_islogin", data);
        // Keeps MpsUrlConstants.isLogin equal to the stored flag; both are set before the success
        // or logout branch runs.
        MpsUrlConstants.isLogin = data;
        // true only sends the login broadcast, and calling it again re-sends it; false runs the
        // full logout cleanup.
        if (data) {
            loginSuccess();
        } else {
            logout();
        }
    }

    /**
     * 登录成功时候的广播
     */
    private static void loginSuccess() {
        AppConfig.sendBroadcast(new Intent("ACTION_LOGIN_LOGIN_SUCCESS"));
    }

    /**
     * 登出时候的广播
     */
    private static void logout() {
        // Drops cached system configuration so none of it carries over past logout.
        Constants.Companion.getSystemConfigMap().clear();
        // The storehouse key is built from the tenant ID and phone that are still stored, before
        // MpsUtils.cleanLocalData runs, so it matches the entry saveStorehouse wrote for this
        // session.
        SpUtils.removeValues(GlobalApplication.getContext(), getTenantId() + "storage" + getPhoneNumberFinal());
        // Tokens are blanked rather than removed, so getToken returns an empty string afterwards.
        clearToken();
        AppConfig.sendBroadcast(new Intent("ACTION_LOGIN_LOGIN_OUT"));
        MpsUtils.Companion.cleanLocalData();
    }

    /**
     * 获取密钥
     */
    public static String getToken() {
        return SpUtils.getString(GlobalApplication.getContext(), "sp_key_suppertoken");
    }

    public static String getRefreshToken() {
        return SpUtils.getString(GlobalApplication.getContext(), "sp_key_refreshtoken");
    }

    /**
     * 获取Sp
     */
    public static String getSp(String key) {
        return SpUtils.getString(GlobalApplication.getContext(), key);
    }


    /**
     * 设置Sp
     */
    public static void setSp(String key, String value) {
        SpUtils.saveString(GlobalApplication.getContext(), key, value);
    }

    /**
     * 清空密钥
     */
    private static void clearToken() {
        refreshTokenInfo("", "");
    }

    /**
     * 保存用户头像
     */
    public static void saveHeadPic(String headPic) {
        SpUtils.saveString(GlobalApplication.getContext(), "sp_key_head_pic", headPic);
    }

    /**
     * 获取头像
     */
    public static String getHeadPic() {
        return SpUtils.getString(GlobalApplication.getContext(), "sp_key_head_pic");
    }

    /**
     * 保存用户登录信息
     */
    public static void saveUser(String loginName, String loginKey, String loginType) {
        // loginName goes into the phone number slot, so getPhoneNumberFinal returns it from now
        // on; setLogin(true) then stores the flag and sends the login-success broadcast.
        savePhoneNumber(loginName);
        setSp("login_key", loginKey);
        setSp("login_type", loginType);
        setLogin(true);
    }

    /**
     * 保存刷新时间
     */
    public static void saveRefreshTime(Long data) {
        SpUtils.saveLong(GlobalApplication.getContext(), "REFRESH_TIME", data);
    }

    /**
     * 获取刷新时间
     */
    public static Long getRefreshTime() {
        return SpUtils.getLong(GlobalApplication.getContext(), "REFRESH_TIME");
    }

    /**
     * 保存用户信息
     */
    public static void saveUseInfo(UserInfoBean userInfoBean) {
        // setLogin(true) runs first, so the login broadcast is sent before the user ID, tenant and
        // other fields below are written.
        setLogin(true);
        saveUserID(userInfoBean.getUserId());
        saveUserName(userInfoBean.getUserName());
        // The tenant ID goes to the cache store, which getTenantId reads first; the storehouse and
        // shop entries are keyed by it.
        saveTenantId(userInfoBean.getTenantId());
        saveTenantName(userInfoBean.getTenantName());
        saveHeadPic(userInfoBean.getHeadImg());
        saveSuperEmployee(userInfoBean.getSuperEmployee());
        // A null simulate-login or remind value leaves the previously stored flag unchanged.
        if (userInfoBean.getSimulateLogin() != null) {
            saveSimulateLogin(userInfoBean.getSimulateLogin());
        }
        if (userInfoBean.getRemind() != null) {
            saveRemind(userInfoBean.getRemind());
        }

    }

    /**
     * 下架提醒数据
     */
    public static void saveRemind(boolean remind) {
        SpUtils.saveBoolean(GlobalApplication.getContext(), "KEY_REMIND", remind);
    }

    public static boolean isRemind() {
        return SpUtils.getBoolean(GlobalApplication.getContext(), "KEY_REMIND");
    }

    public static void saveRemindTime(String time) {
        SpUtils.saveString(GlobalApplication.getContext(), "KEY_REMIND_TIME", time);
    }

    public static String getRemindTime() {
        return SpUtils.getString(GlobalApplication.getContext(), "KEY_REMIND_TIME");
    }

    /**
     * 保存是否是超级员工
     */
    private static void saveSuperEmployee(boolean superEmployee) {
        // Private; saveUseInfo is its only caller in this class.
        SpUtils.saveBoolean(GlobalApplication.getContext(), "KEY_SUPPER_EMPLOYEE", superEmployee);
    }

    /**
     * 判断是否是超级员工
     */
    public static boolean isSuperEmployee() {
        return SpUtils.getBoolean(GlobalApplication.getContext(), "KEY_SUPPER_EMPLOYEE");
    }

    /**
     * Written only from saveUseInfo, and only when the bean's value is non-null.
     */
    private static void saveSimulateLogin(boolean simulateLogin) {
        SpUtils.saveBoolean(GlobalApplication.getContext(), "KEY_SIMULATE_LOGIN", simulateLogin);
    }

    public static boolean isSimulateLogin() {
        return SpUtils.getBoolean(GlobalApplication.getContext(), "KEY_SIMULATE_LOGIN");
    }

    public static void saveUserName(String userName) {
        SpUtils.saveString(GlobalApplication.getContext(), "key_user_name", userName);
    }

    public static String getUserName() {
        return SpUtils.getString(GlobalApplication.getContext(), "key_user_name");
    }

    /**
     * 保存x5可用状态
     */
    public static void saveIsX5Enabled(Boolean isX5Enabled) {
        SpUtils.saveBoolean(GlobalApplication.getContext(), "key_is_x5_enabled", isX5Enabled);
    }

    public static boolean getIsX5Enabled() {
        return SpUtils.getBoolean(GlobalApplication.getContext(), "key_is_x5_enabled");
    }

    /**
     * 权限列表树
     */
    public static void saveAuthDataTree(ArrayList<HomeFunctionBean> homeFunctionBeans) {
        // Wraps the list in HomeFunctionBeanList and stores it as a Parcelable in KVUtils, passing
        // the same constant as both the store ID and the key.
        KVUtils.get().putParcelable(Constants.Companion.getKEY_AUTH_DATA_TREE(), Constants.Companion.getKEY_AUTH_DATA_TREE(), new HomeFunctionBeanList(homeFunctionBeans));
    }

    public static List<HomeFunctionBean> getAuthDataTree() {
        try {
            // Returns the list only when it is non-null, non-empty and its first element is
            // non-null, otherwise null; any Throwable while reading clears that KVUtils store and
            // also yields null, so a later read starts from an empty store.
            HomeFunctionBeanList parcelable = KVUtils.get().getParcelable(Constants.Companion.getKEY_AUTH_DATA_TREE(), Constants.Companion.getKEY_AUTH_DATA_TREE(), HomeFunctionBeanList.class);
            if (parcelable != null && parcelable.getList() != null && !parcelable.getList().isEmpty() && parcelable.getList().get(0) != null)
                return parcelable.getList();
        } catch (Throwable e) {
            //防止崩了 所以进行清理
            KVUtils.get().clear(Constants.Companion.getKEY_AUTH_DATA_TREE());
        }
        return null;
    }

    /**
     * 保存仓库状态
     */
    public static void saveHouseStatus(boolean status) {
        SpUtils.saveBoolean(GlobalApplication.getContext(), "KEY_HOUSE_STATUS", status);
    }

    /**
     * 获取仓库状态
     */
    public static boolean isHouseStatus() {
        return SpUtils.getBoolean(GlobalApplication.getContext(), "KEY_HOUSE_STATUS");
    }

    /**
     * 保存租户ID
     */
    public static void saveTenantId(String status) {
        SpUtils.saveCacheString(GlobalApplication.getContext(), "KEY_TENANTID", status);
    }

    public static String getTenantId() {
        // Reads the cache store first and falls back to the regular store under the same key when
        // that is empty; saveTenantId writes only the cache store.
        String str = SpUtils.getCacheString(GlobalApplication.getContext(), "KEY_TENANTID");
        if (TextUtils.isEmpty(str))
            return SpUtils.getString(GlobalApplication.getContext(), "KEY_TENANTID");
        return str;
    }

    /**
     * 保持租户名称
     */
    public static void saveTenantName(String status) {
        SpUtils.saveString(GlobalApplication.getContext(), "KEY_TENANT_NAME", status);
    }

    public static String getTenantName() {
        return SpUtils.getString(GlobalApplication.getContext(), "KEY_TENANT_NAME");
    }

    /**
     * 保持用户勾选的物流信息
     */
    public static void saveExpressName(String expressName) {
        SpUtils.saveString(GlobalApplication.getContext(), "KEY_EXPRESS_NAME", expressName);
    }

    public static void saveExpressCode(String expressCode) {
        SpUtils.saveString(GlobalApplication.getContext(), "KEY_EXPRESS_CODE", expressCode);
    }

    public static String getExpressName() {
        return SpUtils.getString(GlobalApplication.getContext(), "KEY_EXPRESS_NAME");
    }

    public static String getExpressCode() {
        return SpUtils.getString(GlobalApplication.getContext(), "KEY_EXPRESS_CODE");
    }

    public static long getCrashTime() {
        return SpUtils.getLong(GlobalApplication.getContext(), "CRASH_TIME");
    }

    public static void setCrashTime(long crashTime) {
        SpUtils.saveLong(GlobalApplication.getContext(), "CRASH_TIME", crashTime);
    }

    public static boolean isShareH5() {
        // Tri-state per user: the int under getOnlyKey() + "IS_SHARE_H5" is 1 for true, 0 for
        // false and -1 when never set, so this returns false both for 0 and for unset.
        return SpUtils.getInt(GlobalApplication.getContext(), getOnlyKey() + "IS_SHARE_H5", -1) == 1;
    }

    /**
     * 是否获取过IS_SHARE_H5的值
     */
    public static boolean isShareH5Get() {
        // Separates never set (-1) from an explicit false: after setShareH5(false) the stored 0
        // makes this true while isShareH5 stays false.
        return SpUtils.getInt(GlobalApplication.getContext(), getOnlyKey() + "IS_SHARE_H5", -1) != -1;
    }

    public static void setShareH5(boolean isShareH5) {
        // Writes only 1 or 0, never -1, so once this has been called isShareH5Get returns true for
        // this user.
        if (isShareH5) {
            SpUtils.saveInt(GlobalApplication.getContext(), getOnlyKey() + "IS_SHARE_H5", 1);
        } else {
            SpUtils.saveInt(GlobalApplication.getContext(), getOnlyKey() + "IS_SHARE_H5", 0);
        }
    }


    public static boolean isOpenSKUCode() {
        // Per-user flag: with user ID 42 the key is "42IS_OPEN_BARCODE"; false when unset.
        return SpUtils.getBoolean(GlobalApplication.getContext(), getOnlyKey() + "IS_OPEN_BARCODE", false);
    }

    public static void setOpenSKUCode(boolean isOpenSKUCode) {
        SpUtils.saveBoolean(GlobalApplication.getContext(), getOnlyKey() + "IS_OPEN_BARCODE", isOpenSKUCode);
    }

    public static boolean isUseOrderByStore() {
        return SpUtils.getBoolean(GlobalApplication.getContext(), getOnlyKey() + "IS_USE_ORDER_BY_STORE", false);
    }

    public static void setUseOrderByStore(boolean isUseOrderByStore) {
        SpUtils.saveBoolean(GlobalApplication.getContext(), getOnlyKey() + "IS_USE_ORDER_BY_STORE", isUseOrderByStore);
    }

    public static Boolean getDiscountKey(Integer type) {
        // One flag per type, joined by string concatenation: type 3 uses
        // "sp_key_discount_use_int3", and a null type gives "sp_key_discount_use_intnull"; false
        // when unset.
        return SpUtils.getBoolean(GlobalApplication.getContext(), "sp_key_discount_use_int" + type, false);
    }

    public static void saveDiscountKey(Integer type, Boolean flag) {
        SpUtils.saveBoolean(GlobalApplication.getContext(), "sp_key_discount_use_int" + type, flag);
    }

    public static String getOnlyKey() {
        // The per-user flags above follow whichever user ID saveUserID last recorded.
        return getUserID();
    }


    public static void setTenantType(int tenantType) {
        SpUtils.saveInt(GlobalApplication.getContext(), "tenantType", tenantType);
    }

    /**
     * @return 获取租户类型 (11:标准版 20:连锁总店 21:连锁分店)
     */
    public static String getTenantType() {
        // Stored as an int but returned as a string; unset gives "0", so isSimpleOrder,
        // isChainHead and isChannelTenant are all false.
        return String.valueOf(SpUtils.getInt(GlobalApplication.getContext(), "tenantType", 0));
    }

    /**
     * @return 是否是标准版
     */
    public static boolean isSimpleOrder() {
        return "11".equals(getTenantType());
    }

    /**
     * @return 是否是连锁总店
     */
    public static boolean isChainHead() {
        return "20".equals(getTenantType());
    }

    /**
     * @return 是否是连锁分店
     */
    public static boolean isChannelTenant() {
        return "21".equals(getTenantType());
    }


    /**
     * 销售下单 扫一扫是否隐藏
     */
    public static void saveSaleOrderScanBtn(int index) {
        SpUtils.saveInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_SCAN", index);
    }



    public static int saleOrderScanBtnValue() {
        return SpUtils.getInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_SCAN");
    }

    /**
     * 销售下单 下单界面加号是否隐藏
     */
    public static void saveSaleOrderAddBtn(int index) {
        SpUtils.saveInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_ADD", index);
    }
    public static void saveSaleOrderSwitchAnimation(int index) {
        SpUtils.saveInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_SWITCH_ANIMATION", index);
    }

    public static int saleOrderSwitchAnimationValue() {
        int saleOrderSwitchAnimation = SpUtils.getInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_SWITCH_ANIMATION",0);
        // Only 0 and 1 are accepted; any other stored value, e.g. 2 or -1, reads as 0, which is
        // also the value when unset.
        return saleOrderSwitchAnimation == 0 || saleOrderSwitchAnimation == 1 ? saleOrderSwitchAnimation:0;
    }

    public static int saleOrderAddBtnValue() {
        return SpUtils.getInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_ADD");
    }

    /**
     * 销售下单 ai是否隐藏
     */
    public static void saveSaleOrderAiBtn(int index) {
        SpUtils.saveInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_AI", index);
    }

    public static int saleOrderAiBtnValue() {
        return SpUtils.getInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_AI");
    }

    /**
     * 销售下单 备注是否隐藏
     */
    public static void saveSaleOrderRemark(int index) {
        SpUtils.saveInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_REMARK", index);
    }

    public static int saleOrderRemarkValue() {
        return SpUtils.getInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_REMARK", 0);
    }

    /**
     * 销售下单 配送时间和地址是否隐藏
     */
    public static void saveSaleOrderAddress(int index) {
        SpUtils.saveInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_ADDRESS", index);
    }

    public static int saleOrderAddressValue() {
        return SpUtils.getInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_ADDRESS", 0);
    }

    public static void saveSaleOrderBusinessTime(int index) {
        SpUtils.saveInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_BUSINESS_TIME", index);
    }

    public static int saleOrderBusinessTimeValue() {
        return SpUtils.getInt(GlobalApplication.getContext(), "KEY_SALE_ORDER_BUSINESS_TIME", 0);
    }


    public static void setAppOcrImageMaxLength(int imageMaxLength) {
        SpUtils.saveInt(GlobalApplication.getContext(), "app_ocr_image_max_length", imageMaxLength);
    }

    public static int getAppOcrImageMaxLength() {
        // Returns 6000 when nothing has been saved.
        return SpUtils.getInt(GlobalApplication.getContext(), "app_ocr_image_max_length", 6000);
    }

    public static void setInitTaskPollingInterval(long interval) {
        SpUtils.saveLong(GlobalApplication.getContext(), "init_task_polling_interval", interval);
    }
    public static long getInitTaskPollingInterval() {
        long initTaskPollingInterval = SpUtils.getLong(GlobalApplication.getContext(), "init_task_polling_interval");
        // Zero or negative stored values fall back to 30, e.g. a stored -5 returns 30 while a
        // stored 45 returns 45.
        if (initTaskPollingInterval<=0){
            return 30;
        }
        return initTaskPollingInterval;
    }

    public static void setAppAiTimeout(int timeout) {
        SpUtils.saveInt(GlobalApplication.getContext(), "app_ai_timeout", timeout);
    }

    public static int getAppAiTimeout() {
        // Returns 60 when nothing has been saved.
        return SpUtils.getInt(GlobalApplication.getContext(), "app_ai_timeout", 60);
    }

    public static boolean isNeedMetaCheckH5() {
        return SpUtils.getBoolean(GlobalApplication.getContext(),"web_meta_check");
    }
    public static void setNeedMetaCheckH5(boolean isNeed) {
        SpUtils.saveBoolean(GlobalApplication.getContext(),"web_meta_check",isNeed);
    }

    public static List<String> getWebWhiteList() {
        // Kept through SpUtils' list helpers under one global key, not per user.
        return SpUtils.getList(GlobalApplication.getContext(),"web_white_list");
    }
    public static void setWebWhiteList(List<String> items) {
        SpUtils.putList(GlobalApplication.getContext(),"web_white_list",items);
    }
}
