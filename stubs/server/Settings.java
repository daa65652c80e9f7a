package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the shop's settings: system parameters (the shop's rules,
 * {@link Store.Tenant#rules}, read at start by {@link MainStart}) listed with their choices and changed; settlement
 * methods (the enabled ones in their order, the default, new ones; checkout and the income/expense entries offer the
 * enabled ones); initialising data: each area that keeps a kind of the shop's data joins with {@link #clearable}, the
 * super employee clears the kinds chosen, and each clearing is logged; each user's own settings, by key.
 */
public final class Settings {

    /** a settlement method of a shop */
    public static final class Way {
        public String id;
        public String name;
        public boolean enabled;
    }

    /** a new shop's settlement methods, the first its default */
    static final String[] DEFAULT_WAYS = {"现金", "微信", "支付宝", "银行卡"};

    /** the system parameters offered: key, name, description, then each choice's value and its description */
    static final String[][] PARAMETERS = {
            {"multi_spec_flag", "多规格", "商品可设多个规格", "0", "关闭", "1", "开启"},
            {"multi_bluetooth", "多蓝牙打印机", "可同时连接多台蓝牙打印机，打印后断开", "0", "关闭", "1", "开启"},
            {"simple_allot_oversell", "允许超卖", "库存不足时仍可开单", "0", "不允许", "1", "允许"},
            {"simple_distribution_mode", "配货模式", "销售单可打印配货单", "0", "关闭", "1", "开启"},
            {"simple_amount_precision", "金额精度", "单据金额保留的位数", "two_down", "保留两位小数，其后舍去",
                    "two_half_up", "保留两位小数，四舍五入"},
            {"simple_order_check_costprice", "低于进货价开单", "售价低于进货价时", "0", "不校验", "1", "提示", "2", "拦截"},
    };

    /** a kind of data that initialising clears: its button's name and text, and the area's clearing (shop id, options) */
    private static final class Kind {
        String name;
        String content;
        BiConsumer<String, JsonObject> clear;
    }

    private final Map<String, Kind> kinds = new LinkedHashMap<>();
    /** each shop's clearing log, newest first: what, when, who */
    private final Map<String, List<String[]>> clearings = new HashMap<>();
    /** who changed each shop's parameter last and when, by shop id and key */
    private final Map<String, String[]> edits = new HashMap<>();
    /** each shop's methods, the enabled ones first in their order */
    private final Map<String, List<Way>> ways = new HashMap<>();
    private final Map<String, String> defaultWay = new HashMap<>();
    private final Map<String, String> userConfigs = new HashMap<>();
    private final Store store;

    Settings(BackendServer server) {
        store = server.store;
        // each user's own settings (the AI order entry's quantity filter): the value as saved, by user and key
        server.route("POST", "/simple/employee/config/queryUserConfigValue", call -> userConfig(call.session().employee, call.str("configKey")));
        server.route("POST", "/simple/employee/config/saveOrUpdateUserConfig", call ->
                userConfigs.put(call.session().employee.id + "/" + call.str("configKey"), call.str("configValue")) == null);
        server.route("GET", "/base/v1/ruleInfos", call -> {
            List<Object> list = new ArrayList<>();
            for (String[] p : PARAMETERS) if (tenant(call).rules.containsKey(p[0])) list.add(parameter(call, p));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("list", list);
            page.put("total", list.size());
            return page;
        });
        server.route("GET", "/base/v1/ruleInfos/{id}", call -> parameter(call, parameter(call.path.get("id"))));
        server.route("PUT", "/base/v1/ruleInfos", call -> {
            String[] p = parameter(call.str("skey"));
            int choice = 3;
            while (choice < p.length && !p[choice].equals(call.str("ruleValueId"))) choice += 2;
            if (choice >= p.length) throw new BackendServer.Fail("400", "A0400", "参数值不存在");
            tenant(call).rules.get(p[0]).svalue = p[choice];
            edits.put(tenantId(call) + "/" + p[0], new String[]{call.session().employee.name, now()});
            return parameter(call, p);
        });
        server.route("POST", "/base/v1/system/simpleInitButtonList", call -> {
            superEmployee(call);
            List<Object> buttons = new ArrayList<>();
            for (Map.Entry<String, Kind> kind : kinds.entrySet()) {
                Map<String, Object> button = new LinkedHashMap<>();
                button.put("id", kind.getKey());
                button.put("name", kind.getValue().name);
                button.put("content", kind.getValue().content);
                button.put("isChecked", false);
                buttons.add(button);
            }
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("buttonList", buttons);
            bean.put("adminName", call.session().employee.name);
            bean.put("adminMobile", store.accounts.get(call.session().employee.accountId).phone);
            return bean;
        });
        server.route("POST", "/base/v1/system/simpleInitData", call -> {
            superEmployee(call);
            List<String> names = new ArrayList<>();
            JsonElement ids = call.body.get("ids");
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    Kind kind = kinds.get(id.getAsString());
                    if (kind == null) throw new BackendServer.Fail("400", "A0400", "没有这类数据");
                    kind.clear.accept(tenantId(call), call.body);
                    names.add(kind.name);
                }
            }
            if (names.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请选择要清除的数据");
            clearings.computeIfAbsent(tenantId(call), id -> new ArrayList<>())
                    .add(0, new String[]{"清除数据：" + String.join("、", names), now(), call.session().employee.name});
            return null;
        });
        server.route("POST", "/base/v1/system/listDataLog", call -> {
            List<String[]> all = clearings.getOrDefault(tenantId(call), new ArrayList<>());
            int size = call.str("pageSize").isEmpty() ? 20 : Integer.parseInt(call.str("pageSize"));
            int from = Math.min(all.size(), (Math.max(1, Expenses.intOf(call.str("pageNo"))) - 1) * size);
            List<Object> list = new ArrayList<>();
            for (String[] log : all.subList(from, Math.min(all.size(), from + size))) {
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("name", log[0]);
                bean.put("gmtCreate", log[1]);
                bean.put("creatorName", log[2]);
                list.add(bean);
            }
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("list", list);
            page.put("total", all.size());
            page.put("pages", (all.size() + size - 1) / size);
            return page;
        });
        server.route("GET", "/base/v1/settleWays/getByStoreId", call -> {
            List<Object> list = new ArrayList<>();
            for (Way w : ways(call)) {
                if (!w.enabled) continue;
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("settleWayId", w.id);
                bean.put("settleWayName", w.name);
                bean.put("isDefault", w.id.equals(defaultWay.get(tenantId(call))));
                list.add(bean);
            }
            return list;
        });
        server.route("GET", "/base/v1/settleWays", call -> {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("id", tenantId(call));
            config.put("settleWays", settleWays(call, true));
            config.put("stores", Expenses.shops(server, call));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("list", List.of(config));
            page.put("total", 1);
            return page;
        });
        server.route("GET", "/base/v1/settleWays/{id}", call -> {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("id", tenantId(call));
            detail.put("settleWays", settleWays(call, true));
            detail.put("selections", settleWays(call, false));
            detail.put("stores", Expenses.shops(server, call));
            return detail;
        });
        server.route("POST", "/base/v1/settleWays/add", call -> {
            String name = call.str("name").trim();
            if (name.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入结算方式名称");
            for (Way w : ways(call)) if (w.name.equals(name)) throw new BackendServer.Fail("400", "A0111", "结算方式已存在");
            Way w = new Way();
            w.id = store.newId();
            w.name = name;
            ways(call).add(w);
            return settleType(call, w);
        });
        server.route("PUT", "/base/v1/settleWays", call -> {
            List<Way> all = ways(call);
            List<Way> enabled = new ArrayList<>();
            JsonElement ids = call.body.get("settleWayIds");
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    for (Way w : all) if (w.id.equals(id.getAsString()) && !enabled.contains(w)) enabled.add(w);
                }
            }
            if (enabled.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请至少选择一个结算方式");
            for (Way w : all) w.enabled = enabled.contains(w);
            all.removeAll(enabled);
            all.addAll(0, enabled);
            String chosen = call.str("defaultSettleWayId");
            if (!chosen.isEmpty()) defaultWay.put(tenantId(call), chosen);
            else if (!enabled.contains(way(call, defaultWay.get(tenantId(call))))) defaultWay.put(tenantId(call), enabled.get(0).id);
            return null;
        });
    }

    /**
     * Offers a kind of the shop's data to initialising: [id] the button's id (the app asks goods' options for "1";
     * "2" orders, "3" customers and suppliers, "4" income and expenses), [clear] removes the shop's data of that
     * kind, given the shop's id and the request (goods' options: cleanType, startTime, endTime, isStateEnable).
     */
    public void clearable(String id, String name, String content, BiConsumer<String, JsonObject> clear) {
        Kind kind = new Kind();
        kind.name = name;
        kind.content = content;
        kind.clear = clear;
        kinds.put(id, kind);
    }

    /** a user's own setting as saved ("{}" when none) */
    String userConfig(Store.Employee employee, String key) {
        return userConfigs.getOrDefault(employee.id + "/" + key, "{}");
    }

    private static String tenantId(BackendServer.Call call) {
        return call.session().employee.tenantId;
    }

    private Store.Tenant tenant(BackendServer.Call call) {
        return store.tenants.get(tenantId(call));
    }

    private static String now() {
        return LocalDateTime.now().format(Expenses.TIME);
    }

    private static void superEmployee(BackendServer.Call call) {
        if (!call.session().employee.superEmployee) throw new BackendServer.Fail("400", "A0301", "仅超级管理员可初始化数据");
    }

    private static String[] parameter(String key) {
        for (String[] p : PARAMETERS) if (p[0].equals(key)) return p;
        throw new BackendServer.Fail("400", "A0400", "参数不存在");
    }

    /** the parameter's bean with the shop's value: its choices, the current one selected */
    private Map<String, Object> parameter(BackendServer.Call call, String[] p) {
        String value = tenant(call).rules.get(p[0]).svalue;
        List<Object> values = new ArrayList<>();
        for (int i = 3; i < p.length; i += 2) {
            Map<String, Object> choice = new LinkedHashMap<>();
            choice.put("ruleValueId", p[i]);
            choice.put("svalue", p[i]);
            choice.put("sdesc", p[i + 1]);
            choice.put("selected", p[i].equals(value));
            values.add(choice);
        }
        String[] edit = edits.get(tenantId(call) + "/" + p[0]);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", p[0]);
        bean.put("skey", p[0]);
        bean.put("sname", p[1]);
        bean.put("sdescribe", p[2]);
        bean.put("editor", edit == null ? null : edit[0]);
        bean.put("gmtModified", edit == null ? null : edit[1]);
        bean.put("ruleValues", values);
        return bean;
    }

    /** the shop's settlement methods; a new shop's defaults made on first use */
    public List<Way> ways(BackendServer.Call call) {
        return ways.computeIfAbsent(tenantId(call), id -> {
            List<Way> list = new ArrayList<>();
            for (String name : DEFAULT_WAYS) {
                Way w = new Way();
                w.id = store.newId();
                w.name = name;
                w.enabled = true;
                list.add(w);
            }
            defaultWay.put(id, list.get(0).id);
            return list;
        });
    }

    private Way way(BackendServer.Call call, String id) {
        for (Way w : ways(call)) if (w.id.equals(id)) return w;
        return null;
    }

    private List<Object> settleWays(BackendServer.Call call, boolean enabled) {
        List<Object> list = new ArrayList<>();
        for (Way w : ways(call)) if (w.enabled == enabled) list.add(settleType(call, w));
        return list;
    }

    private Map<String, Object> settleType(BackendServer.Call call, Way w) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", w.id);
        bean.put("name", w.name);
        bean.put("isDefalut", w.id.equals(defaultWay.get(tenantId(call))) ? 1 : 0);
        return bean;
    }
}
