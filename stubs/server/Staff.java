/*
 * Serves the shop's role and staff screens from the shared Store: the constructor registers routes
 * that read and change its roles, employees and accounts, each scoped to the caller's tenant
 * through ofShop and inShop, and keeps role changes in an in-memory log listed newest first.
 * Saving a role or changing its status calls store.permissionsChanged. Saving staff checks the
 * phone and roles, counts authorised logins against FREE_SEATS plus the tenant's paidSeats,
 * creates an account for an unknown phone, and calls store.closeAll when the account changes or
 * login is withdrawn.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the backend stand-in (see {@link BackendServer}): staff and roles. Staff are the shop's employees (an
 * account by phone, a name, roles, data permissions with list time ranges, login authorised or not); authorised
 * logins take the shop's seats ({@link #FREE_SEATS} plus the tenant's paid ones, bought in WeChat only). Roles grant
 * functions and sensitive data (MainStart.FUNCTIONS, SENSITIVE), can be disabled, are not deleted while staff hold
 * them, and keep a log of their changes.
 */
public final class Staff {

    /** the logins a shop has without buying seats: the owner's and two staff members' */
    static final int FREE_SEATS = 3;

    private static final class Log {
        String tenantId;
        String roleId;
        String content;
        String operationTime;
    }

    private final Store store;
    private final List<Log> logs = new ArrayList<>();

    Staff(BackendServer server) {
        store = server.store;
        register(server);
    }

    /** the enabled roles the employee holds */
    static List<Store.Role> rolesOf(Store store, Store.Employee e) {
        List<Store.Role> list = new ArrayList<>();
        for (String id : e.roleIds) {
            Store.Role role = store.roles.get(id);
            if (role != null && role.enabled) list.add(role);
        }
        return list;
    }

