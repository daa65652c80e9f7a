/*
 * Holds sales (kind 1) and purchase (kind 2) orders in memory, along with held orders, write-offs,
 * delivery orders and share counts, and answers the order screens' routes that register binds,
 * looking orders and goods up within the tenant of the calling session's employee. Saving or
 * editing rebuilds an order's lines, totals and payments from the request body through fill.
 * Unless the order is held, it then gets a per-day number, moves stock through Goods.changeStock
 * (or waits for its delivery order's outbound in distribution mode) and records its bill on the
 * partner's account. The cleared map records what write-offs settled per order or opening balance,
 * and both view and unsettled subtract it, so paid and outstanding amounts agree across screens.
 * Replies are maps shaped for the app, and page slices lists into pages, turning Order entries
 * into their view.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the order tab's sales and purchase orders with their
 * lines, the held (pending) orders apart from them, and the goods the order screens search, check and price, read
 * from {@link Goods} through its calls for orders (stock moves through {@link Goods#changeStock}).
 */
public final class Orders {

    public static final class Order {
        public String id;
        public String tenantId;
        /** 1 sales, 2 purchase */
        public int kind;
        public boolean held;
        public String no;
        public JsonObject form;
        public final List<JsonObject> lines = new ArrayList<>();
        public BigDecimal goodsAmount = BigDecimal.ZERO;
        public BigDecimal realAmount = BigDecimal.ZERO;
        public BigDecimal paidAmount = BigDecimal.ZERO;
        public BigDecimal saleNum = BigDecimal.ZERO;
        public BigDecimal refundNum = BigDecimal.ZERO;
        public String employeeId;
        public String employeeName;
        public String gmtCreate;
        /** the detail's side: voided, the payments, pictures and what was done to the order */
        public boolean voided;
        public final List<JsonObject> charges = new ArrayList<>();
        public JsonArray images = new JsonArray();
        public final List<Map<String, Object>> log = new ArrayList<>();
    }

    public final Map<String, Order> orders = new LinkedHashMap<>();
    /** remarks typed on checkout's other-charges field, by tenant: rows of id, name, type */
    private final List<Map<String, Object>> remarks = new ArrayList<>();
    private final Map<String, Integer> numbers = new LinkedHashMap<>();
    /** picture recognition records: id to shop */
    private final Map<String, String> scans = new LinkedHashMap<>();
    private Store store;
    private Goods goods;
    private BackendServer server;

