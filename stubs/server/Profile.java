package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the Me tab and its screens: the user's personal info
 * (name, avatar), whether the account is in several shops, the shop's stores with their info (name, address,
 * phone, description, bank account, logo, QR code pictures) as the app's ShopBean holds them, the adverts of the
 * Me tab's banner; and the main screen's confirmation that it reloaded changed permissions. For the Flutter and H5
 * pages' native bridges: the shop's payment application and e-contract (both made outside this app, none until
 * then), and its mall stores, each named uniquely by choice and selling from one of the shop's stores.
 */
public final class Profile {

    /** the stores of each shop, by tenant id: each the ShopBean the app last saved */
    public final Map<String, List<JsonObject>> stores = new LinkedHashMap<>();
    /** avatars (object keys in the storage), by account id */
    public final Map<String, String> headImgs = new LinkedHashMap<>();
    /** the adverts of the Me tab's banner (carouselPicture, jumpLink, jumpType, appId); none by default */
    public final List<Map<String, Object>> adverts = new ArrayList<>();
    /** the status of each shop's payment application, by tenant id; none until the shop applies */
    public final Map<String, String> paymentApplications = new LinkedHashMap<>();
    /** the link to each shop's signed e-contract, by tenant id; none until one is signed */
    public final Map<String, String> contracts = new LinkedHashMap<>();
    /** the mall stores of each shop, by tenant id: id, name and the store they sell from (bindStoreId, bindStoreName) */
    public final Map<String, List<Map<String, String>>> malls = new LinkedHashMap<>();

    private final Store store;
    /** the storage's URL that a picture's key follows (the app loads the pictures of these screens as they come) */
    private String storage = "";

    Profile(Store store) {
        this.store = store;
    }

    /** The shop's stores; a shop starts with one store under its own name. */
    public synchronized List<JsonObject> storesOf(Store.Tenant tenant) {
        return stores.computeIfAbsent(tenant.id, id -> {
            JsonObject shop = new JsonObject();
            shop.addProperty("id", store.newId());
            shop.addProperty("storeName", tenant.name);
            shop.addProperty("default", true);
            shop.addProperty("enable", true);
            List<JsonObject> list = new ArrayList<>();
            list.add(shop);
            return list;
        });
    }

    private String picture(String key) {
        return key == null || key.isEmpty() || key.contains("://") ? key : storage + key;
    }

    private String key(String picture) {
        return picture.startsWith(storage) ? picture.substring(storage.length()) : picture;
    }

    /** the shop's logo and QR code pictures, each mapped */
    private static JsonObject pictures(JsonObject shop, UnaryOperator<String> map) {
        if (shop.has("storeLogo") && !shop.get("storeLogo").isJsonNull()) {
            shop.addProperty("storeLogo", map.apply(shop.get("storeLogo").getAsString()));
        }
        if (shop.has("storeQrcodeList") && shop.get("storeQrcodeList").isJsonArray()) {
            for (JsonElement code : shop.getAsJsonArray("storeQrcodeList")) {
                JsonObject c = code.getAsJsonObject();
                if (c.has("qrcodeUrl") && !c.get("qrcodeUrl").isJsonNull()) c.addProperty("qrcodeUrl", map.apply(c.get("qrcodeUrl").getAsString()));
            }
        }
        return shop;
    }

