package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
        registerDetail(server);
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
        o.charges.clear();
        for (JsonElement c : array(f, kind == 2 && f.has("purchaseChargeDetailAoList") ? "purchaseChargeDetailAoList" : "orderChargeDetailList")) {
            o.paidAmount = o.paidAmount.add(Goods.dec(text(c.getAsJsonObject(), "amount")));
            o.charges.add(c.getAsJsonObject());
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
            log(o, by, "新增" + (kind == 1 ? "销售单" : "进货单") + " " + o.no + "，金额" + Goods.plain(o.realAmount));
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
        b.put(o.kind == 1 ? "orderStatus" : "purchaseStatus", status(o));
        b.put("employeeId", o.employeeId);
        b.put("employeeName", o.employeeName);
        b.put("creatorName", o.employeeName);
        b.put("gmtCreate", o.gmtCreate);
        b.put("goodsNum", String.valueOf(o.lines.size()));
        b.put(o.kind == 1 ? "saleNum" : "purchaseNum", Goods.plain(o.saleNum));
        b.put("refundNum", Goods.plain(o.refundNum));
        b.put(o.kind == 1 ? "saleAmount" : "purchaseAmount", Goods.plain(o.goodsAmount));
        b.put("realAmount", Goods.plain(o.realAmount));
        b.put("receivableAmount", Goods.plain(o.realAmount));
        b.put("paidAmount", Goods.plain(o.paidAmount));
        b.put("unclearAmount", Goods.plain(o.paidAmount.subtract(o.realAmount)));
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

    /** the lines that fail the check before checkout: goods gone, off the shelf or in an unknown unit; or short of stock */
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
    private Map<String, Object> detail(Order o) {
        Map<String, Object> b = view(o);
        b.put("orderChargeDetailList", o.charges);
        b.put("orderImageLinkDTOList", o.images);
        b.put("currentSaleNum", Goods.plain(o.saleNum));
        b.put("currentRefundNum", Goods.plain(o.refundNum.negate()));
        b.put("saleAmount", Goods.plain(o.goodsAmount));
        b.put("storeId", o.tenantId);
        b.put("isVerified", false);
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