    void register(BackendServer server) {
        this.server = server;
        store = server.store;
        goods = server.goods;
        server.settings.clearable("2", "单据", "清除店铺的全部销售单、进货单及挂单",
                (tenantId, options) -> orders.values().removeIf(o -> o.tenantId.equals(tenantId)));
        server.route("POST", "/simple/order/add", call -> save(call, 1));
        server.route("POST", "/simple/simplePurchaseInfo/add", call -> List.of(save(call, 2)));
        server.route("POST", "/simple/order/searchPendingOrderSum", call -> (long) held(call, 1).size());
        server.route("POST", "/simple/simplePurchaseInfo/searchPendingOrderSum", call -> (long) held(call, 2).size());
        server.route("POST", "/simple/order/searchPendingOrder", call -> page(call, held(call, 1)));
        server.route("POST", "/simple/simplePurchaseInfo/searchPendingOrder", call -> page(call, held(call, 2)));
        server.route("POST", "/simple/order/deletePendingOrder", call -> deleteHeld(call, 1));
        server.route("POST", "/simple/simplePurchaseInfo/deletePendingOrder", call -> deleteHeld(call, 2));
        server.route("GET", "/simple/order/duplicateOrder/{id}", call -> copy(own(call, call.path.get("id"))));
        server.route("GET", "/simple/simplePurchaseInfo/duplicate/{id}", call -> copy(own(call, call.path.get("id"))));
        server.route("POST", "/simple/simpleGoodsInfo/appGoodsBillingSearch", call -> page(call, billingGoods(call)));
        server.route("POST", "/simple/simpleGoodsInfo/chooseGoodsPage", call -> page(call, pickerGoods(call)));
        server.route("POST", "/simple/simpleGoodsInfo/goodsBillingSpecSearch", call -> {
            Goods.Good g = goods.good(tenant(call), call.str("goodsId"));
            List<Object> skus = new ArrayList<>();
            if (g != null) for (Goods.Sku s : g.skus) if (s.isEnable == 1) skus.add(product(g, s));
            return skus;
        });
        server.route("POST", "/simple/simpleGoodsInfo/chooseGoods", call -> {
            String code = call.str("skuCode");
            Goods.Good g = goods.byCode(tenant(call), code);
            if (g == null) throw new BackendServer.Fail("400", "A0404", "未找到该商品");
            Goods.Sku sku = g.skus.get(0);
            for (Goods.Sku s : g.skus) if (code.equals(s.skuCode)) sku = s;
            return product(g, sku);
        });
        server.route("POST", "/simple/simpleGoodsInfo/getRecentlyOrderInfoByOption", this::lastPrices);
        server.route("POST", "/simple/order/checkGoodsUnit", call -> check(call, false));
        server.route("POST", "/simple/order/checkGoodsStock", call -> check(call, true));
        server.route("POST", "/simple/order/checkGoodsCostPrice", call -> new ArrayList<>());
        server.route("POST", "/simple/order/getRemarkList", call -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> r : remarks) {
                if (r.get("tenantId").equals(tenant(call)) && r.get("type").equals(call.str("type"))) list.add(r);
            }
            return list;
        });
        server.route("DELETE", "/simple/order/deleteRemark/{id}", call ->
                remarks.removeIf(r -> r.get("id").equals(call.path.get("id")) && r.get("tenantId").equals(tenant(call))));
        server.route("POST", "/simple/order/delete/simple/remark", call -> {
            List<String> ids = new ArrayList<>();
            for (JsonElement e : array(call.body, "simpleRemarkHisIdList")) ids.add(e.getAsString());
            return String.valueOf(remarks.removeIf(r -> ids.contains(r.get("id")) && r.get("tenantId").equals(tenant(call))));
        });
        // a goods name typed into a line: the shop's goods on sale of that very name
        server.route("POST", "/simple/simpleGoodsInfo/queryGoodsByName", call -> {
            for (Goods.Good g : goods.goods.values()) {
                if (g.tenantId.equals(tenant(call)) && g.isEnable == 1 && g.name.equals(call.str("goodsName").trim())) return product(g, null);
            }
            return null;
        });
        // disabled specs the user chose to enable before payment
        server.route("POST", "/simple/simpleGoodsInfo/batchEnableSku", call -> {
            List<String> enabled = new ArrayList<>();
            for (JsonElement e : call.json.getAsJsonArray()) {
                Goods.Sku s = goods.sku(tenant(call), text(e.getAsJsonObject(), "skuId"));
                if (s == null) continue;
                s.isEnable = 1;
                enabled.add(s.id);
            }
            return enabled;
        });
        server.route("POST", "/simple/simpleScanRecord/textScanGoods", call -> textScan(tenant(call), call.str("text"),
                JsonParser.parseString(server.settings.userConfig(call.session().employee, "SIMPLE_AI_ORDER_QUANTITY_FILTER")).getAsJsonObject()));
        // pictures go to an outside AI service, not had here: the record made for them holds no lines
        server.route("POST", "/simple/simpleScanRecord/pictureScanGoods", call -> {
            String id = store.newId();
            scans.put(id, tenant(call));
            return id;
        });
        server.route("POST", "/simple/simpleScanRecord/getDetail", call -> {
            if (!tenant(call).equals(scans.get(call.str("id")))) throw new BackendServer.Fail("400", "A0404", "识别记录不存在");
            return scanResult(new ArrayList<>(), new ArrayList<>());
        });
        registerWriteOffsAndDeliveries();
        registerDetail(server);
        registerEdit(server);
        registerShare(server);
    }

    // ---- AI order entry ----

    /**
     * Text recognition: each part of the text (split at line ends and commas) that names one of the shop's goods on
     * sale (the longest name it holds) becomes a line of that name, with the number the rest of the part gives and
     * the unit written after it (one of the goods' or shop's units, else the one character there); lines whose
     * quantity the user's quantity filter names, when it is on, are left out.
     */
    Map<String, Object> textScan(String tenantId, String text, JsonObject filter) {
        List<Object> lines = new ArrayList<>();
        List<Object> matched = new ArrayList<>();
        for (String part : text.split("[\\n,，、;；。]")) {
            Goods.Good good = null;
            for (Goods.Good g : goods.goods.values()) {
                if (g.tenantId.equals(tenantId) && g.isEnable == 1 && part.contains(g.name)
                        && (good == null || g.name.length() > good.name.length())) good = g;
            }
            if (good == null) continue;
            String rest = part.replace(good.name, " ");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+(?:\\.\\d+)?|[一二两三四五六七八九十])\\s*(\\S*)").matcher(rest);
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("goodsName", good.name);
            if (m.find()) {
                String n = m.group(1);
                int cn = "一二三四五六七八九十".indexOf(n);
                line.put("num", n.equals("两") ? "2" : cn >= 0 ? String.valueOf(cn + 1) : n);
                line.put("unitName", unitAt(tenantId, good, m.group(2)));
            }
            if (filtered(filter, (String) line.get("num"))) continue;
            lines.add(line);
            if (!matched.contains(product(good, null))) matched.add(product(good, null));
        }
        return scanResult(lines, matched);
    }

    /** the unit a text names at its start: the longest of the goods' or the shop's units, else its first character */
    private String unitAt(String tenantId, Goods.Good good, String text) {
        String unit = null;
        List<String> names = new ArrayList<>();
        for (Goods.Sku s : good.skus) for (Goods.Unit u : s.units) names.add(u.unitName);
        for (Goods.UnitName u : goods.units.values()) if (u.tenantId.equals(tenantId)) names.add(u.unitGroupName);
        for (String n : names) if (text.startsWith(n) && (unit == null || n.length() > unit.length())) unit = n;
        return unit != null ? unit : text.isEmpty() ? null : text.substring(0, 1);
    }

    /** whether the quantity filter, when switched on, leaves out a line of this quantity (null: none given) */
    private static boolean filtered(JsonObject f, String num) {
        if (!"true".equals(text(f, "filterSwitch"))) return false;
        if (num == null) return "true".equals(text(f, "enableEmpty"));
        BigDecimal n = new BigDecimal(num);
        return "true".equals(text(f, "enableLess")) && n.compareTo(Goods.dec(text(f, "lessValue"))) < 0
                || "true".equals(text(f, "enableEq")) && n.compareTo(Goods.dec(text(f, "eqValue"))) == 0
                || "true".equals(text(f, "enableGreater")) && n.compareTo(Goods.dec(text(f, "greaterValue"))) > 0;
    }

    private static Map<String, Object> scanResult(List<Object> lines, List<Object> matched) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("douBaoScanSkuDTOList", lines);
        r.put("simpleGoodsInfoVOList", matched);
        return r;
    }

    // ---- saving ----

    /** saves a sales (kind 1) or purchase (kind 2) order, or holds it; returns {id} */
    private Object save(BackendServer.Call call, int kind) {
        JsonObject f = call.body;
        String tenantId = tenant(call);
        boolean held = kind == 1 ? "1".equals(call.str("orderStatus")) : "5".equals(call.str("purchaseStatus"));
        // checkout sends a purchase's lines and payments under names of their own, the purchase tab under the sales names
        JsonArray lines = array(f, kind == 2 && f.has("addPurchaseGoodsList") ? "addPurchaseGoodsList" : "orderDetailList");
        if (lines.size() == 0 && !held) throw new BackendServer.Fail("400", "A0410", "请添加商品");
        Store.Employee by = call.session().employee;
        Order o = null;
        if (!call.str("id").isEmpty()) {
            o = own(call, call.str("id"));
            if (!o.held) throw new BackendServer.Fail("400", "A0410", "单据已开出，不能再保存");
        }
        String hangup = call.str("hangupOrderId");
        if (!hangup.isEmpty()) {
            Order from = orders.get(hangup);
            if (from == null || !from.held) throw new BackendServer.Fail("400", "790093", "该挂单已被处理");
            if (from != o) orders.remove(hangup);
        }
        if (o == null) {
            o = new Order();
            o.id = store.newId();
            o.tenantId = tenantId;
            o.kind = kind;
            o.gmtCreate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        o.held = held;
        o.form = f;
        o.employeeId = call.str("employeeId").isEmpty() ? by.id : call.str("employeeId");
        o.employeeName = call.str("employeeName").isEmpty() ? by.name : call.str("employeeName");
        fill(o, call, kind, lines);
        if (!call.str("otherAmountRemark").isEmpty()) remark(tenantId, call.str("otherAmountRemark"), kind == 1 ? "3" : "6");
        for (JsonObject line : o.lines) if (!text(line, "remark").isEmpty()) remark(tenantId, text(line, "remark"), kind == 1 ? "2" : "5");
        if (!held) {
            o.no = number(tenantId, kind);
            boolean later = deliverLater(o, call);
            for (JsonObject line : o.lines) {
                Goods.Sku sku = goods.sku(tenantId, text(line, "skuId"));
                if (sku == null) throw new BackendServer.Fail("400", "A0404", "商品【" + text(line, "goodsName") + "】不存在");
                if (later) continue;
                BigDecimal num = Goods.dec(text(line, "num"));
                goods.changeStock(by, sku, text(line, "unitName"), kind == 1 ? num.negate() : num, kind == 1 ? 3 : 4,
                        kind == 1 ? "销售出库" : "进货入库", o.no, kind == 1 ? "销售开单" : "进货开单");
            }
            changeBalance(o);
            log(o, by, "新增" + (kind == 1 ? "销售单" : "进货单") + " " + o.no + "，金额" + Goods.plain(o.realAmount));
        }
        orders.put(o.id, o);
        if (!held) server.printing.autoPrint(call, o);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", o.id);
        return r;
    }

    /** the order's lines with their amounts, its totals and payments, from the form */
    private void fill(Order o, BackendServer.Call call, int kind, JsonArray lines) {
        JsonObject f = call.body;
        o.lines.clear();
        o.goodsAmount = o.saleNum = o.refundNum = BigDecimal.ZERO;
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject().deepCopy();
            BigDecimal num = Goods.dec(text(line, "num"));
            BigDecimal amount = num.multiply(Goods.dec(text(line, "unitPrice"))).setScale(2, RoundingMode.HALF_UP);
            line.addProperty("transMoney", Goods.plain(amount));
            o.goodsAmount = o.goodsAmount.add(amount);
            if (num.signum() >= 0) o.saleNum = o.saleNum.add(num);
            else o.refundNum = o.refundNum.subtract(num);
            o.lines.add(line);
        }
        o.realAmount = o.goodsAmount.add(Goods.dec(call.str("otherAmount"))).subtract(Goods.dec(call.str("smallChangeAmount")));
        o.paidAmount = BigDecimal.ZERO;
        o.charges.clear();
        for (JsonElement c : array(f, kind == 2 && f.has("purchaseChargeDetailAoList") ? "purchaseChargeDetailAoList" : "orderChargeDetailList")) {
            o.paidAmount = o.paidAmount.add(Goods.dec(text(c.getAsJsonObject(), "amount")));
            o.charges.add(c.getAsJsonObject());
        }
    }

    /** The saved order's bill on its customer's (sales) or supplier's (purchase) account: its amount and what was paid. */
    private void changeBalance(Order o) {
        String partnerId = text(o.form, o.kind == 1 ? "customerId" : "supplierId");
        if (partnerId.isEmpty()) return;
        server.partners.recordBill(server.partners.find(o.tenantId, partnerId), o.id, System.currentTimeMillis(), o.realAmount,
                o.paidAmount);
    }

    private String number(String tenantId, int kind) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String key = tenantId + kind + day;
        int n = numbers.merge(key, 1, Integer::sum);
        return (kind == 1 ? "XS" : "JH") + day + String.format("%04d", n);
    }

    private void remark(String tenantId, String name, String type) {
        for (Map<String, Object> r : remarks) {
            if (r.get("tenantId").equals(tenantId) && r.get("type").equals(type) && r.get("name").equals(name)) return;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", store.newId());
        r.put("tenantId", tenantId);
        r.put("type", type);
        r.put("name", name);
        remarks.add(0, r);
    }

    // ---- held orders ----

    private List<Order> held(BackendServer.Call call, int kind) {
        String tenantId = tenant(call);
        String id = call.str("id");
        String employee = call.str("searchEmployee");
        String partner = call.str(kind == 1 ? "searchCustomer" : "searchSupplier");
        String good = call.str(kind == 1 ? "searchOrderGoods" : "searchGoods");
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (!o.held || o.kind != kind || !o.tenantId.equals(tenantId)) continue;
            if (!id.isEmpty() && !id.equals(o.id)) continue;
            if (!employee.isEmpty() && !o.employeeName.contains(employee)) continue;
            if (!partner.isEmpty() && !text(o.form, kind == 1 ? "customerName" : "supplier").contains(partner)) continue;
            if (!good.isEmpty() && o.lines.stream().noneMatch(l -> text(l, "goodsName").contains(good))) continue;
            list.add(0, o);
        }
        return list;
    }

    private Object deleteHeld(BackendServer.Call call, int kind) {
        Order o = own(call, call.str("hangupOrderId"));
        if (!o.held || o.kind != kind) throw new BackendServer.Fail("400", "A0404", "挂单不存在");
        orders.remove(o.id);
        return o.id;
    }

    /** the order as the app's SimpleOrderBean, its lines as products to load back into the order screen */
    private Map<String, Object> copy(Order o) {
        Map<String, Object> b = view(o);
        List<Object> products = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        List<String> expired = new ArrayList<>();
        for (JsonObject line : o.lines) {
            Goods.Good g = goods.good(o.tenantId, text(line, "goodsId"));
            Goods.Sku s = goods.sku(o.tenantId, text(line, "skuId"));
            if (g == null || s == null) {
                deleted.add(text(line, "goodsName"));
                continue;
            }
            if (g.isEnable != 1 || s.isEnable != 1) {
                expired.add(g.name);
                continue;
            }
            Map<String, Object> p = product(g, s);
            for (String k : new String[]{"num", "unitName", "unitPrice", "ratio", "remark", "transMoney", "uniqueId"}) {
                p.put(k, text(line, k).isEmpty() ? p.get(k) : text(line, k));
            }
            products.add(p);
        }
        b.put("orderDetailList", products);
        b.put("deleteData", deleted.isEmpty() ? null : String.join("、", deleted));
        b.put("expireData", expired.isEmpty() ? null : expired);
        return b;
    }

    /** the goods of the orders (an export's) for a purchase order: each goods in each unit once, counts summed, at cost */
    List<Object> purchaseCopy(List<Order> list) {
        Map<String, Map<String, Object>> byUnit = new LinkedHashMap<>();
        for (Order o : list) {
            for (JsonObject line : o.voided ? List.<JsonObject>of() : o.lines) {
                Goods.Good g = goods.good(o.tenantId, text(line, "goodsId"));
                Goods.Sku s = goods.sku(o.tenantId, text(line, "skuId"));
                String unit = text(line, "unitName");
                if (g == null || s == null || g.isEnable != 1 || s.isEnable != 1 || Goods.dec(text(line, "num")).signum() <= 0) continue;
                Map<String, Object> p = byUnit.computeIfAbsent(s.id + "/" + unit, k -> {
                    Map<String, Object> m = product(g, s);
                    String cost = Goods.plain(Goods.dec(s.costPrice).multiply(ratio(s, unit)));
                    for (Goods.Unit u : s.units) if (u.unitName.equals(unit)) m.put("unitId", u.id);
                    m.put("unitName", unit);
                    m.put("ratio", Goods.plain(ratio(s, unit)));
                    m.put("unitPrice", cost);
                    m.put("costPrice", cost);
                    m.put("num", "0");
                    return m;
                });
                p.put("num", Goods.plain(Goods.dec((String) p.get("num")).add(Goods.dec(text(line, "num")))));
            }
        }
        return new ArrayList<>(byUnit.values());
    }

    private Map<String, Object> view(Order o) {
        Map<String, Object> b = new LinkedHashMap<>();
        for (String k : new String[]{"customerId", "customerName", "customerPhone", "supplierId", "supplier", "address",
                "remark", "generationRemark", "otherAmount", "otherAmountRemark", "smallChangeAmount", "uniqueKey"}) {
            b.put(k, text(o.form, k).isEmpty() ? null : text(o.form, k));
        }
        b.put("id", o.id);
        b.put("tenantId", o.tenantId);
        b.put("storeId", server.profile.storesOf(store.tenants.get(o.tenantId)).get(0).get("id").getAsString());
        b.put(o.kind == 1 ? "orderNo" : "purchaseNo", o.no);
        b.put(o.kind == 1 ? "orderStatus" : "purchaseStatus", status(o));
        b.put("employeeId", o.employeeId);
        b.put("employeeName", o.employeeName);
        b.put("creatorName", o.employeeName);
        b.put("gmtCreate", o.gmtCreate);
        b.put("printTimes", server.printing.printCounts.getOrDefault(o.id, 0));
        b.put("shareCount", shareCounts.getOrDefault(o.id, 0));
        b.put("goodsNum", String.valueOf(o.lines.size()));
        b.put(o.kind == 1 ? "saleNum" : "purchaseNum", Goods.plain(o.saleNum));
        b.put("refundNum", Goods.plain(o.refundNum));
        b.put(o.kind == 1 ? "saleAmount" : "purchaseAmount", Goods.plain(o.goodsAmount));
        b.put("realAmount", Goods.plain(o.realAmount));
        b.put("receivableAmount", Goods.plain(o.realAmount));
        b.put(o.kind == 1 ? "currentSaleNum" : "currentPurchaseNum", Goods.plain(o.saleNum));
        b.put("currentRefundNum", Goods.plain(o.refundNum.negate()));
        // what write-offs settled of it counts as paid
        BigDecimal paid = o.paidAmount.subtract(cleared.getOrDefault(o.id, BigDecimal.ZERO));
        b.put("paidAmount", Goods.plain(paid));
        b.put("unclearAmount", Goods.plain(paid.subtract(o.realAmount)));
        if (!isWriteOff(o)) b.put("settleStatus", paid.compareTo(o.realAmount) < 0 ? 1 : paid.compareTo(o.realAmount) == 0 ? 2 : 3);
        List<Object> lines = new ArrayList<>(o.lines);
        b.put("orderDetailList", lines);
        writeOffAndDeliveryView(o, b);
        return b;
    }

    // ---- goods for the order screens ----

    private List<Object> billingGoods(BackendServer.Call call) {
        String word = call.str("searchParam").trim();
        List<Object> list = new ArrayList<>();
        for (Goods.Good g : goods.goods.values()) {
            if (!g.tenantId.equals(tenant(call)) || g.isEnable != 1) continue;
            boolean hit = word.isEmpty() || g.name.contains(word) || word.equals(g.manufacturerCode) || word.equals(g.goodsBarCode);
            for (Goods.Sku s : g.skus) hit |= word.equals(s.skuCode);
            if (hit) list.add(0, product(g, g.skus.get(0)));
        }
        return list;
    }

    /** the goods picker's list: goods on the shelf (or as isEnable asks) matching the word, supplier and categories */
    private List<Object> pickerGoods(BackendServer.Call call) {
        String word = call.str("searchParam").trim();
        String enable = call.str("isEnable");
        String supplierId = call.str("supplierId");
        List<String> cats = new ArrayList<>();
        for (JsonElement e : array(call.body, "categoryFilterAOList")) cats.add(text(e.getAsJsonObject(), "categoryId"));
        List<Object> list = new ArrayList<>();
        for (Goods.Good g : goods.goods.values()) {
            if (!g.tenantId.equals(tenant(call)) || !enable.isEmpty() && g.isEnable != Integer.parseInt(enable)) continue;
            if (!supplierId.isEmpty() && !supplierId.equals(g.supplierId)) continue;
            if (!cats.isEmpty() && g.categoryIds.stream().noneMatch(cats::contains)) continue;
            boolean hit = word.isEmpty() || g.name.contains(word) || word.equals(g.manufacturerCode) || word.equals(g.goodsBarCode);
            for (Goods.Sku s : g.skus) hit |= word.equals(s.skuCode) || s.specName != null && s.specName.contains(word);
            if (hit) list.add(0, product(g, null));
        }
        return list;
    }

    /** a good at one SKU as the app's ProductBean: priced and counted in its default unit, with its units */
    private Map<String, Object> product(Goods.Good g, Goods.Sku one) {
        Goods.Sku s = one == null ? g.skus.get(0) : one;
        Goods.Unit unit = s.units.get(0);
        for (Goods.Unit u : s.units) if (u.isDefault == 1) unit = u;
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", g.id);
        p.put("goodsId", g.id);
        p.put("skuId", s.id);
        p.put("goodsName", g.name);
        p.put("specName", s.specName);
        p.put("skuCode", s.skuCode);
        p.put("manufacturerCode", g.manufacturerCode);
        p.put("goodsBarCode", g.goodsBarCode);
        p.put("unitId", unit.id);
        p.put("unitName", unit.unitName);
        p.put("ratio", unit.ratio);
        p.put("unitPrice", unit.unitSalePrice);
        p.put("costPrice", Goods.plain(Goods.dec(s.costPrice).multiply(Goods.dec(unit.ratio))));
        p.put("realStockNum", Goods.plain(s.stock));
        List<Object> skus = new ArrayList<>();
        for (Goods.Sku k : one == null ? g.skus : List.of(one)) {
            Map<String, Object> sku = new LinkedHashMap<>();
            sku.put("id", k.id);
            sku.put("goodsId", g.id);
            sku.put("specName", k.specName);
            sku.put("skuCode", k.skuCode);
            sku.put("isEnable", k.isEnable);
            sku.put("realStockNum", Goods.plain(k.stock));
            sku.put("costPrice", k.costPrice);
            List<Object> units = new ArrayList<>();
            for (Goods.Unit u : k.units) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", u.id);
                m.put("unitName", u.unitName);
                m.put("ratio", u.ratio);
                m.put("isBaseUnit", u.isBaseUnit);
                m.put("isDefault", u.isDefault);
                m.put("isSale", u.isSale);
                m.put("isPrice", u.isPrice);
                m.put("unitSalePrice", u.unitSalePrice);
                // the stock is kept in the base unit (the first)
                m.put("stockNum", units.isEmpty() ? Goods.plain(k.stock) : "0");
                units.add(m);
            }
            sku.put("simpleGoodsUnitVOList", units);
            skus.add(sku);
        }
        p.put("simpleGoodsSkuVOList", skus);
        return p;
    }

    /** the last price each of the goods was sold to the customer (or bought from the supplier) at, per unit */
    private Object lastPrices(BackendServer.Call call) {
        boolean sale = !call.str("customerId").isEmpty();
        String partner = sale ? call.str("customerId") : call.str("supplierId");
        List<Object> list = new ArrayList<>();
        for (JsonElement e : array(call.body, "goodsIdList")) {
            String goodsId = e.isJsonObject() ? text(e.getAsJsonObject(), "goodsId") : e.getAsString();
            Map<String, String> prices = new LinkedHashMap<>();
            for (Order o : orders.values()) {
                if (o.held || o.kind != (sale ? 1 : 2) || !o.tenantId.equals(tenant(call))) continue;
                if (!partner.equals(text(o.form, sale ? "customerId" : "supplierId"))) continue;
                for (JsonObject line : o.lines) {
                    if (goodsId.equals(text(line, "goodsId"))) prices.put(text(line, "unitName"), text(line, "unitPrice"));
                }
            }
            Goods.Good g = goods.good(tenant(call), goodsId);
            if (prices.isEmpty() || g == null) continue;
            Map<String, Object> p = product(g, g.skus.get(0));
            String field = sale ? "recentlySalePrice" : "recentlyPurchasePrice";
            p.put(field, prices.get((String) p.get("unitName")));
            for (Object sku : (List<?>) p.get("simpleGoodsSkuVOList")) {
                for (Object u : (List<?>) ((Map<?, ?>) sku).get("simpleGoodsUnitVOList")) {
                    @SuppressWarnings("unchecked") Map<String, Object> unit = (Map<String, Object>) u;
                    unit.put(field, prices.get((String) unit.get("unitName")));
                }
            }
            list.add(p);
        }
        return list;
    }

    /** the lines that fail the check before checkout: goods gone, off the shelf or in an unknown unit; or short of stock
     *  for what the order takes from it (type 1 sales, 2 purchases) */
    private Object check(BackendServer.Call call, boolean stock) {
        List<Object> problems = new ArrayList<>();
        Map<String, BigDecimal> wanted = new LinkedHashMap<>();
        for (JsonElement e : array(call.body, "orderDetailList")) {
            JsonObject line = e.getAsJsonObject();
            Goods.Good g = goods.good(tenant(call), text(line, "goodsId"));
            Goods.Sku s = goods.sku(tenant(call), text(line, "skuId"));
            Map<String, Object> p = new LinkedHashMap<>();
            for (String k : new String[]{"goodsId", "skuId", "goodsName", "specName", "uniqueId", "unitName", "num"}) p.put(k, text(line, k));
            if (g == null || s == null) {
                if (stock) continue;
                p.put("goodsError", 1);
                problems.add(p);
                continue;
            }
            Goods.Unit unit = null;
            for (Goods.Unit u : s.units) if (u.unitName.equals(text(line, "unitName"))) unit = u;
            if (stock) {
                BigDecimal base = Goods.dec(text(line, "num")).multiply(Goods.dec(unit == null ? "1" : unit.ratio));
                if ("2".equals(call.str("type"))) base = base.negate(); // a purchase takes from stock by its returns only
                BigDecimal total = wanted.merge(s.id, base, BigDecimal::add);
                if (total.compareTo(s.stock) > 0) {
                    p.put("realStockNum", Goods.plain(s.stock));
                    problems.add(p);
                }
            } else if (g.isEnable != 1 || s.isEnable != 1 || unit == null) {
                p.put("isUnable", g.isEnable != 1 ? 1 : 0);
                p.put("specNameDisableError", g.isEnable == 1 && s.isEnable != 1 ? 1 : 0);
                p.put("invalidUnit", unit == null ? 1 : 0);
                problems.add(p);
            }
        }
        return problems;
    }

    // ---- write-offs (核销) of unsettled orders ----

    /** what write-offs settled of each order (by id) or opening balance ("init" + partner id), signed as balancePrice */
    private final Map<String, BigDecimal> cleared = new LinkedHashMap<>();
    /** delivery (配货) orders by id, and the last batch outbound's result by employee */
    final Map<String, Delivery> deliveries = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> batchResults = new LinkedHashMap<>();

    private void registerWriteOffsAndDeliveries() {
        server.route("POST", "/simple/simpleOrderUncleared/search", call -> page(call, unsettledRows(call, 1)));
        server.route("POST", "/simple/simplePurchaseUncleared/pageUnClearedByOption", call -> page(call, unsettledRows(call, 2)));
        server.route("POST", "/simple/simpleOrderUncleared/writeOff", this::writeOff);
        server.route("POST", "/simple/deliveryOrder/search", call -> {
            List<Object> list = new ArrayList<>();
            for (Delivery d : deliveries(call)) list.add(deliveryView(d, false));
            return page(call, list);
        });
        server.route("POST", "/simple/deliveryOrder/getDeliverySummary", call -> deliverySummary(deliveries(call)));
        server.route("GET", "/simple/deliveryOrder/getById", call -> deliveryView(delivery(call, call.str("id")), true));
        server.route("POST", "/simple/deliveryOrder/outbound/{id}", call -> {
            Delivery d = delivery(call, call.path.get("id"));
            if ("3".equals(d.status)) throw new BackendServer.Fail("400", "A0410", "配货单已出库");
            return outbound(call, List.of(d));
        });
        server.route("POST", "/simple/deliveryOrder/batchOutbound", call -> {
            List<Delivery> list = new ArrayList<>();
            for (JsonElement id : array(call.body, "ids")) list.add(delivery(call, id.getAsString()));
            batchResults.put(call.session().employee.id, outbound(call, list));
            return true;
        });
        server.route("POST", "/simple/deliveryOrder/getBatchOutboundResult", call -> batchResults.get(call.session().employee.id));
        server.route("POST", "/simple/deliveryOrder/picking/cancel/{id}", call -> {
            Delivery d = delivery(call, call.path.get("id"));
            if (!"2".equals(d.status)) throw new BackendServer.Fail("400", "A0410", "配货单不在配货中");
            d.status = "1";
            d.deliveryTime = d.deliveryEmployeeName = null;
            return true;
        });
        server.route("POST", "/simple/deliveryOrder/addRemark", call -> {
            delivery(call, call.str("id")).remark = call.str("deliveryRemark");
            return true;
        });
        server.route("GET", "/simple/deliveryOrder/deliveryPrint", call -> picked(call, delivery(call, call.str("id"))));
        server.route("POST", "/simple/deliveryOrder/batchDeliveryPrint", call -> {
            for (JsonElement id : array(call.body, "ids")) picked(call, delivery(call, id.getAsString()));
            return true;
        });
    }

    /** a write-off (type 3), or an order settled by one */
    private boolean isWriteOff(Order o) {
        return o.form != null && text(o.form, o.kind == 1 ? "orderType" : "purchaseType").equals("3");
    }

    /**
     * A customer's (kind 1) or supplier's (2) orders not settled yet, and its opening balance while not settled, by
     * row id: each with what is left of it (balancePrice: paid less billed less settled, negative when owed).
     */
    private Map<String, Map<String, Object>> unsettled(String tenantId, int kind, String partnerId) {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Order o : orders.values()) {
            if (o.held || o.kind != kind || !o.tenantId.equals(tenantId) || isWriteOff(o)) continue;
            if (!partnerId.equals(text(o.form, kind == 1 ? "customerId" : "supplierId"))) continue;
            BigDecimal left = o.paidAmount.subtract(o.realAmount).subtract(cleared.getOrDefault(o.id, BigDecimal.ZERO));
            if (left.signum() != 0) rows.put(o.id, unsettledRow(o.id, o.id, o.no, o.gmtCreate, left, 1));
        }
        Partners.Partner p = server.partners.find(tenantId, partnerId);
        BigDecimal init = p.initBalance == null ? BigDecimal.ZERO : p.initBalance.subtract(cleared.getOrDefault("init" + p.id, BigDecimal.ZERO));
        if (init.signum() != 0) {
            String made = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(p.created));
            rows.put("init" + p.id, unsettledRow("init" + p.id, null, null, made, init, 2));
        }
        return rows;
    }

    private static Map<String, Object> unsettledRow(String id, String orderId, String no, String made, BigDecimal left, int sourceType) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("orderId", orderId);
        r.put("orderUnclearedNo", no);
        r.put("orderType", 0);
        r.put("orderStatus", "0");
        r.put("orderCreateTime", made);
        r.put("balancePrice", Goods.plain(left));
        r.put("sourceType", sourceType);
        return r;
    }

    /** the write-off screen's list: the partner's unsettled rows of the dates and order number asked, newest first */
    private List<Object> unsettledRows(BackendServer.Call call, int kind) {
        String word = call.str(kind == 1 ? "orderNo" : "searchParam");
        String start = call.str("startTime"), end = call.str("endTime");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : unsettled(tenant(call), kind, call.str(kind == 1 ? "customerId" : "supplierId")).values()) {
            String made = ((String) r.get("orderCreateTime")).substring(0, 10);
            if (!word.isEmpty() && (r.get("orderUnclearedNo") == null || !((String) r.get("orderUnclearedNo")).contains(word))) continue;
            if (!start.isEmpty() && made.compareTo(start.substring(0, Math.min(10, start.length()))) < 0
                    || !end.isEmpty() && made.compareTo(end.substring(0, Math.min(10, end.length()))) > 0) continue;
            list.add(0, r);
        }
        return list;
    }

    /**
     * Saves a write-off (again, with its id: what it settled is opened first): settles what is left of each row chosen
     * (hxOrderList of a customer's, hxUnclearList of a supplier's), records that as paid on the partner's account and
     * keeps the write-off as an order of type 3 with its payments; returns {id}.
     */
    private Object writeOff(BackendServer.Call call) {
        JsonObject f = call.body.deepCopy();
        String tenantId = tenant(call);
        int kind = text(f, "supplierId").isEmpty() ? 1 : 2;
        String partnerId = text(f, kind == 1 ? "customerId" : "supplierId");
        String listName = kind == 1 ? "hxOrderList" : "hxUnclearList";
        JsonArray chosen = array(f, listName);
        if (partnerId.isEmpty() || chosen.size() == 0) throw new BackendServer.Fail("400", "A0410", "请选择核销单据");
        Order o;
        if (!text(f, "id").isEmpty()) {
            o = own(call, text(f, "id"));
            if (!isWriteOff(o)) throw new BackendServer.Fail("400", "A0410", "不是核销单");
            for (JsonElement e : array(o.form, listName)) {
                JsonObject r = e.getAsJsonObject();
                cleared.merge(text(r, "id"), Goods.dec(text(r, "balancePrice")).negate(), BigDecimal::add);
            }
        } else {
            o = new Order();
            o.id = store.newId();
            o.tenantId = tenantId;
            o.kind = kind;
            o.no = number(tenantId, kind);
            o.gmtCreate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        Map<String, Map<String, Object>> open = unsettled(tenantId, kind, partnerId);
        JsonArray settledRows = new JsonArray();
        BigDecimal settled = BigDecimal.ZERO;
        for (JsonElement e : chosen) {
            Map<String, Object> row = open.get(text(e.getAsJsonObject(), kind == 1 ? "hxOrderId" : "id"));
            if (row == null) throw new BackendServer.Fail("400", "A0410", "单据已核销");
            BigDecimal left = Goods.dec((String) row.get("balancePrice"));
            cleared.merge((String) row.get("id"), left, BigDecimal::add);
            settled = settled.add(left);
            settledRows.add(BackendServer.GSON.toJsonTree(row));
        }
        f.add(listName, settledRows);
        f.addProperty(kind == 1 ? "orderType" : "purchaseType", 3);
        f.addProperty("cancelAmount", Goods.plain(settled));
        o.form = f;
        Store.Employee by = call.session().employee;
        o.employeeId = text(f, "employeeId").isEmpty() ? by.id : text(f, "employeeId");
        o.employeeName = text(f, "employeeName").isEmpty() ? by.name : text(f, "employeeName");
        o.paidAmount = BigDecimal.ZERO;
        for (JsonElement c : array(f, kind == 2 && f.has("purchaseChargeDetailAoList") ? "purchaseChargeDetailAoList" : "orderChargeDetailList")) {
            o.paidAmount = o.paidAmount.add(Goods.dec(text(c.getAsJsonObject(), "amount")));
        }
        orders.put(o.id, o);
        Partners.Partner p = server.partners.find(tenantId, partnerId);
        synchronized (server.partners) {
            p.lines.removeIf(l -> o.id.equals(l.billId));
        }
        server.partners.recordPayment(p, o.id, System.currentTimeMillis(), settled.negate());
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", o.id);
        return r;
    }

    /** what the order view adds: a write-off's rows and amount, an order settled by one, a sales order's delivery state */
    private void writeOffAndDeliveryView(Order o, Map<String, Object> b) {
        if (isWriteOff(o)) {
            String listName = o.kind == 1 ? "hxOrderList" : "hxUnclearList";
            b.put(o.kind == 1 ? "orderType" : "purchaseType", 3);
            b.put("cancelAmount", text(o.form, "cancelAmount"));
            b.put(listName, o.form.get(listName));
            b.put("orderChargeDetailList", o.form.get(o.kind == 2 && o.form.has("purchaseChargeDetailAoList") ? "purchaseChargeDetailAoList" : "orderChargeDetailList"));
            b.put("unclearAmount", "0");
        }
        if (cleared.getOrDefault(o.id, BigDecimal.ZERO).signum() != 0) b.put("isVerified", true);
        for (Delivery d : deliveries.values()) {
            if (d.order != o) continue;
            b.put("deliveryOrderId", d.id);
            b.put("outboundStatus", d.status);
            b.put("deliveryRemark", d.remark);
        }
    }

    // ---- delivery (配货) orders ----

    public static final class Delivery {
        public String id;
        public Order order;
        /** 1 not out yet, 2 being picked, 3 out */
        public String status;
        public String outboundTime;
        public String outboundEmployeeName;
        /** picking (配货) began when it was first printed */
        public String deliveryTime;
        public String deliveryEmployeeName;
        public String remark;
        public int printTimes;
    }

    /**
     * In the shop's distribution mode (配货模式) a saved sales order gets a delivery order: out at once when saved so
     * (isOutbound 1), else its goods leave stock when it goes out. Returns whether they wait for that.
     */
    private boolean deliverLater(Order o, BackendServer.Call call) {
        Store.Rule mode = store.tenants.get(o.tenantId).rules.get("simple_distribution_mode");
        if (o.kind != 1 || mode == null || !"1".equals(mode.svalue)) return false;
        Delivery d = new Delivery();
        d.id = store.newId();
        d.order = o;
        d.status = "1".equals(call.str("isOutbound")) ? "3" : "1";
        if (d.status.equals("3")) {
            d.outboundTime = o.gmtCreate;
            d.outboundEmployeeName = o.employeeName;
        }
        deliveries.put(d.id, d);
        return d.status.equals("1");
    }

    private Delivery delivery(BackendServer.Call call, String id) {
        Delivery d = deliveries.get(id);
        if (d == null || !d.order.tenantId.equals(tenant(call))) throw new BackendServer.Fail("400", "A0404", "配货单不存在");
        return d;
    }

    /** the shop's delivery orders matching the word (order number, customer, goods), states and order dates, newest first */
    private List<Delivery> deliveries(BackendServer.Call call) {
        String word = call.str("searchParam").trim();
        String start = call.str("startTime"), end = call.str("endTime");
        List<String> states = new ArrayList<>();
        for (JsonElement e : array(call.body, "outboundStatusList")) states.add(e.getAsString());
        List<Delivery> list = new ArrayList<>();
        for (Delivery d : deliveries.values()) {
            Order o = d.order;
            if (!o.tenantId.equals(tenant(call)) || !states.isEmpty() && !states.contains(d.status)) continue;
            if (!start.isEmpty() && o.gmtCreate.compareTo(start) < 0 || !end.isEmpty() && o.gmtCreate.substring(0, Math.min(end.length(), 19)).compareTo(end) > 0) continue;
            if (!word.isEmpty() && !(o.no.contains(word) || text(o.form, "customerName").contains(word)
                    || o.lines.stream().anyMatch(l -> text(l, "goodsName").contains(word)))) continue;
            list.add(0, d);
        }
        return list;
    }

    /** a delivery order printed: counted, and picking begins if it had not */
    private Object picked(BackendServer.Call call, Delivery d) {
        d.printTimes++;
        if ("1".equals(d.status)) {
            d.status = "2";
            d.deliveryTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            d.deliveryEmployeeName = call.session().employee.name;
        }
        return true;
    }

    /** the list's summary: quantities (also in base units, sales and returns) and how many are not out, picking and out */
    private Map<String, Object> deliverySummary(List<Delivery> list) {
        BigDecimal sale = BigDecimal.ZERO, refund = BigDecimal.ZERO, baseSale = BigDecimal.ZERO, baseRefund = BigDecimal.ZERO;
        int[] states = new int[4];
        for (Delivery d : list) {
            sale = sale.add(d.order.saleNum);
            refund = refund.add(d.order.refundNum);
            Map<Goods.Sku, BigDecimal> base = new LinkedHashMap<>();
            baseCounts(d.order, base, BigDecimal.ONE);
            for (BigDecimal n : base.values()) if (n.signum() > 0) baseSale = baseSale.add(n); else baseRefund = baseRefund.add(n);
            states[Integer.parseInt(d.status)]++;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("saleNum", Goods.plain(sale.subtract(refund)));
        r.put("positiveSaleNum", Goods.plain(sale));
        r.put("minUnitSaleNum", Goods.plain(baseSale));
        r.put("minUnitRefundNum", Goods.plain(baseRefund));
        r.put("notOutboundNum", String.valueOf(states[1]));
        r.put("pickedNum", String.valueOf(states[2]));
        r.put("outboundNum", String.valueOf(states[3]));
        return r;
    }

    /** a delivery order as the app's SimpleDistributionBean, with its goods when asked */
    private Map<String, Object> deliveryView(Delivery d, boolean goodsToo) {
        Map<String, Object> order = view(d.order);
        Map<String, Object> b = new LinkedHashMap<>();
        for (String k : new String[]{"orderNo", "customerName", "customerPhone", "employeeId", "employeeName", "creatorName",
                "saleNum", "refundNum", "realAmount", "gmtCreate", "address", "remark", "generationRemark", "goodsNum", "tenantId",
                "printTimes", "shareCount", "settleStatus", "storeId"}) {
            b.put(k, order.get(k));
        }
        b.put("id", d.id);
        b.put("simpleOrderId", d.order.id);
        b.put("orderStatus", "0");
        b.put("currentSaleNum", order.get("saleNum"));
        b.put("currentRefundNum", Goods.plain(d.order.refundNum.negate()));
        b.put("outboundStatus", d.status);
        b.put("outboundTime", d.outboundTime);
        b.put("outboundEmployeeName", d.outboundEmployeeName);
        b.put("deliveryTime", d.deliveryTime);
        b.put("deliveryEmployeeName", d.deliveryEmployeeName);
        b.put("deliveryRemark", d.remark);
        b.put("deliveryPrintTimes", d.printTimes);
        if (goodsToo) {
            List<Object> goodsList = new ArrayList<>();
            for (JsonObject line : d.order.lines) {
                Map<String, Object> g = new LinkedHashMap<>();
                for (String k : new String[]{"goodsId", "skuId", "skuCode", "goodsName", "specName", "unitName", "num"}) g.put(k, text(line, k));
                goodsList.add(g);
            }
            b.put("detailDTOList", goodsList);
        }
        return b;
    }

    /**
     * Takes the delivery orders' goods out of stock in turn; one short of stock stays as it is, and the goods it
     * lacks are listed (goodsVOList) and offered for a purchase order (detailDTOList, in their default units).
     */
    private Map<String, Object> outbound(BackendServer.Call call, List<Delivery> list) {
        Store.Employee by = call.session().employee;
        List<String> done = new ArrayList<>(), lacking = new ArrayList<>(), failed = new ArrayList<>();
        Map<Goods.Sku, BigDecimal[]> missing = new LinkedHashMap<>();
        for (Delivery d : list) {
            if ("3".equals(d.status)) {
                failed.add(d.order.no);
                continue;
            }
            Map<Goods.Sku, BigDecimal> wanted = new LinkedHashMap<>();
            for (JsonObject line : d.order.lines) {
                Goods.Sku s = goods.sku(d.order.tenantId, text(line, "skuId"));
                if (s != null) wanted.merge(s, Goods.dec(text(line, "num")).multiply(ratio(s, text(line, "unitName"))), BigDecimal::add);
            }
            boolean enough = true;
            for (Map.Entry<Goods.Sku, BigDecimal> w : wanted.entrySet()) {
                BigDecimal lack = w.getValue().subtract(w.getKey().stock);
                if (lack.signum() <= 0) continue;
                enough = false;
                BigDecimal[] m = missing.computeIfAbsent(w.getKey(), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                m[0] = m[0].add(w.getValue());
                m[1] = m[1].add(lack);
            }
            if (!enough) {
                lacking.add(d.order.no);
                continue;
            }
            for (JsonObject line : d.order.lines) {
                Goods.Sku s = goods.sku(d.order.tenantId, text(line, "skuId"));
                if (s != null) goods.changeStock(by, s, text(line, "unitName"), Goods.dec(text(line, "num")).negate(), 3, "销售出库", d.order.no, "配货出库");
            }
            d.status = "3";
            d.outboundTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            d.outboundEmployeeName = by.name;
            done.add(d.order.no);
        }
        List<Object> shortGoods = new ArrayList<>(), purchase = new ArrayList<>();
        for (Map.Entry<Goods.Sku, BigDecimal[]> m : missing.entrySet()) {
            Goods.Sku s = m.getKey();
            Goods.Good g = goods.good(by.tenantId, s.goodsId);
            Map<String, Object> p = product(g, s);
            BigDecimal unitRatio = Goods.dec((String) p.get("ratio"));
            Goods.Unit base = s.units.stream().filter(u -> u.isBaseUnit == 1).findFirst().orElse(s.units.get(0));
            Map<String, Object> v = new LinkedHashMap<>(p);
            v.put("unitName", base.unitName);
            v.put("baseUnitName", base.unitName);
            v.put("outboundNum", Goods.plain(m.getValue()[0]));
            v.put("outStockNum", Goods.plain(m.getValue()[1]));
            shortGoods.add(v);
            p.put("num", Goods.plain(m.getValue()[1].divide(unitRatio, 0, RoundingMode.CEILING)));
            purchase.add(p);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("successOrderNos", done);
        r.put("lessStockOrderNos", lacking);
        r.put("failOrderNos", failed);
        r.put("goodsVOList", shortGoods);
        r.put("detailDTOList", purchase);
        r.put("isSuc", lacking.isEmpty() && failed.isEmpty());
        return r;
    }

    private static BigDecimal ratio(Goods.Sku s, String unitName) {
        for (Goods.Unit u : s.units) if (u.unitName.equals(unitName)) return Goods.dec(u.ratio);
        return BigDecimal.ONE;
    }

    // ---- after the order: history totals, detail, void, copy, cashier, remark, pictures, log ----

    private void registerDetail(BackendServer server) {
        server.route("POST", "/simple/order/searchStatistics", call -> totals(server.exports.orders(call, 1, call.body), 1));
        server.route("POST", "/simple/simplePurchaseInfo/searchStatistics", call -> totals(server.exports.orders(call, 2, call.body), 2));
        server.route("GET", "/simple/order/detail/{id}", call -> detail(saved(call, call.path.get("id"), 1)));
        server.route("POST", "/simple/simplePurchaseInfo/getDetail", call -> detail(saved(call, call.str("id"), 2)));
        server.route("POST", "/simple/order/trash/{id}", call -> trash(call, saved(call, call.path.get("id"), 1)));
        server.route("POST", "/simple/simplePurchaseInfo/trash/{id}", call -> trash(call, saved(call, call.path.get("id"), 2)));
        server.route("GET", "/simple/order/duplicatePurchase/{id}", call -> copy(saved(call, call.path.get("id"), 1)));
        server.route("GET", "/simple/simplePurchaseInfo/duplicateOrder/{id}", call -> copy(saved(call, call.path.get("id"), 2)));
        server.route("POST", "/simple/order/cashier", this::cashier);
        server.route("POST", "/simple/order/addRemark", call -> remark(call, 1));
        server.route("POST", "/simple/simplePurchaseInfo/addRemark", call -> remark(call, 2));
        server.route("POST", "/simple/order/updateOrderImage", call -> {
            Order o = saved(call, call.str("sourceId"), "2".equals(call.str("orderType")) ? 2 : 1);
            o.images = array(call.body, "orderImageLinkDTOList").deepCopy();
            log(o, call.session().employee, "修改图片，共" + o.images.size() + "张");
            return true;
        });
        server.route("POST", "/simple/order/queryOrdersLog", call -> page(call, saved(call, call.str("orderId"), 1).log));
        server.route("POST", "/simple/simplePurchaseInfo/queryPurchaseOrderLog", call -> page(call, saved(call, call.str("id"), 2).log));
    }

    // ---- sharing: the long-image templates a shared link previews with (its page: Printing's ticket), share counts ----

    /** per shop: each bill type's long-image template link (LongImagePreviewDataModel), at first a direct preview (type 1) */
    private final Map<String, List<Map<String, Object>>> picLinks = new LinkedHashMap<>();
    /** per order id: how often it was shared */
    public final Map<String, Integer> shareCounts = new LinkedHashMap<>();

    private void registerShare(BackendServer server) {
        server.route("POST", "/base/v2/printPicTemplateLink/listPicTemplate", call -> picLinks(tenant(call)));
        // the long-image template editor's save: each entry's style (1 the ticket page, 2 a cloud-box template) and template
        server.route("POST", "/base/v2/printPicTemplateLink/batchUpdatePrintPicTemplateLink", call -> {
            for (JsonElement e : call.json.getAsJsonArray()) {
                JsonObject set = e.getAsJsonObject();
                for (Map<String, Object> link : picLinks(tenant(call)))
                    if (link.get("id").equals(set.get("id").getAsString())) {
                        link.put("type", set.get("type").getAsInt());
                        for (String f : new String[]{"linkId", "linkTemplateName"}) link.put(f, set.has(f) && !set.get(f).isJsonNull() ? set.get(f).getAsString() : "");
                    }
            }
            return null;
        });
        server.route("POST", "/simple/order/shareBill", call -> {
            Order o = own(call, call.str("id"));
            return shareCounts.merge(o.id, 1, Integer::sum);
        });
    }

    /** the shop's long-image template links, one per bill type (sales, purchase, distribution) */
    List<Map<String, Object>> picLinks(String tenantId) {
        return picLinks.computeIfAbsent(tenantId, t -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int billType : new int[]{1, 3, 37}) list.add(new LinkedHashMap<>(Map.of("id", t + "-" + billType,
                    "tenantId", t, "billType", billType, "type", 1, "linkId", "", "isEnable", true)));
            return list;
        });
    }

    /** the state the history filters by: sales 1 held, 4 done, 5 voided; purchase 5 held, 3 done, 4 voided */
    public String status(Order o) {
        if (o.held) return o.kind == 1 ? "1" : "5";
        if (o.voided) return o.kind == 1 ? "5" : "4";
        return o.kind == 1 ? "4" : "3";
    }

    private Order saved(BackendServer.Call call, String id, int kind) {
        Order o = own(call, id);
        if (o.held || o.kind != kind) throw new BackendServer.Fail("400", "A0404", "单据不存在");
        return o;
    }

    /** the list's totals: orders, goods lines, sold (purchased) and returned counts, amounts billed and paid */
    private Map<String, Object> totals(List<Order> list, int kind) {
        BigDecimal lines = BigDecimal.ZERO, num = BigDecimal.ZERO, refund = BigDecimal.ZERO, amount = BigDecimal.ZERO, paid = BigDecimal.ZERO;
        for (Order o : list) {
            if (o.voided) continue;
            lines = lines.add(BigDecimal.valueOf(o.lines.size()));
            num = num.add(o.saleNum);
            refund = refund.add(o.refundNum);
            amount = amount.add(o.realAmount);
            paid = paid.add(o.paidAmount);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("goodsNum", Goods.plain(lines));
        r.put(kind == 1 ? "saleNum" : "purchaseNum", Goods.plain(num));
        r.put("refundNum", Goods.plain(refund));
        r.put("receivableAmount", Goods.plain(amount));
        r.put("paidAmount", Goods.plain(paid));
        r.put("unclearAmount", Goods.plain(paid.subtract(amount)));
        r.put("totalCount", list.size());
        return r;
    }

    /** the order with its payments, pictures and the customer's (supplier's) balance before it and now */
    Map<String, Object> detail(Order o) {
        Map<String, Object> b = view(o);
        b.put("orderChargeDetailList", o.charges);
        b.put("orderImageLinkDTOList", o.images);
        b.put("saleAmount", Goods.plain(o.goodsAmount));
        b.putIfAbsent("isVerified", false);
        b.put("version", String.valueOf(o.log.size()));
        String partnerId = text(o.form, o.kind == 1 ? "customerId" : "supplierId");
        Partners.Partner p = partnerId.isEmpty() ? null : server.partners.find(o.tenantId, partnerId);
        if (p != null) {
            BigDecimal now = server.partners.balance(p, 0);
            BigDecimal before = o.voided ? now : now.subtract(o.paidAmount.subtract(o.realAmount));
            b.put(o.kind == 1 ? "customerBalance" : "historyUnclear", Goods.plain(before));
            b.put(o.kind == 1 ? "totalBalance" : "totalUnclear", Goods.plain(now));
        }
        return b;
    }

    /** voids the order: its goods go back to (out of) stock and its bill leaves the customer's (supplier's) account */
    private Object trash(BackendServer.Call call, Order o) {
        if (o.voided) throw new BackendServer.Fail("400", "A0400", "单据已作废");
        Store.Employee by = call.session().employee;
        o.voided = true;
        for (JsonObject line : o.lines) {
            Goods.Sku sku = goods.sku(o.tenantId, text(line, "skuId"));
            if (sku == null) continue;
            BigDecimal num = Goods.dec(text(line, "num"));
            goods.changeStock(by, sku, text(line, "unitName"), o.kind == 1 ? num : num.negate(), o.kind == 1 ? 3 : 4,
                    o.kind == 1 ? "销售作废" : "进货作废", o.no, "作废" + o.no);
        }
        String partnerId = text(o.form, o.kind == 1 ? "customerId" : "supplierId");
        if (!partnerId.isEmpty()) server.partners.cancelBill(server.partners.find(o.tenantId, partnerId), o.id);
        log(o, by, "作废单据 " + o.no);
        return o.id;
    }

    /** the cashier's payments replace the order's: what was paid is their sum, the amount owed what is left */
    private Object cashier(BackendServer.Call call) {
        Order o = saved(call, call.str("orderId"), 1);
        if (o.voided) throw new BackendServer.Fail("400", "A0400", "单据已作废");
        Map<String, String> names = new LinkedHashMap<>();
        for (Settings.Way w : server.settings.ways(call)) names.put(w.id, w.name);
        o.charges.clear();
        o.paidAmount = BigDecimal.ZERO;
        for (JsonElement e : array(call.body, "orderChargeDetailList")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("settleWayName", names.getOrDefault(text(c, "settleWayId"), ""));
            o.paidAmount = o.paidAmount.add(Goods.dec(text(c, "amount")));
            o.charges.add(c);
        }
        String partnerId = text(o.form, "customerId");
        if (!partnerId.isEmpty()) {
            long time;
            try {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o.gmtCreate).getTime();
            } catch (java.text.ParseException e) {
                time = System.currentTimeMillis();
            }
            server.partners.recordBill(server.partners.find(o.tenantId, partnerId), o.id, time, o.realAmount, o.paidAmount);
        }
        log(o, call.session().employee, "收银，本单收款" + Goods.plain(o.paidAmount));
        return true;
    }

    private Object remark(BackendServer.Call call, int kind) {
        Order o = saved(call, call.str("id"), kind);
        o.form.addProperty("remark", call.str("remark"));
        o.form.addProperty("generationRemark", call.str("generationRemark"));
        log(o, call.session().employee, "修改备注：" + call.str("remark"));
        return true;
    }

    private void log(Order o, Store.Employee by, String content) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("operator", by.name);
        row.put("operationTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        row.put("content", content);
        o.log.add(0, row);
    }

    // ---- editing a saved order ----

    private void registerEdit(BackendServer server) {
        server.route("POST", "/simple/order/modify", call -> modify(call, 1));
        server.route("POST", "/simple/simplePurchaseInfo/modify", call -> List.of(modify(call, 2)));
    }

    /**
     * Edits a saved order: its lines, totals and payments are computed anew from the form as {@link #save} computes
     * them, each goods' stock moves by the difference in its base unit (sales lower it, purchases raise it; none while
     * its delivery waits to go out), and its bill is recorded anew on the customer's (supplier's) account.
     */
    private Object modify(BackendServer.Call call, int kind) {
        Order o = saved(call, call.str("id"), kind);
        if (o.voided) throw new BackendServer.Fail("400", "A0400", "单据已作废");
        JsonArray lines = array(call.body, kind == 2 && call.body.has("addPurchaseGoodsList") ? "addPurchaseGoodsList" : "orderDetailList");
        if (lines.size() == 0) throw new BackendServer.Fail("400", "A0410", "请添加商品");
        for (JsonElement e : lines) {
            String name = text(e.getAsJsonObject(), "goodsName");
            if (goods.sku(o.tenantId, text(e.getAsJsonObject(), "skuId")) == null) throw new BackendServer.Fail("400", "A0404", "商品【" + name + "】不存在");
        }
        Store.Employee by = call.session().employee;
        Map<Goods.Sku, BigDecimal> change = new LinkedHashMap<>();
        baseCounts(o, change, BigDecimal.ONE.negate());
        String partnerId = text(o.form, kind == 1 ? "customerId" : "supplierId");
        if (!partnerId.isEmpty()) server.partners.cancelBill(server.partners.find(o.tenantId, partnerId), o.id);
        BigDecimal before = o.realAmount;
        o.form = call.body;
        fill(o, call, kind, lines);
        baseCounts(o, change, BigDecimal.ONE);
        boolean waits = deliveries.values().stream().anyMatch(d -> d.order == o && !"3".equals(d.status));
        for (Map.Entry<Goods.Sku, BigDecimal> e : change.entrySet()) {
            if (waits || e.getValue().signum() == 0) continue;
            Goods.Sku sku = e.getKey();
            goods.changeStock(by, sku, sku.units.isEmpty() ? "" : sku.units.get(0).unitName,
                    kind == 1 ? e.getValue().negate() : e.getValue(), kind == 1 ? 3 : 4, kind == 1 ? "销售修改" : "进货修改", o.no, "修改" + o.no);
        }
        changeBalance(o);
        log(o, by, "修改单据 " + o.no + "，金额" + Goods.plain(before) + "改为" + Goods.plain(o.realAmount));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", o.id);
        return r;
    }

    /** adds each line's count in its goods' base unit (count x the ratio of the line's unit), times sign, by goods (gone goods left out) */
    private void baseCounts(Order o, Map<Goods.Sku, BigDecimal> into, BigDecimal sign) {
        for (JsonObject line : o.lines) {
            Goods.Sku sku = goods.sku(o.tenantId, text(line, "skuId"));
            if (sku == null) continue;
            BigDecimal ratio = BigDecimal.ONE;
            for (Goods.Unit u : sku.units) if (u.unitName.equals(text(line, "unitName"))) ratio = Goods.dec(u.ratio);
            into.merge(sku, Goods.dec(text(line, "num")).multiply(ratio).multiply(sign), BigDecimal::add);
        }
    }

    // ---- values ----

    private String tenant(BackendServer.Call call) {
        return call.session().employee.tenantId;
    }

    private Order own(BackendServer.Call call, String id) {
        Order o = orders.get(id);
        if (o == null || !o.tenantId.equals(tenant(call))) throw new BackendServer.Fail("400", "A0404", "单据不存在");
        return o;
    }

    Object page(BackendServer.Call call, List<?> all) {
        int size = call.str("pageSize").isEmpty() ? Math.max(all.size(), 1) : Integer.parseInt(call.str("pageSize"));
        int no = call.str("pageNo").isEmpty() ? 1 : Integer.parseInt(call.str("pageNo"));
        List<Object> list = new ArrayList<>();
        for (int i = (no - 1) * size; i < Math.min(all.size(), no * size); i++) {
            Object o = all.get(i);
            list.add(o instanceof Order ? view((Order) o) : o);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("list", list);
        r.put("total", all.size());
        r.put("pages", (all.size() + size - 1) / size);
        return r;
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
