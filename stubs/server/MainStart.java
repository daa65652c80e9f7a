package server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link BackendServer}): what the main screen loads at start: the user's function
 * tree and sensitive-data switches of the user's roles, the shop's system rules, tenant and basis settings, the
 * user's list time ranges, the service period, the platform's app config, device reports and the password reminder; and
 * cancelling an account. A new shop gets its defaults here ({@link #newShop}).
 */
final class MainStart {

    /** the functions the app checks, by group: group code, group name, then code and name of each function */
    static final String[][] FUNCTIONS = {
            {"appOrder", "订单中心", "appOrder_200001", "销售单列表", "appOrder_200002", "历史销售单",
                    "appOrder_200003", "底部合计栏显隐", "appOrder_200004", "销售单修改", "appOrder_200005", "销售单取消",
                    "appOrder_200006", "销售单分享", "appOrder_200007", "销售单打印", "appOrder_200008", "销售单操作日志",
                    "appOrder_200010", "销售单调价", "appOrder_200011", "分销订单", "appOrder_200012", "打印分销",
                    "appOrder_200013", "分销出仓", "appOrder_200014", "分销取消", "appOrder_200015", "分销出仓日志",
                    "appOrder_200016", "收银单列表", "appOrder_200017", "营业时间设置"},
            {"appGoods", "商品管理", "appGoods_100001", "商品管理", "appGoods_100002", "商品新增",
                    "appGoods_100003", "商品修改", "appGoods_100004", "仓库管理", "appGoods_100005", "批量操作上下架",
                    "appGoods_100006", "批量操作禁用启用", "appGoods_100007", "批量打印标签码", "appGoods_100008", "商品日志",
                    "appGoods_100009", "商品导出"},
            {"appPurchase", "采购单", "appPurchase_600001", "采购单列表", "appPurchase_600002", "历史采购单",
                    "appPurchase_600003", "底部合计栏显隐", "appPurchase_600004", "采购单修改", "appPurchase_600005", "采购单关闭",
                    "appPurchase_600006", "采购单分享", "appPurchase_600007", "采购单打印", "appPurchase_600008", "采购单操作日志",
                    "appPurchase_600010", "采购单调价", "appPurchase_600011", "营业时间设置"},
            {"appCustom", "客户", "appCustom_300001", "客户列表", "appCustom_300002", "添加客户",
                    "appCustom_300003", "客户信息编辑", "appCustom_300004", "客户抹零", "appCustom_300005", "客户管理导出列表",
                    "appCustom_300006", "客户禁用启用", "appCustom_300007", "客户合计栏显隐"},
            {"appSupplier", "供应商", "appSupplier_700001", "供应商列表", "appSupplier_700002", "添加",
                    "appSupplier_700003", "编辑", "appSupplier_700004", "供应商抹零", "appSupplier_700005", "对账单导出",
                    "appSupplier_700006", "禁用启用", "appSupplier_700007", "供应商合计栏显隐"},
            {"appRevenueExpenditure", "费用", "appRevenueExpenditure_100001", "费用账单",
                    "appRevenueExpenditure_100002", "账簿记录", "appRevenueExpenditure_100003", "门店支出编辑",
                    "appRevenueExpenditure_100004", "门店支出取消", "appRevenueExpenditure_100005", "业务时间设置"},
            {"appReport", "数据分析", "appReport_400001", "数据分析"},
            {"appDispose", "系统管理", "appDispose_500001", "员工管理", "appDispose_500002", "角色权限",
                    "appDispose_500003", "打印设置", "appDispose_500004", "打印模版配置", "appDispose_500005", "费用设置"},
    };

    /** the sensitive data a role may see (value "1": shown): code and name of each */
    static final String[] SENSITIVE = {"sensitive_cost_price", "成本价", "simple_sensitive_cost_price", "进货价",
            "sensitive_customer_phone", "客户手机号", "sensitive_supplier", "供应商", "sensitive_tenant_price", "门店价"};

    /** the data permissions a staff member is given, with each list's time range (1: three years, 2: today,
     * 3..6: 1, 3, 6, 12 months, 7: days): code and name of each */
    static final String[] TIME_RANGES = {"simpleOrderList", "销售单", "simplePurchaseList", "采购单",
            "simpleStorePayment", "店铺收支"};

    /** a new shop's system rules: key, value, JSON detail */
    static final String[][] RULES = {
            {"multi_spec_flag", "0", null}, {"multi_bluetooth", "0", null}, {"simple_allot_oversell", "0", null},
            {"simple_distribution_mode", "0", null}, {"simple_wsy_print", "0", null}, {"factory_sync", "0", null},
            {"price_group_by_store", "0", null}, {"print_complete_goods_name", "0", null},
            {"print_manufacturer_code_limit", "0", null}, {"sku_print_custom_code", "1", null},
            {"floating_conversion_enabled", "0", null}, {"simple_amount_precision", "two_down", null},
            {"simple_sale_selection_with_price", "0", null}, {"simple_order_check_costprice", "0", null},
            {"simple_bill_combine_same_sku", "0", "{\"combineContentDisplay\":0}"},
            {"simple_add_order_view_bill_info", null, "{\"customerBill\":1,\"supplierBill\":1}"},
    };

    /** a new shop's trial, in days */
    static int trialDays = 30;

    /** the platform's app config by type (POST /base/frontendConfig/getByTypes) */
    static final Map<String, String> APP_CONFIG = new LinkedHashMap<>();

    static {
        APP_CONFIG.put("init_task_polling_interval", "30");
        APP_CONFIG.put("app_ai_timeout", "60");
        APP_CONFIG.put("app_web_config", "{\"web_meta_check\":false,\"web_white_list\":[]}");
        APP_CONFIG.put("app_httpdns_suffixes", "[]");
    }

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private MainStart() {
    }

    /** A registered shop's defaults: trial period, rules, settings, and the boss's role with every function. */
    static void newShop(Store store, Store.Tenant tenant, Store.Employee boss) {
        tenant.serviceStart = System.currentTimeMillis();
        tenant.serviceEnd = tenant.serviceStart + trialDays * DAY;
        for (String[] rule : RULES) tenant.rules.put(rule[0], new Store.Rule(rule[1], rule[2]));
        tenant.settings.put("9", "0");
        Store.BasisSetting associate = new Store.BasisSetting();
        associate.id = Long.parseLong(store.newId());
        associate.attribute = "{\"stock\":0,\"costPrice\":0,\"costPriceName\":\"进货价\"}";
        tenant.basis.put("order_associate", associate);
        Store.Role role = new Store.Role();
        role.id = store.newId();
        role.tenantId = tenant.id;
        role.name = "管理员";
        role.functions.addAll(allFunctions());
        for (int i = 0; i < SENSITIVE.length; i += 2) role.sensitive.put(SENSITIVE[i], "1");
        store.roles.put(role.id, role);
        boss.roleIds.add(role.id);
        for (int i = 0; i < TIME_RANGES.length; i += 2) {
            boss.dataPermissions.add(TIME_RANGES[i]);
            boss.timeRanges.put(TIME_RANGES[i], 1);
        }
    }

    static List<String> allFunctions() {
        List<String> codes = new ArrayList<>();
        for (String[] group : FUNCTIONS) for (int i = 2; i < group.length; i += 2) codes.add(group[i]);
        return codes;
    }

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("GET", "/uaa/v1/resources/tree", call -> {
            Store.Employee e = call.session().employee;
            List<String> granted = e.superEmployee ? allFunctions() : new ArrayList<>();
            for (Store.Role role : Staff.rolesOf(store, e)) granted.addAll(role.functions);
            List<Map<String, Object>> tree = new ArrayList<>();
            for (String[] group : FUNCTIONS) {
                List<Map<String, Object>> childs = new ArrayList<>();
                for (int i = 2; i < group.length; i += 2) {
                    if (granted.contains(group[i])) childs.add(node(group[i], group[i + 1], null));
                }
                if (!childs.isEmpty()) tree.add(node(group[0], group[1], childs));
            }
            return tree;
        });
        server.route("GET", "/uaa/v1/querySensitiveAuth", call -> {
            Store.Employee e = call.session().employee;
            Map<String, String> shown = new LinkedHashMap<>();
            for (int i = 0; i < SENSITIVE.length; i += 2) shown.put(SENSITIVE[i], e.superEmployee ? "1" : "0");
            for (Store.Role role : Staff.rolesOf(store, e)) {
                for (String key : role.sensitive.keySet()) shown.put(key, "1");
            }
            return shown;
        });
        server.route("GET", "/user/v1/timeRangePermissions/selections", call -> {
            Store.Employee e = call.session().employee;
            Map<String, Integer> ranges = new LinkedHashMap<>(e.timeRanges);
            for (Map.Entry<String, Integer> days : e.days.entrySet()) ranges.put(days.getKey() + "Day", days.getValue());
            return ranges;
        });
        server.route("GET", "/base/v1/ruleInfos/selections", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, Store.Rule> rule : tenant(store, call).rules.entrySet()) {
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("skey", rule.getKey());
                bean.put("svalue", rule.getValue().svalue);
                list.add(bean);
            }
            return list;
        });
        server.route("GET", "/base/v1/ruleInfos/getBySkey", call -> {
            Store.Rule rule = tenant(store, call).rules.get(call.str("skey"));
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("skey", call.str("skey"));
            bean.put("svalue", rule == null ? null : rule.svalue);
            bean.put("ruleValue", rule == null ? null : rule.ruleValue);
            return bean;
        });
        server.route("GET", "/base/v1/tenantSetting/queryByType/{type}", call -> {
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("setting", tenant(store, call).settings.get(call.path.get("type")));
            return bean;
        });
        server.route("POST", "/simple/basis/setting/getByCode", call -> {
            Store.BasisSetting setting = tenant(store, call).basis.get(call.str("code"));
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("id", setting == null ? null : setting.id);
            bean.put("attribute", setting == null ? null : setting.attribute);
            return bean;
        });
        server.route("POST", "/simple/basis/setting/edit", call -> {
            Map<String, Store.BasisSetting> basis = tenant(store, call).basis;
            Store.BasisSetting setting = basis.get(call.str("code"));
            if (setting == null) {
                setting = new Store.BasisSetting();
                setting.id = Long.parseLong(store.newId());
                basis.put(call.str("code"), setting);
            }
            setting.attribute = call.str("attribute");
            return setting.id;
        });
        server.route("GET", "/user/v1/tenants/service/retainDays", call -> {
            Store.Tenant tenant = tenant(store, call);
            long now = System.currentTimeMillis();
            boolean expired = now > tenant.serviceEnd;
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("hasRenewOrder", false);
            bean.put("retainDays", expired ? 0 : (int) ((tenant.serviceEnd - now + DAY - 1) / DAY));
            bean.put("totalDays", (int) ((tenant.serviceEnd - tenant.serviceStart) / DAY));
            bean.put("hasSimpleRenewOrder", false);
            bean.put("isCurrentEmployeeExpire", expired);
            bean.put("isExistPaidExpireSub", false);
            bean.put("isPaid", tenant.paid);
            bean.put("isSuperEmployeeExpire", expired);
            bean.put("isTest", tenant.paid ? 0 : 1);
            return bean;
        });
        server.route("PUT", "/base/v1/operationDevices", call -> {
            call.body.addProperty("employeeId", call.session().employee.id);
            tenant(store, call).devices.put(call.str("deviceUuid"), call.body);
            return null;
        });
        server.route("POST", "/base/frontendConfig/getByTypes", call -> {
            List<Map<String, String>> list = new ArrayList<>();
            if (call.json != null && call.json.isJsonArray()) {
                for (JsonElement type : call.json.getAsJsonArray()) {
                    String value = APP_CONFIG.get(type.getAsString());
                    if (value == null) continue;
                    Map<String, String> bean = new LinkedHashMap<>();
                    bean.put("type", type.getAsString());
                    bean.put("value", value);
                    list.add(bean);
                }
            }
            return list;
        });
        server.route("GET", "/user/v1/employees/close/pwdRemind", call -> {
            store.accounts.get(call.session().employee.accountId).pwdRemindClosed = true;
            return null;
        });
        server.route("POST", "/user/v1/accounts/cancel", call -> {
            store.cancel(store.accounts.get(call.session().employee.accountId));
            return null;
        });
        server.route("DELETE", "/user/v1/accounts/temp/{phone}", call -> {
            Store.Account account = store.accounts.get(call.session().employee.accountId);
            if (!account.phone.equals(call.path.get("phone"))) {
                throw new BackendServer.Fail("400", "A0302", "只能注销本人账号");
            }
            store.cancel(account);
            return null;
        });
    }

    private static Store.Tenant tenant(Store store, BackendServer.Call call) {
        return store.tenants.get(call.session().employee.tenantId);
    }

    private static Map<String, Object> node(String code, String name, List<Map<String, Object>> childs) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("code", code);
        node.put("name", name);
        node.put("childs", childs);
        return node;
    }
}
