/*
 * Keeps the entries, the per-shop types and the saved repeatToken results in memory, and registers
 * every route on the server in the constructor; handlers find the shop from the caller's session,
 * so an entry looked up by id must also match that shop. One save path serves both add and edit:
 * it drops blank or zero amounts, refuses an entry left with none, sets id, shop, kind and order
 * number only the first time, and then remembers the result under the token. The list and the
 * totals share one filter, which the totals pin to state 4.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the shop's income and expense entries (store payments:
 * type, income/expense type, store, handler, settlement accounts with their amounts, time, remark; voided entries stay
 * marked and leave the totals), the list filtered by period, type, state, account and words and paged, its totals,
 * and the income and expense types (list, add, edit, delete, sort), which the entry screen and the settings share.
 * The shop's stores are answered here from the shop itself (one store named as the shop).
 */
public final class Expenses {

    /** an income (type 1) or expense (type 2) type of a shop */
    public static final class Type {
        public String id;
        public String tenantId;
        public String name;
        public int type;
        public int sort;
    }

    /** one income or expense entry; orderStatus 4 in force, 5 voided */
    public static final class Entry {
        public String id;
        public String tenantId;
        public String orderNo;
        public int type;
        public int orderStatus = 4;
        public String paymentTypeId;
        public String paymentTypeName;
        public String storeId;
        public String storeName;
        public String employeeId;
        public String employeeName;
        public String gmtCreate;
        public String remark;
        /** settlement account id, name and amount of each part paid or received */
        public final List<String[]> charges = new ArrayList<>();

        BigDecimal amount() {
            BigDecimal sum = BigDecimal.ZERO;
            for (String[] c : charges) sum = sum.add(new BigDecimal(c[2]));
            return sum;
        }
    }

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int PAGE_SIZE = 20;
    /** a new shop's types: income, then expense */
    static final String[][] DEFAULT_TYPES = {{"其他收入"}, {"房租", "水电费", "工资"}};

    public final List<Entry> entries = new ArrayList<>();
    private final Map<String, List<Type>> types = new HashMap<>();
    /** the entry each repeatToken made, so a resent save makes no second entry */
    private final Map<String, Entry> saved = new HashMap<>();
    private final Store store;

    Expenses(BackendServer server) {
        store = server.store;
        server.settings.clearable("4", "店铺收支", "清除店铺的全部收入、支出单据",
                (tenantId, options) -> entries.removeIf(e -> e.tenantId.equals(tenantId)));
        server.route("POST", "/base/store/operationSearch", call -> {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("list", shops(server, call));
            page.put("total", shops(server, call).size());
            page.put("pages", 1);
            return page;
        });
        server.route("POST", "/base/store/selectionsQuery", call -> shops(server, call));
        server.route("POST", "/order/storePayment/add", call -> save(call, new Entry()));
        server.route("POST", "/order/storePayment/edit", call -> save(call, entry(call, call.str("id"))));
        server.route("POST", "/order/storePayment/search", call -> {
            List<Entry> found = search(call, false);
            int from = Math.min(found.size(), (Math.max(1, intOf(call.str("pageNo"))) - 1) * PAGE_SIZE);
            List<Object> list = new ArrayList<>();
            for (Entry e : found.subList(from, Math.min(found.size(), from + PAGE_SIZE))) list.add(bean(e));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("list", list);
            page.put("total", found.size());
            return page;
        });
        server.route("POST", "/order/storePayment/searchTotal", call -> {
            BigDecimal in = BigDecimal.ZERO;
            BigDecimal out = BigDecimal.ZERO;
            for (Entry e : search(call, true)) {
                if (e.type == 1) in = in.add(e.amount());
                else out = out.add(e.amount());
            }
            Map<String, Object> totals = new LinkedHashMap<>();
            totals.put("inAmountTotal", in.toPlainString());
            totals.put("outAmountTotal", out.toPlainString());
            totals.put("balance", in.subtract(out).toPlainString());
            return totals;
        });
        server.route("GET", "/order/storePayment/{id}", call -> bean(entry(call, call.path.get("id"))));
        server.route("POST", "/order/storePayment/trash/{id}", call -> {
            entry(call, call.path.get("id")).orderStatus = 5;
            return null;
        });
        server.route("GET", "/order/storePaymentType/list", call -> {
            List<Object> list = new ArrayList<>();
            for (Type t : types(call)) if (call.str("type").isEmpty() || call.str("type").equals(String.valueOf(t.type))) list.add(bean(t));
            return list;
        });
        server.route("POST", "/order/storePaymentType/add", call -> {
            Type t = new Type();
            t.id = store.newId();
            t.tenantId = tenantId(call);
            t.type = intOf(call.str("type"));
            t.sort = types(call).size() + 1;
            types(call).add(named(call, t));
            return bean(t);
        });
        server.route("POST", "/order/storePaymentType/edit", call -> bean(named(call, type(call, call.str("id")))));
        server.route("DELETE", "/order/storePaymentType/delete/{id}", call -> {
            types(call).remove(type(call, call.path.get("id")));
            return null;
        });
        server.route("POST", "/order/storePaymentType/sort", call -> {
            Type moved = type(call, call.str("id"));
            List<Type> same = new ArrayList<>();
            for (Type t : types(call)) if (t.type == moved.type) same.add(t);
            int to = 0;
            while (to < same.size() - 1 && same.get(to).sort != intOf(call.str("afterSort"))) to++;
            same.remove(moved);
            same.add(to, moved);
            for (int i = 0; i < same.size(); i++) same.get(i).sort = i + 1;
            types(call).sort(Comparator.comparingInt((Type t) -> t.type).thenComparingInt(t -> t.sort));
            return null;
        });
    }

