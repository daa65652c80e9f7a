package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the backend stand-in (see {@link BackendServer}): start and account routes: update check, platform
 * config, AES key, SMS codes, shop types and shop registration, log in by password or SMS code, tokens (refresh,
 * log out), the account's shops and switching between them, push client ids.
 */
public final class Accounts {

    /** the newest app version the server offers (the update check compares the app's appVersion header) */
    public static String latestVersion = "1.0.0";
    public static String releaseNotes = "";
    public static String downloadUrl = "";
    /** the oldest app version still served: older ones are answered A0802 (update first) */
    public static String minimumVersion = "0";

    /** the shop types offered at registration */
    static final String[][] TENANT_TYPES = {{"1", "零售"}, {"2", "批发"}, {"3", "生鲜"}};

    private Accounts() {
    }

    static void register(BackendServer server) {
        Store store = server.store;
        server.open("GET", "/base/v1/appVersions/updateInfo/nologin", Accounts::updateInfo);
        server.open("GET", "/base/v1/appVersions/updateInfo", Accounts::updateInfo);
        server.open("GET", "/base/v1/platformConfig", call -> {
            Map<String, String> config = new LinkedHashMap<>();
            config.put("simple_tenant_register_entry_switch", "true");
            return config;
        });
        server.open("GET", "/login/v1/aesKey", call -> store.aesKey);
        server.open("POST", "/login/v1/sms", call -> {
            String phone = call.str("mobile");
            if (phone.isEmpty()) throw new BackendServer.Fail("400", "A0410", "手机号不能为空");
            boolean registering = "3".equals(call.str("type"));
            if (registering && store.accountByPhone(phone) != null) {
                throw new BackendServer.Fail("400", "A0111", "该手机号已注册");
            }
            if (!registering && store.accountByPhone(phone) == null) {
                throw new BackendServer.Fail("400", "A0201", "该手机号未注册");
            }
            store.sendSms(phone);
            return null;
        });
        server.open("GET", "/user/v1/tenantTypes", call -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (String[] type : TENANT_TYPES) {
                Map<String, String> bean = new LinkedHashMap<>();
                bean.put("id", type[0]);
                bean.put("name", type[1]);
                list.add(bean);
            }
            return list;
        });
        server.open("POST", "/user/v1/tenants/register", call -> registerShop(store, call));
        server.open("POST", "/login/v1/tokens", call -> login(store, call));
        server.open("PUT", "/login/v1/tokens", call -> loginResult(store, store.refresh(call.str("refreshToken"))));
        server.route("DELETE", "/login/v1/tokens", call -> {
            store.close(call.session());
            return null;
        });
        server.route("GET", "/login/v1/tenants", call -> {
            Store.Employee current = call.session().employee;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Employee e : store.employeesOf(store.accounts.get(current.accountId))) {
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("employeeId", e.id);
                bean.put("loginName", store.accounts.get(e.accountId).phone);
                bean.put("userSource", 2);
                bean.put("tenantId", e.tenantId);
                bean.put("tenantName", store.tenants.get(e.tenantId).name);
                bean.put("current", e.id.equals(current.id));
                list.add(bean);
            }
            return list;
        });
        server.route("POST", "/login/v1/tenants/switch", call -> {
            Store.Employee target = store.employees.get(call.str("accountId"));
            if (target == null || !target.accountId.equals(call.session().employee.accountId) || !target.authLogin) {
                throw new BackendServer.Fail("400", "A0302", "无权切换到该商户");
            }
            store.close(call.session());
            return loginResult(store, store.open(target));
        });
        server.route("POST", "/user/gt/bindingCid", call -> {
            call.session().clientId = call.str("cid");
            return null;
        });
        // open: the login screen unbinds when logged out, and a shop switch unbinds while its old token is closed
        server.open("POST", "/user/gt/unbindingCid", call -> {
            if (call.session() != null) call.session().clientId = null;
            return null;
        });
    }

    private static Object updateInfo(BackendServer.Call call) {
        String version = call.header("appVersion");
        boolean newer = compare(latestVersion, version == null ? "0" : version) > 0;
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("updateSwitch", newer ? 1 : 0);
        bean.put("forceUpdate", 0);
        bean.put("versionName", latestVersion);
        bean.put("releaseNotes", releaseNotes);
        bean.put("downloadUrl", downloadUrl);
        return bean;
    }

    static void checkVersion(String appVersion) {
        if (compare(minimumVersion, appVersion == null ? "0" : appVersion) > 0) {
            throw new BackendServer.Fail("400", "A0802", "当前版本过低，请更新到最新版本");
        }
    }

    /** dotted version numbers, compared part by part */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Object registerShop(Store store, BackendServer.Call call) {
        String phone = call.str("telephone");
        String shopName = call.str("tenantName");
        if (phone.isEmpty() || shopName.isEmpty() || call.str("name").isEmpty()) {
            throw new BackendServer.Fail("400", "A0410", "请填写完整的注册信息");
        }
        if (store.accountByPhone(phone) != null) throw new BackendServer.Fail("400", "A0111", "该手机号已注册");
        store.useSmsCode(phone, call.str("verificationCode"));
        Store.Tenant tenant = new Store.Tenant();
        tenant.id = store.newId();
        tenant.name = shopName;
        tenant.tenantTypeId = call.str("tenantTypeId");
        store.tenants.put(tenant.id, tenant);
        Store.Account account = new Store.Account();
        account.id = store.newId();
        account.phone = phone;
        account.name = call.str("name");
        store.accounts.put(account.id, account);
        Store.Employee boss = new Store.Employee();
        boss.id = store.newId();
        boss.accountId = account.id;
        boss.tenantId = tenant.id;
        boss.name = account.name;
        boss.superEmployee = true;
        store.employees.put(boss.id, boss);
        MainStart.newShop(store, tenant, boss);
        return tenant.id;
    }

    private static Object login(Store store, BackendServer.Call call) {
        Store.Account account;
        switch (call.str("loginType")) {
            case "1":
                account = store.accountByPhone(call.str("loginName"));
                if (account == null || account.password == null
                        || !account.password.equals(decrypt(store.aesKey, call.str("loginPwd")))) {
                    throw new BackendServer.Fail("400", "A0210", "账号或密码错误");
                }
                break;
            case "2":
                store.useSmsCode(call.str("mobile"), call.str("verificationCode"));
                account = store.accountByPhone(call.str("mobile"));
                if (account == null) throw new BackendServer.Fail("400", "A0201", "该手机号未注册");
                break;
            case "3":
                // WeChat: the stand-in has no WeChat service to exchange the code with, so the code names the user
                String wechatUser = call.str("code");
                if (wechatUser.isEmpty()) throw new BackendServer.Fail("400", "A0410", "微信授权失败");
                if (!call.str("mobile").isEmpty()) {
                    // binding a phone: its code proves it, and its account is the WeChat user's from now on
                    store.useSmsCode(call.str("mobile"), call.str("verificationCode"));
                    account = store.accountByPhone(call.str("mobile"));
                    if (account == null) throw new BackendServer.Fail("400", "A0201", "该手机号未注册");
                    account.wechatUser = wechatUser;
                } else {
                    account = null;
                    for (Store.Account a : store.accounts.values()) if (wechatUser.equals(a.wechatUser)) account = a;
                    if (account == null) {
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("needBindWx", true);
                        return result;
                    }
                }
                break;
            default:
                throw new BackendServer.Fail("400", "A0220", "不支持的登录方式");
        }
        List<Store.Employee> places = store.employeesOf(account);
        if (places.removeIf(e -> !e.authLogin) && places.isEmpty()) {
            throw new BackendServer.Fail("400", "A0203", "该账号未授权登录");
        }
        if (places.isEmpty()) throw new BackendServer.Fail("400", "A0202", "该账号未加入任何商户");
        String chosen = call.str("accountId");
        for (Store.Employee e : places) {
            if (e.id.equals(chosen) || (chosen.isEmpty() && places.size() == 1)) return loginResult(store, store.open(e));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> users = new ArrayList<>();
        for (Store.Employee e : places) users.add(userInfo(store, e));
        result.put("needSelect", true);
        result.put("userList", users);
        return result;
    }

    private static Map<String, Object> loginResult(Store store, Store.Session s) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", s.token);
        result.put("refreshToken", s.refreshToken);
        result.put("needSelect", false);
        result.put("needBindWx", false);
        result.put("skipH5", false);
        result.put("loginUserVO", userInfo(store, s.employee));
        return result;
    }

    private static Map<String, Object> userInfo(Store store, Store.Employee e) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", e.id);
        user.put("userId", e.id);
        user.put("accountId", e.accountId);
        user.put("tenantId", e.tenantId);
        user.put("userName", e.name);
        user.put("superEmployee", e.superEmployee);
        user.put("userSource", 2);
        user.put("tenantName", store.tenants.get(e.tenantId).name);
        // 11: the edition this app serves (MUserManager.isSimpleOrder)
        user.put("tenantType", 11);
        Store.Account account = store.accounts.get(e.accountId);
        user.put("remind", account.password == null && !account.pwdRemindClosed);
        return user;
    }

    /** the app sends passwords as Base64 of AES/ECB/PKCS5Padding under the server's key */
    static String decrypt(String key, String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
