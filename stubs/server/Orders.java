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
        for (JsonElement c : array(f, kind == 2 && f.has("purchaseChargeDetailAoList") ? "purchaseChargeDetailAoList" : "orderChargeDetailList")) {
            o.paidAmount = o.paidAmount.add(Goods.dec(text(c.getAsJsonObject(), "amount")));
        }
        if (!call.str("otherAmountRemark").isEmpty()) remark(tenantId, call.str("otherAmountRemark"), kind == 1 ? "3" : "6");
        if (!held) {
            o.no = number(tenantId, kind);
            for (JsonObject line : o.lines) {
                Goods.Sku sku = goods.sku(tenantId, text(line, "skuId"));
                if (sku == null) throw new BackendServer.Fail("400", "A0404", "商品【" + text(line, "goodsName") + "】不存在");
                BigDecimal num = Goods.dec(text(line, "num"));
                goods.changeStock(by, sku, text(line, "unitName"), kind == 1 ? num.negate() : num, kind == 1 ? 3 : 4,
                        kind == 1 ? "销售出库" : "进货入库", o.no, kind == 1 ? "销售开单" : "进货开单");
            }
            changeBalance(o);
        }
        orders.put(o.id, o);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", o.id);
        return r;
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

    private Map<String, Object> view(Order o) {
        Map<String, Object> b = new LinkedHashMap<>();
        for (String k : new String[]{"customerId", "customerName", "customerPhone", "supplierId", "supplier", "address",
                "remark", "generationRemark", "otherAmount", "otherAmountRemark", "smallChangeAmount", "uniqueKey"}) {
            b.put(k, text(o.form, k).isEmpty() ? null : text(o.form, k));
        }
        b.put("id", o.id);
        b.put("tenantId", o.tenantId);
        b.put(o.kind == 1 ? "orderNo" : "purchaseNo", o.no);
        b.put(o.kind == 1 ? "orderStatus" : "purchaseStatus", o.held ? (o.kind == 1 ? "1" : "5") : "0");
        b.put("employeeId", o.employeeId);
        b.put("employeeName", o.employeeName);
        b.put("creatorName", o.employeeName);
        b.put("gmtCreate", o.gmtCreate);
        b.put("printTimes", server.printing.printCounts.getOrDefault(o.id, 0));
        b.put("goodsNum", String.valueOf(o.lines.size()));
        b.put(o.kind == 1 ? "saleNum" : "purchaseNum", Goods.plain(o.saleNum));
        b.put("refundNum", Goods.plain(o.refundNum));
        b.put(o.kind == 1 ? "saleAmount" : "purchaseAmount", Goods.plain(o.goodsAmount));
        b.put("realAmount", Goods.plain(o.realAmount));
        b.put("receivableAmount", Goods.plain(o.realAmount));
        b.put("paidAmount", Goods.plain(o.paidAmount));
        b.put("unclearAmount", Goods.plain(o.realAmount.subtract(o.paidAmount)));
        List<Object> lines = new ArrayList<>(o.lines);
        b.put("orderDetailList", lines);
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
