package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link BackendServer}): each shop's customers and suppliers (往来) with phones,
 * addresses and opening balances; lists with search, filters and totals, add, edit, import from contacts, and
 * bills. A partner's balance is its opening balance plus what it paid less what it was billed, from the lines
 * recorded here: orders (another area) record theirs through {@link #recordBill} and {@link #recordPayment}.
 * Negative means the partner owes the shop (customers) or the shop owes the partner (suppliers).
 */
public final class Partners {

    public static final int CUSTOMER = 1;
    public static final int SUPPLIER = 2;

    public static final class Partner {
        public String id;
        public String tenantId;
        public int type;
        public String name;
        public String phone;
        public boolean enabled = true;
        public BigDecimal initBalance;
        public long created;
        /** customers: delivery addresses {id, address, isDefault}; suppliers: address and payee's bank */
        public final List<Map<String, Object>> addresses = new ArrayList<>();
        public String address = "";
        public String accountName = "";
        public String openBank = "";
        public String bankAccount = "";
        public final List<Line> lines = new ArrayList<>();
    }

    /** a bill (sale or purchase: amount billed, and paid on it) or a payment (amount 0) */
    public static final class Line {
        public String billId;
        public long time;
        public BigDecimal amount;
        public BigDecimal paid;
    }

    private final Store store;
    public final Map<String, Partner> partners = new LinkedHashMap<>();

    Partners(BackendServer server) {
        store = server.store;
        server.settings.clearable("3", "客户和供应商", "清除店铺的全部客户、供应商及其往来账",
                (tenantId, options) -> partners.values().removeIf(p -> p.tenantId.equals(tenantId)));
        for (int type : new int[]{CUSTOMER, SUPPLIER}) {
            String base = type == CUSTOMER ? "/simple/simpleCustomer" : "/simple/simpleSupplierInfo";
            server.route("POST", base + "/pageByOption", call -> page(call, type));
            server.route("GET", base + "/getById", call -> bean(find(tenant(call), call.str("id")), true));
            server.route("POST", base + "/edit", call -> save(call, type, call.str("id")));
        }
        server.route("POST", "/simple/simpleCustomer/add", call -> save(call, CUSTOMER, null));
        server.route("POST", "/simple/simpleSupplierInfo/save", call -> save(call, SUPPLIER, null));
        server.route("POST", "/simple/simpleCustomer/queryCustomerStaticSum", call -> totals(call, CUSTOMER));
        server.route("POST", "/simple/simpleSupplierInfo/bottomStatistic", call -> totals(call, SUPPLIER));
        server.route("POST", "/simple/simpleCustomer/v1/contact/importCustomerContact",
                call -> importContacts(call, CUSTOMER, "customerInfoList"));
        server.route("POST", "/simple/simpleSupplierInfo/contact/importSupplier",
                call -> importContacts(call, SUPPLIER, "supplierSaveAOList"));
        server.route("POST", "/simple/simpleCustomerAddress/getAddressByOption", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> a : find(tenant(call), call.str("customerId")).addresses) {
                if (((String) a.get("address")).contains(call.str("searchParam"))) list.add(a);
            }
            return list;
        });
        server.route("POST", "/simple/simpleCustomer/v2/drawFindByCustomerId", call -> bill(call, "customerId"));
        server.route("POST", "/simple/simpleSupplierInfo/v1/drawFindByOption", call -> bill(call, "supplierId"));
    }

    private String tenant(BackendServer.Call call) {
        return call.session().employee.tenantId;
    }

    /** the shop's customer or supplier by id; refused when there is none */
    public synchronized Partner find(String tenantId, String id) {
        Partner p = partners.get(id);
        if (p == null || !p.tenantId.equals(tenantId)) throw new BackendServer.Fail("400", "A0400", "往来单位不存在");
        return p;
    }

    /** Records a sale to a customer or a purchase from a supplier (again under the same billId: replaces it). */
    public synchronized void recordBill(Partner p, String billId, long time, BigDecimal amount, BigDecimal paid) {
        cancelBill(p, billId);
        Line line = new Line();
        line.billId = billId;
        line.time = time;
        line.amount = amount;
        line.paid = paid;
        p.lines.add(line);
    }

    /** Records a payment by (customer) or to (supplier) the partner, e.g. a write-off of a bill. */
    public synchronized void recordPayment(Partner p, String billId, long time, BigDecimal amount) {
        Line line = new Line();
        line.billId = billId;
        line.time = time;
        line.amount = BigDecimal.ZERO;
        line.paid = amount;
        p.lines.add(line);
    }

    /** Drops a bill's lines (an order cancelled). */
    public synchronized void cancelBill(Partner p, String billId) {
        p.lines.removeIf(l -> billId.equals(l.billId) && l.amount.signum() != 0);
    }

    /** the balance from the lines before [to] (all when to is 0): opening balance + paid - billed */
    public synchronized BigDecimal balance(Partner p, long to) {
        BigDecimal b = p.initBalance == null ? BigDecimal.ZERO : p.initBalance;
        for (Line l : p.lines) if (to == 0 || l.time < to) b = b.add(l.paid).subtract(l.amount);
        return b;
    }

    private static BigDecimal billed(Partner p, long from, long to) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Line l : p.lines) if (l.time >= from && (to == 0 || l.time < to)) sum = sum.add(l.amount);
        return sum;
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    private static final String DAY = "yyyy-MM-dd";

    /** a "yyyy-MM-dd" day's start in millis, the day after it when [next]; 0 when empty */
    static long day(String text, boolean next) {
        if (text == null || text.length() < 10) return 0;
        try {
            long t = new SimpleDateFormat(DAY).parse(text.substring(0, 10)).getTime();
            return next ? t + 24 * 60 * 60 * 1000L : t;
        } catch (java.text.ParseException e) {
            throw new BackendServer.Fail("400", "A0421", "日期格式错误: " + text);
        }
    }

    /** the shop's partners of the type that match the list's search and filters, newest first */
    private List<Partner> matching(BackendServer.Call call, int type) {
        String tenantId = tenant(call);
        String search = call.str("searchParam").trim();
        JsonElement enable = call.body.get("isEnable");
        String status = call.str(type == CUSTOMER ? "accountStatus" : "creditType");
        List<Partner> list = new ArrayList<>();
        for (Partner p : partners.values()) {
            if (p.type != type || !p.tenantId.equals(tenantId)) continue;
            if (!search.isEmpty() && !p.name.contains(search) && !p.phone.contains(search)) continue;
            if (enable != null && !enable.isJsonNull() && flag(enable) != p.enabled) continue;
            int sign = balance(p, 0).signum();
            if ("1".equals(status) && sign >= 0 || "2".equals(status) && sign < 0) continue;
            list.add(0, p);
        }
        return list;
    }

    /** true, 1 and "1" are on */
    private static boolean flag(JsonElement e) {
        String s = e.getAsString();
        return s.equals("true") || s.equals("1");
    }

    private Map<String, Object> page(BackendServer.Call call, int type) {
        List<Partner> all = matching(call, type);
        int size = call.str("pageSize").isEmpty() ? 20 : Integer.parseInt(call.str("pageSize"));
        int no = call.str("pageNo").isEmpty() ? 1 : (int) Double.parseDouble(call.str("pageNo"));
        List<Object> list = new ArrayList<>();
        for (int i = (no - 1) * size; i < Math.min(all.size(), no * size); i++) list.add(row(all.get(i), call));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("list", list);
        page.put("total", all.size());
        page.put("pages", (all.size() + size - 1) / size);
        return page;
    }

    /** a list row: the partner with its balance, and what it was billed in the list's period */
    private Map<String, Object> row(Partner p, BackendServer.Call call) {
        Map<String, Object> row = bean(p, false);
        BigDecimal amount = billed(p, day(call.str("startTime"), false), day(call.str("endTime"), true));
        if (p.type == CUSTOMER) row.put("amount", amount.doubleValue());
        else row.put("purchaseAmount", money(amount));
        return row;
    }

    /** the partner as the app's beans read it; [detail]: with opening balance and addresses, isEnable as "1"/"0" */
    Map<String, Object> bean(Partner p, boolean detail) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", p.id);
        bean.put("tenantId", p.tenantId);
        bean.put("name", p.name);
        bean.put("phone", p.phone);
        bean.put("isEnable", detail && p.type == CUSTOMER ? (p.enabled ? "1" : "0") : p.enabled);
        bean.put("balanceTotal", money(balance(p, 0)));
        long last = 0;
        for (Line l : p.lines) if (l.amount.signum() != 0) last = Math.max(last, l.time);
        bean.put("latelyBuyTime", last == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last)));
        bean.put("gmtCreate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(p.created)));
        if (p.type == CUSTOMER) {
            String address = "";
            for (Map<String, Object> a : p.addresses) if (Boolean.TRUE.equals(a.get("isDefault"))) address = (String) a.get("address");
            bean.put("address", address);
            if (detail) bean.put("simpleCustomerAddressVOS", p.addresses);
        } else {
            bean.put("address", p.address);
            bean.put("accountName", p.accountName);
            bean.put("openBank", p.openBank);
            bean.put("bankAccount", p.bankAccount);
        }
        if (detail) bean.put("initBalance", p.initBalance == null ? "" : money(p.initBalance));
        return bean;
    }

    /** adds ([id] null) or edits a partner from the body the add/edit screens send */
    private Object save(BackendServer.Call call, int type, String id) {
        String tenantId = tenant(call);
        String name = call.str("name").trim();
        String phone = call.str("phone").trim();
        if (name.isEmpty()) throw new BackendServer.Fail("400", "A0410", type == CUSTOMER ? "请输入客户名称" : "请输入供应商名称");
        Partner p = id == null ? new Partner() : find(tenantId, id);
        if (p.type != 0 && p.type != type) throw new BackendServer.Fail("400", "A0400", "往来单位不存在");
        checkPhone(tenantId, type, phone, p);
        p.name = name;
        p.phone = phone;
        JsonElement enable = call.body.get("isEnable");
        if (enable != null && !enable.isJsonNull()) p.enabled = flag(enable);
        String init = call.str("initBalance").trim();
        p.initBalance = init.isEmpty() ? null : new BigDecimal(init);
        if (type == CUSTOMER) {
            JsonElement list = call.body.get("simpleAddressAOS");
            p.addresses.clear();
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : (JsonArray) list) {
                    JsonObject a = e.getAsJsonObject();
                    Map<String, Object> address = new LinkedHashMap<>();
                    address.put("id", a.has("id") && !a.get("id").isJsonNull() ? a.get("id").getAsString() : store.newId());
                    address.put("customerId", p.id);
                    address.put("address", a.get("address").getAsString());
                    address.put("isDefault", a.has("isDefault") && !a.get("isDefault").isJsonNull() && a.get("isDefault").getAsBoolean());
                    p.addresses.add(address);
                }
            }
        } else {
            p.address = call.str("address");
            p.accountName = call.str("accountName");
            p.openBank = call.str("openBank");
            p.bankAccount = call.str("bankAccount");
        }
        if (id == null) add(p, tenantId, type);
        return id != null && type == CUSTOMER ? p.id : bean(p, true);
    }

    private void add(Partner p, String tenantId, int type) {
        p.id = store.newId();
        p.tenantId = tenantId;
        p.type = type;
        p.created = System.currentTimeMillis();
        for (Map<String, Object> a : p.addresses) a.put("customerId", p.id);
        partners.put(p.id, p);
    }

    /** refuses a phone that another of the shop's customers (suppliers) has */
    private void checkPhone(String tenantId, int type, String phone, Partner self) {
        if (phone.isEmpty()) return;
        for (Partner o : partners.values()) {
            if (o != self && o.type == type && o.tenantId.equals(tenantId) && o.phone.equals(phone)) {
                throw new BackendServer.Fail("400", "A0111", "手机号" + phone + "已被" + o.name + "使用");
            }
        }
    }

    private Map<String, Object> totals(BackendServer.Call call, int type) {
        List<Partner> list = matching(call, type);
        BigDecimal balance = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        long from = day(call.str("startTime"), false);
        long to = day(call.str("endTime"), true);
        for (Partner p : list) {
            balance = balance.add(balance(p, 0));
            amount = amount.add(billed(p, from, to));
        }
        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put(type == CUSTOMER ? "customerNum" : "supplierTotalNum", String.valueOf(list.size()));
        totals.put(type == CUSTOMER ? "balanceTotal" : "supplierTotalBalance", money(balance));
        totals.put(type == CUSTOMER ? "amountTotal" : "supplierTotalPurchaseAmount", money(amount));
        return totals;
    }

    /** adds each contact {name, phone} whose phone the shop's customers (suppliers) do not have yet */
    private Object importContacts(BackendServer.Call call, int type, String key) {
        String tenantId = tenant(call);
        JsonElement list = call.body.get(key);
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            throw new BackendServer.Fail("400", "A0410", "请选择需要导入的联系人");
        }
        for (JsonElement e : (JsonArray) list) {
            JsonObject c = e.getAsJsonObject();
            String phone = c.has("phone") && !c.get("phone").isJsonNull() ? c.get("phone").getAsString() : "";
            String name = c.has("name") && !c.get("name").isJsonNull() ? c.get("name").getAsString() : phone;
            try {
                checkPhone(tenantId, type, phone, null);
            } catch (BackendServer.Fail used) {
                continue;
            }
            Partner p = new Partner();
            p.name = name.isEmpty() ? phone : name;
            p.phone = phone;
            add(p, tenantId, type);
        }
        return true;
    }

    /** a partner's bill for [startTime, endTime]: balance at the start, billed and paid in it, balance at the end */
    private Map<String, Object> bill(BackendServer.Call call, String idKey) {
        Partner p = find(tenant(call), call.str(idKey));
        long from = day(call.str("startTime"), false);
        long to = day(call.str("endTime"), true);
        BigDecimal billed = billed(p, from, to);
        BigDecimal paid = BigDecimal.ZERO;
        int times = 0;
        for (Line l : p.lines) {
            if (l.time < from || to != 0 && l.time >= to) continue;
            paid = paid.add(l.paid);
            if (l.amount.signum() != 0) times++;
        }
        BigDecimal start = from == 0 ? (p.initBalance == null ? BigDecimal.ZERO : p.initBalance) : balance(p, from);
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("initBalance", money(start));
        bill.put("balanceTotal", money(billed));
        bill.put("writeOffPayment", money(paid));
        bill.put("endBalance", money(start.add(paid).subtract(billed)));
        if (p.type == CUSTOMER) {
            bill.put("tradingTimes", String.valueOf(times));
            bill.put("tradingVolume", money(billed));
        } else {
            bill.put("purchaseCount", String.valueOf(times));
            bill.put("purchaseAmount", money(billed));
        }
        return bill;
    }
}