    private void register(BackendServer server) {
        server.route("POST", "/uaa/v1/statistics/roles/search", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Role role : roles(call)) {
                Map<String, Object> bean = roleBean(role);
                bean.put("roleStatus", role.enabled ? 1 : 0);
                List<Map<String, Object>> statistics = permissions(role);
                for (Map<String, Object> group : statistics) group.remove("resources");
                bean.put("statistics", statistics);
                list.add(bean);
            }
            return list;
        });
        server.route("GET", "/uaa/v1/roles/selections", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Role role : roles(call)) if (role.enabled) list.add(roleBean(role));
            return list;
        });
        server.route("POST", "/uaa/v1/statistics/resources/search", call ->
                permissions(call.str("roleId").isEmpty() ? null : role(call, call.str("roleId"))));
        server.route("POST", "/uaa/v1/roles-resources", call -> {
            Store.Role role = new Store.Role();
            role.id = store.newId();
            role.tenantId = tenantId(call);
            saveRole(call, role);
            store.roles.put(role.id, role);
            log(role, "新增角色：" + role.name);
            return role.id;
        });
        server.route("PUT", "/uaa/v1/roles-resources", call -> {
            Store.Role role = role(call, call.str("roleId"));
            saveRole(call, role);
            store.permissionsChanged(role.id);
            log(role, "修改角色：" + role.name);
            return role.id;
        });
        server.route("DELETE", "/uaa/v1/roles/{id}", call -> {
            Store.Role role = role(call, call.path.get("id"));
            for (Store.Employee e : store.employees.values()) {
                if (e.roleIds.contains(role.id)) throw new BackendServer.Fail("400", "A0123", "该角色已关联员工，不能删除");
            }
            store.roles.remove(role.id);
            log(role, "删除角色：" + role.name);
            return null;
        });
        server.route("PUT", "/uaa/v1/roles/{id}/status", call -> {
            Store.Role role = role(call, call.path.get("id"));
            role.enabled = "1".equals(call.str("status"));
            store.permissionsChanged(role.id);
            log(role, (role.enabled ? "启用角色：" : "禁用角色：") + role.name);
            return null;
        });
        server.route("POST", "/uaa/v1/logs/search", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = logs.size() - 1; i >= 0; i--) {
                Log log = logs.get(i);
                if (!log.tenantId.equals(tenantId(call))) continue;
                if (!call.str("roleId").isEmpty() && !call.str("roleId").equals(log.roleId)) continue;
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("content", log.content);
                bean.put("operationTime", log.operationTime);
                list.add(bean);
            }
            return page(list, call);
        });

        server.route("POST", "/user/v1/simple/employees", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Employee e : employees(call)) {
                if (!call.str("isAuthLogin").isEmpty() && e.authLogin != Boolean.parseBoolean(call.str("isAuthLogin"))) {
                    continue;
                }
                if (matches(e, call.str("searchWord"))) list.add(staffBean(e));
            }
            return page(list, call);
        });
        server.route("GET", "/user/v1/employees/search", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            int size = call.str("pageSize").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(call.str("pageSize"));
            for (Store.Employee e : employees(call)) {
                if (list.size() < size && matches(e, call.str("searchWord"))) {
                    Map<String, Object> bean = new LinkedHashMap<>();
                    bean.put("id", e.id);
                    bean.put("name", e.name);
                    bean.put("phone", store.accounts.get(e.accountId).phone);
                    list.add(bean);
                }
            }
            return list;
        });
        server.route("GET", "/user/v1/employees/accountNumInfo", call -> {
            Map<String, Integer> bean = new LinkedHashMap<>();
            bean.put("total", seats(call));
            bean.put("used", used(call));
            return bean;
        });
        server.route("GET", "/user/v1/simple/addEmployeeCheck", call -> {
            if (used(call) < seats(call)) return null;
            for (Store.Employee e : employees(call)) {
                if (!e.authLogin) throw new BackendServer.Fail("400", "A01121", "存在禁用的免费子账号，是否重新启用");
            }
            throw full();
        });
        server.route("GET", "/user/v1/simple/employees/unexpiredPaid", call -> new ArrayList<>());
        server.route("GET", "/user/v1/dataPermission/selections", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < MainStart.TIME_RANGES.length; i += 2) {
                list.add(permissionBean(MainStart.TIME_RANGES[i]));
            }
            return list;
        });
        server.route("GET", "/user/v1/employees/standard/{employeeId}", call -> staffBean(employee(call,
                call.path.get("employeeId"))));
        server.route("POST", "/user/v1/standard/employees", call -> {
            Store.Employee e = new Store.Employee();
            e.id = store.newId();
            e.tenantId = tenantId(call);
            e.authLogin = false;
            saveStaff(call, e);
            store.employees.put(e.id, e);
            return staffBean(e);
        });
        server.route("PUT", "/user/v1/standard/employees", call -> {
            saveStaff(call, employee(call, call.str("id")));
            return null;
        });
    }

    private String tenantId(BackendServer.Call call) {
        return call.session().employee.tenantId;
    }

    /** those of the caller's shop, by their tenant id */
    private <T> List<T> ofShop(BackendServer.Call call, Map<String, T> all, Function<T, String> tenant) {
        List<T> list = new ArrayList<>();
        for (T item : all.values()) if (tenant.apply(item).equals(tenantId(call))) list.add(item);
        return list;
    }

    /** the one with the id in the caller's shop, else refused with the message */
    private <T> T inShop(BackendServer.Call call, Map<String, T> all, Function<T, String> tenant, String id, String code,
                         String message) {
        T item = all.get(id);
        if (item == null || !tenant.apply(item).equals(tenantId(call))) throw new BackendServer.Fail("400", code, message);
        return item;
    }

    private List<Store.Role> roles(BackendServer.Call call) {
        return ofShop(call, store.roles, role -> role.tenantId);
    }

    private Store.Role role(BackendServer.Call call, String id) {
        return inShop(call, store.roles, role -> role.tenantId, id, "A0122", "角色不存在");
    }

    private static Map<String, Object> roleBean(Store.Role role) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("roleId", role.id);
        bean.put("roleName", role.name);
        return bean;
    }

    /** the role's permission groups (app functions, sensitive data) with what it holds of each; a new role (null) holds none */
    private static List<Map<String, Object>> permissions(Store.Role role) {
        List<Map<String, Object>> functions = new ArrayList<>();
        for (String[] group : MainStart.FUNCTIONS) {
            functions.add(resource(group, role == null ? new ArrayList<>() : role.functions));
        }
        String[] sensitive = new String[MainStart.SENSITIVE.length + 2];
        sensitive[0] = "sensitive";
        sensitive[1] = "敏感数据";
        System.arraycopy(MainStart.SENSITIVE, 0, sensitive, 2, MainStart.SENSITIVE.length);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(group("app", "APP权限", "APP", functions));
        list.add(group("sensitive", "敏感数据权限", "敏感数据",
                List.of(resource(sensitive, role == null ? new ArrayList<>() : role.sensitive.keySet()))));
        return list;
    }

    private static Map<String, Object> group(String code, String name, String simpleName,
                                             List<Map<String, Object>> resources) {
        int available = 0, total = 0;
        for (Map<String, Object> resource : resources) {
            for (Object child : (List<?>) resource.get("children")) {
                total++;
                if (Boolean.TRUE.equals(((Map<?, ?>) child).get("selected"))) available++;
            }
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("code", code);
        bean.put("name", name);
        bean.put("simpleName", simpleName);
        bean.put("availableQuantity", available);
        bean.put("totalQuantity", total);
        bean.put("resources", resources);
        return bean;
    }

    /** a resource with its children, from code, name, then code and name of each child; ids are the codes */
    private static Map<String, Object> resource(String[] codes, java.util.Collection<String> granted) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (int i = 2; i < codes.length; i += 2) {
            Map<String, Object> child = node(codes[i], codes[i + 1], granted.contains(codes[i]));
            child.put("parentId", codes[0]);
            children.add(child);
        }
        Map<String, Object> bean = node(codes[0], codes[1], null);
        bean.put("children", children);
        return bean;
    }

    private static Map<String, Object> node(String code, String name, Boolean selected) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", code);
        bean.put("code", code);
        bean.put("name", name);
        bean.put("display", true);
        bean.put("selected", selected);
        return bean;
    }

    private void saveRole(BackendServer.Call call, Store.Role role) {
        String name = call.str("roleName").trim();
        if (name.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入角色名称");
        for (Store.Role other : store.roles.values()) {
            if (other != role && other.tenantId.equals(role.tenantId) && other.name.equals(name)) {
                throw new BackendServer.Fail("400", "A0124", "角色名称已存在");
            }
        }
        role.name = name;
        List<String> all = MainStart.allFunctions();
        role.functions.clear();
        for (String id : strings(call.body.get("urlResourceIds"))) if (all.contains(id)) role.functions.add(id);
        role.sensitive.clear();
        List<String> sensitive = strings(call.body.get("sensitiveCodes"));
        for (int i = 0; i < MainStart.SENSITIVE.length; i += 2) {
            if (sensitive.contains(MainStart.SENSITIVE[i])) role.sensitive.put(MainStart.SENSITIVE[i], "1");
        }
    }

    private void log(Store.Role role, String content) {
        Log log = new Log();
        log.tenantId = role.tenantId;
        log.roleId = role.id;
        log.content = content;
        log.operationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        logs.add(log);
    }

    private List<Store.Employee> employees(BackendServer.Call call) {
        return ofShop(call, store.employees, e -> e.tenantId);
    }

    private Store.Employee employee(BackendServer.Call call, String id) {
        return inShop(call, store.employees, e -> e.tenantId, id, "A0125", "员工不存在");
    }

    private boolean matches(Store.Employee e, String word) {
        return e.name.contains(word) || store.accounts.get(e.accountId).phone.contains(word);
    }

    private int seats(BackendServer.Call call) {
        return FREE_SEATS + store.tenants.get(tenantId(call)).paidSeats;
    }

    private int used(BackendServer.Call call) {
        int used = 0;
        for (Store.Employee e : employees(call)) if (e.authLogin) used++;
        return used;
    }

    private static BackendServer.Fail full() {
        return new BackendServer.Fail("400", "A0117", "授权账户数已满，请联系业务员购买席位");
    }

    private Map<String, Object> permissionBean(String id) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", id);
        for (int i = 0; i < MainStart.TIME_RANGES.length; i += 2) {
            if (MainStart.TIME_RANGES[i].equals(id)) bean.put("name", MainStart.TIME_RANGES[i + 1]);
        }
        bean.put("hasTimeRange", true);
        return bean;
    }

    private Map<String, Object> staffBean(Store.Employee e) {
        Map<String, Object> bean = new LinkedHashMap<>();
        String phone = store.accounts.get(e.accountId).phone;
        bean.put("id", e.id);
        bean.put("realName", e.name);
        bean.put("userName", phone);
        bean.put("phone", phone);
        bean.put("isEnable", true);
        bean.put("isAuthLogin", e.authLogin);
        bean.put("app", e.authLogin);
        bean.put("superEmployee", e.superEmployee);
        bean.put("isPaid", false);
        List<Map<String, Object>> roles = new ArrayList<>();
        for (String id : e.roleIds) if (store.roles.containsKey(id)) roles.add(roleBean(store.roles.get(id)));
        bean.put("roles", roles);
        List<Map<String, Object>> permissions = new ArrayList<>();
        for (String id : e.dataPermissions) permissions.add(permissionBean(id));
        bean.put("dataPermissions", permissions);
        bean.put("dataPermissionMap", e.timeRanges);
        bean.put("dataPermissionDayMap", e.days);
        return bean;
    }

    private void saveStaff(BackendServer.Call call, Store.Employee e) {
        String name = call.str("realName").trim();
        String phone = call.str("phone").trim();
        if (name.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入员工名称");
        if (!phone.matches("1\\d{10}")) throw new BackendServer.Fail("400", "A0410", "手机号格式错误");
        for (Store.Employee other : employees(call)) {
            if (other != e && store.accounts.get(other.accountId).phone.equals(phone)) {
                throw new BackendServer.Fail("400", "A0126", "该手机号已是本店员工");
            }
        }
        boolean authLogin = e.superEmployee || Boolean.parseBoolean(call.str("isAuthLogin"));
        if (authLogin && !e.authLogin && used(call) >= seats(call)) throw full();
        if (!e.superEmployee) {
            List<String> roleIds = strings(call.body.get("roleIds"));
            if (roleIds.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请选择关联角色");
            for (String id : roleIds) role(call, id);
            e.roleIds.clear();
            e.roleIds.addAll(roleIds);
        }
        Store.Account account = store.accountByPhone(phone);
        if (account == null) {
            account = new Store.Account();
            account.id = store.newId();
            account.phone = phone;
            account.name = name;
            store.accounts.put(account.id, account);
        }
        if (e.accountId != null && !e.accountId.equals(account.id) || !authLogin) store.closeAll(e);
        e.accountId = account.id;
        e.name = name;
        e.authLogin = authLogin;
        e.dataPermissions.clear();
        for (String id : strings(call.body.get("dataPermissionIds"))) {
            if (permissionBean(id).containsKey("name")) e.dataPermissions.add(id);
        }
        putAll(e.timeRanges, call.body.get("dataPermissionMap"));
        putAll(e.days, call.body.get("dataPermissionDayMap"));
    }

    private static void putAll(Map<String, Integer> map, JsonElement json) {
        if (json == null || !json.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
            if (entry.getValue().isJsonNull()) map.remove(entry.getKey());
            else map.put(entry.getKey(), entry.getValue().getAsInt());
        }
    }

    private static List<String> strings(JsonElement json) {
        List<String> list = new ArrayList<>();
        if (json != null && json.isJsonArray()) {
            for (JsonElement e : (JsonArray) json) if (!e.isJsonNull()) list.add(e.getAsString());
        }
        return list;
    }

    /** one page of the list (pageNo from 1, pageSize) as the app's ResultData */
    private static Map<String, Object> page(List<Map<String, Object>> all, BackendServer.Call call) {
        int no = call.str("pageNo").isEmpty() ? 1 : Integer.parseInt(call.str("pageNo"));
        int size = call.str("pageSize").isEmpty() ? 20 : Integer.parseInt(call.str("pageSize"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", all.subList(Math.min(all.size(), (no - 1) * size), Math.min(all.size(), no * size)));
        result.put("total", all.size());
        result.put("pages", (all.size() + size - 1) / size);
        return result;
    }
}