    private static String tenantId(BackendServer.Call call) {
        return call.session().employee.tenantId;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static int intOf(String s) {
        return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }

    /** the shop's stores (Profile keeps them) */
    static List<JsonObject> shops(BackendServer server, BackendServer.Call call) {
        return server.profile.storesOf(server.store.tenants.get(tenantId(call)));
    }

    /** the shop's types, ordered by kind and sort; a new shop's defaults made on first use */
    public List<Type> types(BackendServer.Call call) {
        return types.computeIfAbsent(tenantId(call), id -> {
            List<Type> list = new ArrayList<>();
            for (int kind = 1; kind <= 2; kind++) {
                for (String name : DEFAULT_TYPES[kind - 1]) {
                    Type t = new Type();
                    t.id = store.newId();
                    t.tenantId = id;
                    t.name = name;
                    t.type = kind;
                    t.sort = list.size() + 1;
                    list.add(t);
                }
            }
            return list;
        });
    }

    private Type type(BackendServer.Call call, String id) {
        for (Type t : types(call)) if (t.id.equals(id)) return t;
        throw new BackendServer.Fail("400", "A0400", "收支类型不存在");
    }

    /** sets the type's name from the call, refusing an empty one or one the kind already has */
    private Type named(BackendServer.Call call, Type t) {
        String name = call.str("name").trim();
        if (name.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入类型名称");
        for (Type other : types(call)) {
            if (other != t && other.type == t.type && other.name.equals(name)) {
                throw new BackendServer.Fail("400", "A0111", "类型名称已存在");
            }
        }
        t.name = name;
        return t;
    }

    private Entry entry(BackendServer.Call call, String id) {
        for (Entry e : entries) if (e.id.equals(id) && e.tenantId.equals(tenantId(call))) return e;
        throw new BackendServer.Fail("400", "A0400", "单据不存在");
    }

    /** Stores the entry from the call's body (new or edited): type, account amounts, store, handler, time, remark. */
    private Object save(BackendServer.Call call, Entry e) {
        String token = call.header("repeatToken");
        if (token != null && saved.containsKey(token)) return bean(saved.get(token));
        if (e.orderStatus == 5) throw new BackendServer.Fail("400", "A0400", "单据已作废");
        List<String[]> charges = new ArrayList<>();
        JsonElement list = call.body.get("orderChargeDetailList");
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) {
                JsonObject c = item.getAsJsonObject();
                String amount = text(c, "amount");
                if (amount.isEmpty() || new BigDecimal(amount).signum() == 0) continue;
                charges.add(new String[]{text(c, "settleWayId"), text(c, "settleWayName"), amount});
            }
        }
        if (charges.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入金额");
        if (e.id == null) {
            e.id = store.newId();
            e.tenantId = tenantId(call);
            e.type = intOf(call.str("type"));
            e.orderNo = (e.type == 1 ? "SR" : "ZC") + LocalDate.now().toString().replace("-", "") + e.id;
            entries.add(e);
        }
        e.paymentTypeName = type(call, call.str("paymentTypeId")).name;
        e.paymentTypeId = call.str("paymentTypeId");
        e.storeId = call.str("storeId");
        e.storeName = call.str("storeName");
        e.employeeId = call.str("employeeId");
        e.employeeName = call.str("employeeName");
        e.gmtCreate = call.str("gmtCreate").isEmpty() ? (e.gmtCreate != null ? e.gmtCreate : LocalDateTime.now().format(TIME))
                : call.str("gmtCreate");
        e.remark = call.str("remark");
        e.charges.clear();
        e.charges.addAll(charges);
        if (token != null) saved.put(token, e);
        return bean(e);
    }

    /**
     * The shop's entries that match the list's filters, newest first: period (days, inclusive), store, type, state
     * (the totals count only entries in force), settlement account, one entry's id, and words in type, handler or remark.
     */
    private List<Entry> search(BackendServer.Call call, boolean inForce) {
        String start = call.str("startTime");
        String end = call.str("endTime");
        String words = call.str("searchParam");
        String status = inForce ? "4" : call.str("orderStatus");
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries) {
            String day = e.gmtCreate.substring(0, 10);
            boolean match = e.tenantId.equals(tenantId(call))
                    && (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0)
                    && (call.str("storeId").isEmpty() || call.str("storeId").equals(e.storeId))
                    && (call.str("type").isEmpty() || call.str("type").equals(String.valueOf(e.type)))
                    && (status.isEmpty() || status.equals(String.valueOf(e.orderStatus)))
                    && (call.str("id").isEmpty() || call.str("id").equals(e.id))
                    && (words.isEmpty() || (e.paymentTypeName + " " + e.employeeName + " " + e.remark).contains(words));
            if (match && !call.str("settleWayId").isEmpty()) {
                match = false;
                for (String[] c : e.charges) match |= c[0].equals(call.str("settleWayId"));
            }
            if (match) found.add(e);
        }
        found.sort(Comparator.comparing((Entry e) -> e.gmtCreate).thenComparing(e -> Long.parseLong(e.id)).reversed());
        return found;
    }

    private static Map<String, Object> bean(Type t) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", t.id);
        bean.put("name", t.name);
        bean.put("type", t.type);
        bean.put("sort", t.sort);
        return bean;
    }

    private static Map<String, Object> bean(Entry e) {
        List<Object> charges = new ArrayList<>();
        for (String[] c : e.charges) {
            Map<String, Object> charge = new LinkedHashMap<>();
            charge.put("settleWayId", c[0]);
            charge.put("settleWayName", c[1]);
            charge.put("amount", c[2]);
            charge.put("amountStr", c[2]);
            charges.add(charge);
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", e.id);
        bean.put("orderNo", e.orderNo);
        bean.put("type", e.type);
        bean.put("orderStatus", e.orderStatus);
        bean.put("amount", e.amount().toPlainString());
        bean.put("paymentTypeId", e.paymentTypeId);
        bean.put("paymentTypeName", e.paymentTypeName);
        bean.put("storeId", e.storeId);
        bean.put("storeName", e.storeName);
        bean.put("employeeId", e.employeeId);
        bean.put("employeeName", e.employeeName);
        bean.put("gmtCreate", e.gmtCreate);
        bean.put("remark", e.remark);
        bean.put("orderChargeDetailList", charges);
        return bean;
    }
}
