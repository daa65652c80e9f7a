package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Part of the backend stand-in (see {@link BackendServer}): goods of each shop with their specs (SKUs), units and
 * ratios to the base unit, prices, stock (kept in base units) and categories; the shop's categories (two levels)
 * and units; the goods, stock and cost logs. Orders reach it through {@link BackendServer#goods}: {@link #good},
 * {@link #sku}, {@link #byCode}, {@link #changeStock}.
 */
public final class Goods {

    public static final class Good {
        public String id;
        public String tenantId;
        public String name;
        public String manufacturerCode;
        public String goodsBarCode;
        public String supplierId;
        public int specType;
        public int isEnable = 1;
        public JsonArray picUrls;
        public JsonArray attributes;
        public String remark;
        public List<String> categoryIds = new ArrayList<>();
        public final List<Sku> skus = new ArrayList<>();
        public long created;
    }

    public static final class Sku {
        public String id;
        public String goodsId;
        public String specName;
        public String skuCode;
        public int isEnable = 1;
        /** cost per base unit */
        public String costPrice;
        public String purchaseCostPrice;
        public String remark;
        /** stock in base units */
        public BigDecimal stock = BigDecimal.ZERO;
        public final List<Unit> units = new ArrayList<>();
    }

    public static final class Unit {
        public String id;
        public String unitName;
        /** how many base units one of this unit holds */
        public String ratio = "1";
        public int isBaseUnit;
        public int isDefault;
        public int isSale;
        public int isPrice;
        public String unitSalePrice;
    }

    /** a category; parentId null at the first level */
    public static final class Category {
        public String id;
        public String tenantId;
        public String name;
        public String parentId;
        public int sort;
    }

    /** a unit name the shop has used (the unit configuration's list) */
    public static final class UnitName {
        public String id;
        public String tenantId;
        public String unitGroupName;
        public int sort;
    }

    /** a sale attribute goods may be given (extended attributes), with its values */
    public static final class Attribute {
        public String attributeId;
        public String tenantId;
        public String attributeName;
        public int controlType = 1;
        public boolean isRequired;
        public boolean isEnable = true;
        public final List<Map<String, Object>> values = new ArrayList<>();
    }

    public final Map<String, Good> goods = new LinkedHashMap<>();
    public final Map<String, Attribute> attributes = new LinkedHashMap<>();
    public final Map<String, Category> categories = new LinkedHashMap<>();
    public final Map<String, UnitName> units = new LinkedHashMap<>();
    /** goods log rows (operator, operationTime, content) by goods id */
    private final Map<String, List<Map<String, Object>>> logs = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> stockLogs = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> costLogs = new LinkedHashMap<>();
    private Store store;

    void register(BackendServer server) {
        store = server.store;
        server.settings.clearable("1", "商品", "清除店铺的商品及其库存，可按建档时间或状态",
                (tenantId, options) -> goods.values().removeIf(g -> g.tenantId.equals(tenantId) && cleared(g, options)));
        server.route("POST", "/simple/simpleGoodsInfo/add", call -> save(call, null));
        server.route("POST", "/simple/simpleGoodsInfo/edit", call -> save(call, own(call, call.str("id"))));
        server.route("GET", "/simple/simpleGoodsInfo/getById", call -> view(own(call, call.str("id"))));
        server.route("POST", "/simple/simpleGoodsInfo/pageByOption", call -> page(call, find(call)));
        server.route("POST", "/simple/simpleGoodsInfo/searchTotal", call -> String.valueOf(find(call).size()));
        server.route("POST", "/simple/simpleGoodsInfo/searchNum", call -> {
            long today = System.currentTimeMillis() / 86_400_000L;
            int total = 0;
            int todayNum = 0;
            for (Good g : find(call)) {
                if (g.isEnable != 1) continue;
                total++;
                if (g.created / 86_400_000L == today) todayNum++;
            }
            Map<String, String> num = new LinkedHashMap<>();
            num.put("todayNum", String.valueOf(todayNum));
            num.put("totalNum", String.valueOf(total));
            return num;
        });
        server.route("POST", "/simple/simpleGoodsInfo/summaryInfo", call -> {
            BigDecimal stock = BigDecimal.ZERO, value = BigDecimal.ZERO, cost = BigDecimal.ZERO;
            for (Good g : find(call)) {
                for (Sku s : g.skus) {
                    stock = stock.add(s.stock);
                    Unit base = s.units.isEmpty() ? null : s.units.get(0);
                    value = value.add(s.stock.multiply(dec(base == null ? null : base.unitSalePrice)));
                    cost = cost.add(s.stock.multiply(dec(s.costPrice)));
                }
            }
            Map<String, String> sum = new LinkedHashMap<>();
            sum.put("totalStockNum", plain(stock));
            sum.put("stockValue", plain(value.setScale(2, RoundingMode.HALF_UP)));
            sum.put("stockCosts", plain(cost.setScale(2, RoundingMode.HALF_UP)));
            return sum;
        });
        server.route("GET", "/simple/simpleGoodsInfo/getGoodsIdByScan", call -> {
            Good g = byCode(tenant(call), call.str("skuCode"));
            if (g == null) throw new BackendServer.Fail("400", "A0404", "未找到该商品");
            return g.id;
        });
        server.route("POST", "/simple/simpleGoodsInfo/scanCode", call -> {
            Good g = byCode(tenant(call), call.str("scanCode"));
            return g == null ? null : view(g);
        });
        server.route("POST", "/simple/simpleGoodsInfo/batchUpdate", this::batchUpdate);
        server.route("POST", "/simple/simpleGoodsInfo/getSkuPrintByGoodsId", call -> {
            List<Object> list = new ArrayList<>();
            for (JsonElement id : call.body.getAsJsonArray("goodsIdList")) {
                Good g = own(call, id.getAsString());
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("goodsId", g.id);
                bean.put("goodsName", g.name);
                bean.put("manufacturerCode", g.manufacturerCode);
                bean.put("goodsBarCode", g.goodsBarCode);
                bean.put("specType", g.specType);
                String baseUnit = g.skus.get(0).units.get(0).unitName;
                BigDecimal total = BigDecimal.ZERO;
                List<Object> skus = new ArrayList<>();
                for (Sku s : g.skus) {
                    total = total.add(s.stock);
                    Map<String, Object> sku = new LinkedHashMap<>();
                    sku.put("skuId", s.id);
                    sku.put("specName", s.specName);
                    sku.put("skuCode", s.skuCode);
                    sku.put("baseUnitName", baseUnit);
                    sku.put("baseStockNum", plain(s.stock));
                    skus.add(sku);
                }
                bean.put("stockTotalNum", plain(total));
                bean.put("stockBaseUnitName", baseUnit);
                bean.put("skuList", skus);
                list.add(bean);
            }
            return list;
        });
        server.route("GET", "/goods/v1/goods/priceType/list", call -> {
            List<Object> list = new ArrayList<>();
            Map<String, Object> sale = new LinkedHashMap<>();
            sale.put("priceTypeId", "1");
            sale.put("priceTypeName", "销售价");
            sale.put("isDefault", true);
            list.add(sale);
            return list;
        });
        server.route("POST", "/simple/goods/operateLog/logSearch", call -> logPage(call, logs));
        server.route("POST", "/simple/goods/stockLog/search", call -> logPage(call, stockLogs));
        server.route("POST", "/simple/simpleGoodsInfo/pageGoodsCostPriceLog", call -> logPage(call, costLogs));

        server.route("GET", "/simple/simpleSaleCategory/listSaleCategoryAttribute", call -> {
            List<Attribute> list = new ArrayList<>();
            for (Attribute a : attributes.values()) if (a.tenantId.equals(tenant(call))) list.add(a);
            return list;
        });
        server.route("GET", "/simple/simpleSaleCategory/listSaleCategoryAttributeValue", call -> attribute(call).values);
        server.route("POST", "/simple/simpleSaleCategory/saveSaleCategoryAttributeValue", call -> {
            Attribute a = attribute(call);
            String value = call.str("attributeValue").trim();
            if (value.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入属性值");
            for (Map<String, Object> v : a.values) {
                if (value.equals(v.get("attributeValue"))) throw new BackendServer.Fail("400", "A0111", "属性值已存在");
            }
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("attributeId", Long.parseLong(a.attributeId));
            v.put("attributeName", a.attributeName);
            v.put("attributeValue", value);
            v.put("attributeValueId", Long.parseLong(store.newId()));
            a.values.add(v);
            return true;
        });
        server.route("POST", "/simple/goods/category/list", call -> categoryTree(tenant(call)));
        server.route("POST", "/simple/goods/category/save", call -> {
            String name = call.str("name").trim();
            String parentId = call.str("parentId");
            if (name.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入分类名称");
            for (Category c : categories(tenant(call), parentId.isEmpty() ? null : parentId)) {
                if (c.name.equals(name)) throw new BackendServer.Fail("400", "A0111", "分类名称已存在");
            }
            Category c = new Category();
            c.id = store.newId();
            c.tenantId = tenant(call);
            c.name = name;
            c.parentId = parentId.isEmpty() ? null : category(call, parentId).id;
            c.sort = categories(c.tenantId, c.parentId).size() + 1;
            categories.put(c.id, c);
            return c.id;
        });
        server.route("POST", "/simple/goods/category/edit", call -> {
            category(call, call.str("id")).name = call.str("name").trim();
            return true;
        });
        server.route("POST", "/simple/goods/category/sort", call -> {
            Category moved = category(call, call.str("id"));
            int from = Integer.parseInt(call.str("beforeSort"));
            int to = Integer.parseInt(call.str("afterSort"));
            for (Category c : categories(moved.tenantId, moved.parentId)) {
                if (from < to && c.sort > from && c.sort <= to) c.sort--;
                if (from > to && c.sort >= to && c.sort < from) c.sort++;
            }
            moved.sort = to;
            return true;
        });
        server.route("POST", "/simple/goods/category/remove", call -> {
            Category c = category(call, call.str("id"));
            if (!categories(c.tenantId, c.id).isEmpty()) {
                throw new BackendServer.Fail("400", "A0402", "该分类下有子分类，不能删除");
            }
            for (Good g : goods.values()) {
                if (g.categoryIds.contains(c.id)) throw new BackendServer.Fail("400", "A0402", "该分类已被商品使用，不能删除");
            }
            categories.remove(c.id);
            for (Category s : categories(c.tenantId, c.parentId)) if (s.sort > c.sort) s.sort--;
            return true;
        });

        server.route("POST", "/simple/unit/historyUnitPage", call -> page(call, unitNames(tenant(call))));
        // the units a line or new goods may take: the shop's units by name
        server.route("POST", "/simple/unitDetail/baseUnitPage", call -> {
            List<Object> list = new ArrayList<>();
            for (UnitName u : unitNames(tenant(call))) list.add(Map.of("id", u.id, "unitName", u.unitGroupName));
            return page(call, list);
        });
        server.route("DELETE", "/simple/unit/{unitId}", call -> {
            UnitName u = units.get(call.path.get("unitId"));
            if (u == null || !u.tenantId.equals(tenant(call))) throw new BackendServer.Fail("400", "A0404", "单位不存在");
            for (Good g : goods.values()) {
                if (!g.tenantId.equals(u.tenantId)) continue;
                for (Sku s : g.skus) for (Unit x : s.units) {
                    if (x.unitName.equals(u.unitGroupName)) throw new BackendServer.Fail("400", "A0402", "该单位已被商品使用，不能删除");
                }
            }
            units.remove(u.id);
            return true;
        });
        server.route("PUT", "/simple/unit/dragUnitSort", call -> {
            List<UnitName> list = unitNames(tenant(call));
            UnitName moved = units.get(call.str("id"));
            list.remove(moved);
            int at = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id.equals(call.str("nextId"))) at = i;
                else if (list.get(i).id.equals(call.str("preId"))) at = i + 1;
            }
            list.add(Math.min(at, list.size()), moved);
            for (int i = 0; i < list.size(); i++) list.get(i).sort = i + 1;
            return true;
        });
    }

    // ---- what orders call ----

    /** The shop's goods with that id, or null. */
    public Good good(String tenantId, String goodsId) {
        Good g = goods.get(goodsId);
        return g == null || !g.tenantId.equals(tenantId) ? null : g;
    }

    /** The shop's SKU with that id, or null. */
    public Sku sku(String tenantId, String skuId) {
        for (Good g : goods.values()) {
            if (!g.tenantId.equals(tenantId)) continue;
            for (Sku s : g.skus) if (s.id.equals(skuId)) return s;
        }
        return null;
    }

    /** The shop's goods whose barcode, goods code or one of whose SKU codes is the code, or null. */
    public Good byCode(String tenantId, String code) {
        if (code == null || code.isEmpty()) return null;
        for (Good g : goods.values()) {
            if (!g.tenantId.equals(tenantId)) continue;
            if (code.equals(g.goodsBarCode) || code.equals(g.manufacturerCode)) return g;
            for (Sku s : g.skus) if (code.equals(s.skuCode)) return g;
        }
        return null;
    }

    /**
     * Changes the SKU's stock by num of the unit named unitName (its ratio turns it into base units; the base unit
     * when not found) and writes a stock log: receiptType and its text say what moved it, sourceNo which bill.
     * Returns the change in base units.
     */
    public BigDecimal changeStock(Store.Employee by, Sku sku, String unitName, BigDecimal num, int receiptType,
                                  String receiptTypeStr, String sourceNo, String content) {
        return changeStock(by, goods.get(sku.goodsId), sku, unitName, num, receiptType, receiptTypeStr, sourceNo, content);
    }

    private BigDecimal changeStock(Store.Employee by, Good g, Sku sku, String unitName, BigDecimal num, int receiptType,
                                   String receiptTypeStr, String sourceNo, String content) {
        Unit unit = sku.units.isEmpty() ? null : sku.units.get(0);
        for (Unit u : sku.units) if (u.unitName.equals(unitName)) unit = u;
        BigDecimal ratio = unit == null ? BigDecimal.ONE : dec(unit.ratio);
        BigDecimal base = num.multiply(ratio);
        sku.stock = sku.stock.add(base);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("goodsId", g.id);
        row.put("goodsName", g.name);
        row.put("manufacturerCode", g.manufacturerCode);
        row.put("skuId", sku.id);
        row.put("changeBaseNum", base.intValue());
        row.put("changeNum", num.intValue());
        row.put("changeUnitName", unit == null ? "" : unit.unitName);
        row.put("baseUnitName", sku.units.isEmpty() ? "" : sku.units.get(0).unitName);
        row.put("ratio", ratio.intValue());
        row.put("realStockNum", sku.stock.intValue());
        row.put("receiptType", receiptType);
        row.put("receiptTypeStr", receiptTypeStr);
        row.put("sourceNo", sourceNo == null ? "" : sourceNo);
        row.put("storageName", store.tenants.get(g.tenantId).name);
        row.put("content", content);
        row.put("editor", by.name);
        row.put("editorId", by.id);
        row.put("gmtCreate", now());
        rows(stockLogs, g.id).add(0, row);
        return base;
    }

    // ---- goods ----

    /** whether initialising clears [g] by the options of CleanDataDialog: all goods, those made in the days chosen, or those of the state chosen */
    private static boolean cleared(Good g, JsonObject options) {
        String type = options.has("cleanType") ? options.get("cleanType").getAsString() : "All";
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(g.created));
        if (type.equals("Time")) return !(options.has("startTime") && day.compareTo(options.get("startTime").getAsString()) < 0)
                && !(options.has("endTime") && day.compareTo(options.get("endTime").getAsString()) > 0);
        return !type.equals("StateEnable") || options.get("isStateEnable").getAsBoolean() == (g.isEnable == 1);
    }

    private String tenant(BackendServer.Call call) {
        return call.session().employee.tenantId;
    }

    private Good own(BackendServer.Call call, String id) {
        Good g = good(tenant(call), id);
        if (g == null) throw new BackendServer.Fail("400", "A0404", "商品不存在");
        return g;
    }

    /** adds (old null) or edits the goods from the editor's form; returns its id */
    private Object save(BackendServer.Call call, Good old) {
        JsonObject f = call.body;
        String name = call.str("name").trim();
        if (name.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入商品名称");
        JsonArray skuForms = f.has("simpleGoodsSkuAOS") && f.get("simpleGoodsSkuAOS").isJsonArray()
                ? f.getAsJsonArray("simpleGoodsSkuAOS") : new JsonArray();
        if (skuForms.size() == 0) throw new BackendServer.Fail("400", "A0410", "请添加商品规格");
        String tenantId = tenant(call);
        for (Good other : goods.values()) {
            if (other != old && other.tenantId.equals(tenantId) && other.name.equals(name)) {
                throw new BackendServer.Fail("400", "A0111", "商品名称已存在");
            }
        }
        Store.Employee by = call.session().employee;
        Good g = old;
        List<String> changes = new ArrayList<>();
        if (g == null) {
            g = new Good();
            g.id = store.newId();
            g.tenantId = tenantId;
            g.created = System.currentTimeMillis();
        } else if (!g.name.equals(name)) {
            changes.add("商品名称由【" + g.name + "】改为【" + name + "】");
        }
        g.name = name;
        g.manufacturerCode = call.str("manufacturerCode");
        g.goodsBarCode = call.str("goodsBarCode");
        g.supplierId = call.str("supplierId").isEmpty() ? null : call.str("supplierId");
        g.specType = f.has("specType") && !f.get("specType").isJsonNull() ? f.get("specType").getAsInt() : 0;
        if (f.has("isEnable") && !f.get("isEnable").isJsonNull()) g.isEnable = f.get("isEnable").getAsInt();
        g.picUrls = f.has("picUrls") && f.get("picUrls").isJsonArray() ? f.getAsJsonArray("picUrls") : null;
        g.attributes = f.has("goodsExtendsAttributes") && f.get("goodsExtendsAttributes").isJsonArray()
                ? f.getAsJsonArray("goodsExtendsAttributes") : null;
        g.categoryIds = new ArrayList<>();
        if (f.has("categoryIds") && f.get("categoryIds").isJsonArray()) {
            for (JsonElement id : f.getAsJsonArray("categoryIds")) g.categoryIds.add(id.getAsString());
        }
        List<Sku> skus = new ArrayList<>();
        for (JsonElement e : skuForms) {
            JsonObject sf = e.getAsJsonObject();
            String id = text(sf, "id");
            Sku s = null;
            for (Sku x : g.skus) if (x.id.equals(id)) s = x;
            boolean added = s == null;
            if (added) {
                s = new Sku();
                s.id = store.newId();
                s.goodsId = g.id;
            }
            String oldCost = s.costPrice;
            s.specName = text(sf, "specName");
            s.skuCode = text(sf, "skuCode");
            if (sf.has("isEnable") && !sf.get("isEnable").isJsonNull()) s.isEnable = sf.get("isEnable").getAsInt();
            s.costPrice = text(sf, "costPrice");
            s.purchaseCostPrice = text(sf, "purchaseCostPrice");
            s.remark = text(sf, "remark");
            s.units.clear();
            JsonArray unitForms = sf.has("simpleGoodsUnitAOS") && sf.get("simpleGoodsUnitAOS").isJsonArray()
                    ? sf.getAsJsonArray("simpleGoodsUnitAOS") : new JsonArray();
            BigDecimal unitStock = BigDecimal.ZERO;
            for (JsonElement ue : unitForms) {
                JsonObject uf = ue.getAsJsonObject();
                Unit u = new Unit();
                u.id = text(uf, "id").isEmpty() ? store.newId() : text(uf, "id");
                u.unitName = text(uf, "unitName").trim();
                if (u.unitName.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入单位");
                u.ratio = text(uf, "ratio").isEmpty() ? "1" : text(uf, "ratio");
                if (dec(u.ratio).signum() <= 0) throw new BackendServer.Fail("400", "A0410", "单位换算率须大于0");
                u.isBaseUnit = num(uf, "isBaseUnit");
                u.isDefault = num(uf, "isDefault");
                u.isSale = num(uf, "isSale");
                u.isPrice = num(uf, "isPrice");
                u.unitSalePrice = text(uf, "unitSalePrice");
                unitStock = unitStock.add(dec(text(uf, "stockNum")).multiply(dec(u.ratio)));
                s.units.add(u);
                unitName(tenantId, u.unitName);
            }
            if (s.units.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请输入单位");
            s.units.sort((a, b) -> dec(a.ratio).compareTo(dec(b.ratio)));
            // the stock the editor sets: its real stock figure, else what its units' stock fields add up to
            BigDecimal stock = text(sf, "realStockNum").isEmpty() ? unitStock : dec(text(sf, "realStockNum"));
            if (added || stock.compareTo(s.stock) != 0) {
                BigDecimal diff = stock.subtract(s.stock);
                if (diff.signum() != 0 || added) {
                    changeStock(by, g, s, s.units.get(0).unitName, diff, added ? 1 : 2, added ? "期初库存" : "库存调整",
                            "", s.remark.isEmpty() ? (added ? "新增商品" : "库存调整") : s.remark);
                }
            }
            if (added || !s.costPrice.equals(oldCost)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("beforePrice", added ? "" : oldCost);
                row.put("afterPrice", s.costPrice);
                row.put("createUser", by.name);
                row.put("gmtCreate", now());
                row.put("goodsName", g.name);
                row.put("manufacturerCode", g.manufacturerCode);
                row.put("specName", s.specName);
                row.put("specType", g.specType);
                row.put("sourceType", added ? 6 : 5);
                row.put("sourceNo", "");
                row.put("remark", "");
                rows(costLogs, g.id).add(0, row);
            }
            skus.add(s);
        }
        g.skus.clear();
        g.skus.addAll(skus);
        goods.put(g.id, g);
        if (old == null) log(by, g, "新增商品【" + name + "】");
        else log(by, g, changes.isEmpty() ? "编辑商品" : String.join("，", changes));
        return g.id;
    }

    /** the goods matching the list's filters: search word, shelf state, supplier, categories, ids */
    private List<Good> find(BackendServer.Call call) {
        String tenantId = tenant(call);
        String word = call.str("searchParam").trim();
        String enable = call.str("isEnable");
        String supplierId = call.str("supplierId");
        Set<String> ids = new HashSet<>();
        if (call.body.has("goodsIdList") && call.body.get("goodsIdList").isJsonArray()) {
            for (JsonElement e : call.body.getAsJsonArray("goodsIdList")) ids.add(e.getAsString());
        }
        Set<String> cats = categoryFilter(call.body, tenantId);
        List<Good> list = new ArrayList<>();
        for (Good g : goods.values()) {
            if (!g.tenantId.equals(tenantId)) continue;
            if (!enable.isEmpty() && g.isEnable != Integer.parseInt(enable)) continue;
            if (!supplierId.isEmpty() && !supplierId.equals(g.supplierId)) continue;
            if (!ids.isEmpty() && !ids.contains(g.id)) continue;
            if (cats != null && g.categoryIds.stream().noneMatch(cats::contains)) continue;
            if (!word.isEmpty() && !matches(g, word)) continue;
            list.add(g);
        }
        list.sort((a, b) -> Long.compare(b.created, a.created));
        return list;
    }

    /** the category ids the filter list takes in (a first level with isQueryAll takes its children too); null: no filter */
    private Set<String> categoryFilter(JsonObject body, String tenantId) {
        if (!body.has("categoryFilterAOList") || !body.get("categoryFilterAOList").isJsonArray()) return null;
        JsonArray filters = body.getAsJsonArray("categoryFilterAOList");
        if (filters.size() == 0) return null;
        Set<String> cats = new HashSet<>();
        for (JsonElement e : filters) {
            String id = text(e.getAsJsonObject(), "categoryId");
            cats.add(id);
            if ("true".equals(text(e.getAsJsonObject(), "isQueryAll"))) {
                for (Category c : categories(tenantId, id)) cats.add(c.id);
            }
        }
        return cats;
    }

    private static boolean matches(Good g, String word) {
        if (g.name.contains(word) || contains(g.manufacturerCode, word) || contains(g.goodsBarCode, word)) return true;
        for (Sku s : g.skus) if (contains(s.skuCode, word) || contains(s.specName, word)) return true;
        return false;
    }

    private static boolean contains(String text, String word) {
        return text != null && text.contains(word);
    }

    /** batch changes: operateType 1 on shelf, 2 off shelf, 3 categories, 4 supplier, 5 stock per unit refreshed */
    private Object batchUpdate(BackendServer.Call call) {
        JsonObject body = call.body;
        List<Good> chosen;
        if ("true".equals(call.str("checkAll"))) {
            if (body.has("enable") && !body.get("enable").isJsonNull()) body.addProperty("isEnable", call.str("enable"));
            Set<String> excluded = new HashSet<>();
            if (body.has("excludeGoodsIdList") && body.get("excludeGoodsIdList").isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray("excludeGoodsIdList")) excluded.add(e.getAsString());
            }
            body.remove("goodsIdList");
            String operate = call.str("operateType");
            if ("4".equals(operate)) body.remove("supplierId");
            chosen = find(call);
            chosen.removeIf(g -> excluded.contains(g.id));
            if ("4".equals(operate) && !call.str("supplierId").isEmpty()) {
                chosen.removeIf(g -> !call.str("supplierId").equals(g.supplierId));
            }
        } else {
            chosen = new ArrayList<>();
            if (body.has("goodsIdList") && body.get("goodsIdList").isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray("goodsIdList")) chosen.add(own(call, e.getAsString()));
            }
        }
        if (chosen.isEmpty()) throw new BackendServer.Fail("400", "A0410", "请选择商品");
        Store.Employee by = call.session().employee;
        switch (call.str("operateType")) {
            case "1":
            case "2":
                int enable = "1".equals(call.str("operateType")) ? 1 : 0;
                for (Good g : chosen) {
                    g.isEnable = enable;
                    log(by, g, enable == 1 ? "商品上架" : "商品下架");
                }
                break;
            case "3":
                List<String> cats = new ArrayList<>();
                for (JsonElement e : body.getAsJsonArray("targetCategoryIds")) cats.add(category(call, e.getAsString()).id);
                for (Good g : chosen) {
                    g.categoryIds = new ArrayList<>(cats);
                    log(by, g, "批量修改商品分类");
                }
                break;
            case "4":
                String target = call.str("targetSupplierId");
                for (Good g : chosen) {
                    g.supplierId = target.isEmpty() ? null : target;
                    log(by, g, "批量修改供应商");
                }
                break;
            case "5":
                for (Good g : chosen) log(by, g, "刷新辅助单位库存");
                break;
            default:
                throw new BackendServer.Fail("400", "A0410", "不支持的操作");
        }
        return String.valueOf(chosen.size());
    }

    /** the goods as the app's ProductBean reads it */
    public Map<String, Object> view(Good g) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", g.id);
        p.put("goodsId", g.id);
        p.put("goodsName", g.name);
        p.put("manufacturerCode", g.manufacturerCode);
        p.put("goodsBarCode", g.goodsBarCode);
        String main = null;
        if (g.picUrls != null && g.picUrls.size() > 0) main = text(g.picUrls.get(0).getAsJsonObject(), "picUrl");
        p.put("picUrl", main);
        p.put("picUrls", g.picUrls);
        p.put("specType", g.specType);
        p.put("isEnable", g.isEnable);
        p.put("supplierId", g.supplierId);
        p.put("goodsExtendsAttributes", g.attributes);
        List<Object> links = new ArrayList<>();
        for (String id : g.categoryIds) {
            Category c = categories.get(id);
            if (c == null) continue;
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("categoryId", c.id);
            link.put("categoryName", c.name);
            link.put("goodsId", g.id);
            links.add(link);
        }
        p.put("goodsCategoryLinkDTOList", links);
        List<Object> skus = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        List<BigDecimal> sale = new ArrayList<>(), cost = new ArrayList<>();
        for (Sku s : g.skus) {
            total = total.add(s.stock);
            sale.add(dec(s.units.get(0).unitSalePrice));
            cost.add(dec(s.costPrice));
            Map<String, Object> sku = new LinkedHashMap<>();
            sku.put("id", s.id);
            sku.put("goodsId", g.id);
            sku.put("specName", s.specName);
            sku.put("skuCode", s.skuCode);
            sku.put("isEnable", s.isEnable);
            sku.put("costPrice", s.costPrice);
            sku.put("movingCostPrice", s.costPrice);
            sku.put("purchaseCostPrice", s.purchaseCostPrice);
            sku.put("realStockNum", plain(s.stock));
            sku.put("remark", s.remark);
            sku.put("unitName", s.units.get(0).unitName);
            List<Object> units = new ArrayList<>();
            for (int i = 0; i < s.units.size(); i++) {
                Unit u = s.units.get(i);
                Map<String, Object> unit = new LinkedHashMap<>();
                unit.put("id", u.id);
                unit.put("unitName", u.unitName);
                unit.put("ratio", u.ratio);
                unit.put("isBaseUnit", u.isBaseUnit);
                unit.put("isDefault", u.isDefault);
                unit.put("isSale", u.isSale);
                unit.put("isPrice", u.isPrice);
                unit.put("unitSalePrice", u.unitSalePrice);
                unit.put("costPrice", plain(dec(s.costPrice).multiply(dec(u.ratio))));
                // the stock is shown in the base unit (the first); the other units hold none of it
                unit.put("stockNum", i == 0 ? plain(s.stock) : "0");
                unit.put("sort", i);
                units.add(unit);
            }
            sku.put("simpleGoodsUnitVOList", units);
            skus.add(sku);
        }
        p.put("simpleGoodsSkuVOList", skus);
        p.put("realStockNum", plain(total));
        // the summary the list and the label screen show: the stock in the base unit, the prices over the SKUs
        String base = g.skus.get(0).units.get(0).unitName;
        Map<String, Object> display = new LinkedHashMap<>();
        display.put("stockTotalNum", plain(total));
        display.put("stockBaseUnitName", base);
        display.put("stockUnits", List.of(Map.of("num", plain(total), "unitName", base)));
        display.put("appSalePrice", range(sale, base));
        display.put("costPrice", range(cost, base));
        p.put("goodsDisplay", display);
        return p;
    }

    private static Map<String, String> range(List<BigDecimal> prices, String unit) {
        return Map.of("min", plain(Collections.min(prices)), "max", plain(Collections.max(prices)), "unitName", unit);
    }

    /** a page of the list as ResultData: list, total, pages (pageNo and pageSize of the request, default all) */
    private Object page(BackendServer.Call call, List<?> all) {
        int size = call.str("pageSize").isEmpty() ? Math.max(all.size(), 1) : Integer.parseInt(call.str("pageSize"));
        int no = call.str("pageNo").isEmpty() ? 1 : Integer.parseInt(call.str("pageNo"));
        List<Object> list = new ArrayList<>();
        for (int i = (no - 1) * size; i < Math.min(all.size(), no * size); i++) {
            Object o = all.get(i);
            list.add(o instanceof Good ? view((Good) o) : o);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("list", list);
        r.put("total", all.size());
        r.put("pages", (all.size() + size - 1) / size);
        return r;
    }

    private Object logPage(BackendServer.Call call, Map<String, List<Map<String, Object>>> byGoods) {
        own(call, call.str("goodsId"));
        return page(call, rows(byGoods, call.str("goodsId")));
    }

    private static List<Map<String, Object>> rows(Map<String, List<Map<String, Object>>> byGoods, String goodsId) {
        return byGoods.computeIfAbsent(goodsId, k -> new ArrayList<>());
    }

    private void log(Store.Employee by, Good g, String content) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("operator", by.name);
        row.put("operationTime", now());
        row.put("content", content);
        rows(logs, g.id).add(0, row);
    }

    // ---- categories and units ----

    private Category category(BackendServer.Call call, String id) {
        Category c = categories.get(id);
        if (c == null || !c.tenantId.equals(tenant(call))) throw new BackendServer.Fail("400", "A0404", "分类不存在");
        return c;
    }

    private Attribute attribute(BackendServer.Call call) {
        Attribute a = attributes.get(call.str("attributeId"));
        if (a == null || !a.tenantId.equals(tenant(call))) throw new BackendServer.Fail("400", "A0404", "属性不存在");
        return a;
    }

    private List<Category> categories(String tenantId, String parentId) {
        List<Category> list = new ArrayList<>();
        for (Category c : categories.values()) {
            if (c.tenantId.equals(tenantId) && java.util.Objects.equals(c.parentId, parentId)) list.add(c);
        }
        list.sort((a, b) -> Integer.compare(a.sort, b.sort));
        return list;
    }

    private List<Object> categoryTree(String tenantId) {
        List<Object> tree = new ArrayList<>();
        for (Category c : categories(tenantId, null)) {
            Map<String, Object> node = category(c);
            List<Object> children = new ArrayList<>();
            for (Category child : categories(tenantId, c.id)) {
                Map<String, Object> leaf = category(child);
                leaf.put("parentName", c.name);
                children.add(leaf);
            }
            node.put("children", children);
            tree.add(node);
        }
        return tree;
    }

    private static Map<String, Object> category(Category c) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", c.id);
        node.put("name", c.name);
        node.put("parentId", c.parentId);
        node.put("sort", String.valueOf(c.sort));
        return node;
    }

    private List<UnitName> unitNames(String tenantId) {
        List<UnitName> list = new ArrayList<>();
        for (UnitName u : units.values()) if (u.tenantId.equals(tenantId)) list.add(u);
        list.sort((a, b) -> Integer.compare(a.sort, b.sort));
        return list;
    }

    /** the shop's unit of that name, made on first use */
    private void unitName(String tenantId, String name) {
        List<UnitName> list = unitNames(tenantId);
        Predicate<UnitName> same = u -> u.unitGroupName.equals(name);
        if (list.stream().anyMatch(same)) return;
        UnitName u = new UnitName();
        u.id = store.newId();
        u.tenantId = tenantId;
        u.unitGroupName = name;
        u.sort = list.size() + 1;
        units.put(u.id, u);
    }

    // ---- values ----

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String name) {
        String t = text(o, name);
        return t.isEmpty() ? 0 : "true".equals(t) ? 1 : "false".equals(t) ? 0 : Integer.parseInt(t);
    }

    static BigDecimal dec(String v) {
        if (v == null || v.trim().isEmpty()) return BigDecimal.ZERO;
        return new BigDecimal(v.trim());
    }

    static String plain(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