    /** the shops as the app reads them: pictures at their URLs */
    private List<JsonObject> shown(List<JsonObject> shops) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject shop : shops) list.add(pictures(shop.deepCopy(), this::picture));
        return list;
    }

    private JsonObject storeOf(BackendServer.Call call, String id) {
        for (JsonObject shop : storesOf(tenant(call))) {
            if (shop.get("id").getAsString().equals(id)) return shop;
        }
        throw new BackendServer.Fail("400", "A0400", "店铺不存在");
    }

    private Store.Tenant tenant(BackendServer.Call call) {
        return store.tenants.get(call.session().employee.tenantId);
    }

    void register(BackendServer server) {
        storage = server.url() + "/" + Uploads.BUCKET + "/";
        server.route("GET", "/user/v1/employees/personalInfo", call -> {
            Store.Employee e = call.session().employee;
            Store.Account account = store.accounts.get(e.accountId);
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("id", e.id);
            bean.put("realName", e.name);
            bean.put("userName", account.phone);
            bean.put("phone", account.phone);
            bean.put("headImg", picture(headImgs.get(account.id)));
            bean.put("superEmployee", e.superEmployee);
            bean.put("stores", shown(storesOf(tenant(call))));
            List<Map<String, Object>> roles = new ArrayList<>();
            for (String roleId : e.roleIds) {
                Store.Role role = store.roles.get(roleId);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("roleId", role.id);
                r.put("roleName", role.name);
                roles.add(r);
            }
            bean.put("roles", roles);
            return bean;
        });
        server.route("PUT", "/user/v1/employees/single", call -> {
            Store.Employee e = call.session().employee;
            if (call.body.has("realName")) {
                if (call.str("realName").isBlank()) throw new BackendServer.Fail("400", "A0410", "请输入姓名");
                e.name = call.str("realName");
            }
            if (call.body.has("headImg")) headImgs.put(e.accountId, key(call.str("headImg")));
            return null;
        });
        server.route("POST", "/user/v1/employees/reset/custom/password", call -> {
            Store.Account account = store.accounts.get(call.session().employee.accountId);
            if (!account.phone.equals(call.str("mobile"))) throw new BackendServer.Fail("400", "A0302", "只能修改本人密码");
            String password = Accounts.decrypt(store.aesKey, call.str("password"));
            if (password == null || password.isEmpty()) throw new BackendServer.Fail("400", "A0410", "密码格式错误");
            store.useSmsCode(account.phone, call.str("verificationCode"));
            account.password = password;
            return null;
        });
        server.route("GET", "/user/v1/employees/multiTenant", call ->
                store.employeesOf(store.accounts.get(call.session().employee.accountId)).size() > 1);
        server.route("POST", "/base/store/standard/search", call -> {
            List<JsonObject> list = shown(storesOf(tenant(call)));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("list", list);
            page.put("total", list.size());
            page.put("pages", 1);
            return page;
        });
        server.route("GET", "/base/store/{id}", call -> shown(List.of(storeOf(call, call.path.get("id")))).get(0));
        server.route("POST", "/base/store/modify", call -> {
            JsonObject shop = storeOf(call, call.str("id"));
            if (call.str("storeName").isBlank()) throw new BackendServer.Fail("400", "A0410", "请输入店铺名称");
            for (Map.Entry<String, JsonElement> field : call.body.entrySet()) {
                if (!field.getKey().equals("id")) shop.add(field.getKey(), field.getValue());
            }
            pictures(shop, this::key);
            return shop.get("id").getAsString();
        });
        server.route("POST", "/simple/simpleAdvertConfig/queryByOption", call -> adverts);
        server.route("POST", "/operation/v1/hsq/merchant/applyDetail", call -> {
            String status = paymentApplications.get(tenant(call).id);
            return status == null ? null : Map.of("status", status);
        });
        server.route("GET", "/thirdparty/bestSign/v1/contract/tenant/url", call -> contracts.get(tenant(call).id));
        // true: no mall store of the shop has the name yet
        server.route("GET", "/base/v1/mallInfo/checkOnlyName", call -> malls.getOrDefault(tenant(call).id, List.of())
                .stream().noneMatch(mall -> mall.get("name").equals(call.str("name"))));
        server.route("POST", "/base/v1/mallInfo/save", call -> {
            if (call.str("addStoreName").isBlank()) throw new BackendServer.Fail("400", "A0410", "请输入商户店铺名称");
            JsonObject shop = storeOf(call, call.str("bindStoreId"));
            Map<String, String> mall = new LinkedHashMap<>();
            mall.put("id", store.newId());
            mall.put("name", call.str("addStoreName"));
            mall.put("bindStoreId", shop.get("id").getAsString());
            mall.put("bindStoreName", shop.get("storeName").getAsString());
            malls.computeIfAbsent(tenant(call).id, id -> new ArrayList<>()).add(mall);
            return mall.get("id");
        });
        // open: a session whose permissions changed is refused everywhere else (A0327) until it confirms here
        server.open("GET", "/login/v1/confirm/refreshResource", call -> {
            if (call.session() == null) throw new BackendServer.Fail("50003", "A0301", "未登录或登录已失效");
            call.session().resourceChanged = false;
            return "";
        });
    }
}
