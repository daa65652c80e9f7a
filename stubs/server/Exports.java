/*
 * Tasks sit in an insertion-ordered map keyed by id, and submit builds each one's sheets at once,
 * storing status 1 or, when a runtime or IO error is caught, status 2. The same sheets map feeds
 * both the workbook bytes and the HTML page, so the download and the preview show the same rows.
 * Raw handlers lock on the server's store while reading the maps and answer 404 for an unknown or
 * unfinished task. Short-link codes are the link count plus 1000 written in base 36. The orders
 * filter is shared by export types 51 and 52 and by the two list-search routes.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link BackendServer}): export tasks and the download centre. A task builds its
 * .xlsx file (written by fastexcel) from the stored data its parameters name: the sales (51) or purchase (52) orders
 * chosen on the order history, the delivery orders chosen on the distribution list (56, as their sales orders), a
 * customer's bill (53) or the goods (57); beside it an HTML page of the same rows for
 * the app's H5 preview. Files are served under /exports/, short links under /s/. The order history's list is
 * searched here with the export's own filter.
 */
public final class Exports {

    public static final class Task {
        public String id;
        public String tenantId;
        public String employeeId;
        public String creatorName;
        public String gmtCreate;
        public String exportName;
        public int exportType;
        /** 0 exporting, 1 done, 2 failed */
        public int status;
        public String exportParam;
        public byte[] file;
        public String html;
        /** the orders exported (51, 52), whose goods a purchase order can be made of */
        public final List<Orders.Order> orders = new ArrayList<>();
    }

    public final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, String> links = new LinkedHashMap<>();
    private final BackendServer server;

    Exports(BackendServer server) {
        this.server = server;
        server.route("POST", "/imports/v1/exports", this::submit);
        server.route("POST", "/imports/v1/exports/search", this::search);
        server.route("GET", "/imports/v1/exports/{id}", call -> bean(own(call)));
        server.route("DELETE", "/imports/v1/exports/{id}", call -> tasks.remove(own(call).id) != null);
        server.route("POST", "/base/v1/generateShortLink", call -> {
            String code = Long.toString(links.size() + 1000L, 36);
            links.put(code, call.str("url"));
            return server.url() + "/s/" + code;
        });
        server.route("GET", "/simple/simplePurchaseInfo/copyPurchaseByExport/{id}", call -> server.orders.purchaseCopy(own(call).orders));
        server.route("POST", "/simple/order/search", call -> server.orders.page(call, orders(call, 1, call.body)));
        server.route("POST", "/simple/simplePurchaseInfo/search", call -> server.orders.page(call, orders(call, 2, call.body)));
        server.raw("/exports/", this::serveFile);
        server.raw("/s/", exchange -> {
            String url;
            synchronized (server.store) {
                url = links.get(exchange.getRequestURI().getPath().substring(3));
            }
            exchange.getResponseHeaders().set("Location", url == null ? "/" : url);
            exchange.sendResponseHeaders(url == null ? 404 : 302, -1);
            exchange.close();
        });
    }

    /** records the task, builds its file at once (status 1) or fails it (status 2); returns its id */
    private Object submit(BackendServer.Call call) {
        Store.Employee by = call.session().employee;
        Task t = new Task();
        t.id = server.store.newId();
        t.tenantId = by.tenantId;
        t.employeeId = by.id;
        t.creatorName = by.name;
        t.gmtCreate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        t.exportType = Integer.parseInt(call.str("exportType"));
        JsonObject param = call.body.has("paramMap") ? call.body.getAsJsonObject("paramMap") : new JsonObject();
        t.exportParam = param.toString();
        tasks.put(t.id, t);
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
        try {
            switch (t.exportType) {
                case 51:
                case 52:
                    t.exportName = (t.exportType == 51 ? "销售单导出_" : "进货单导出_") + stamp + ".xlsx";
                    t.orders.addAll(orders(call, t.exportType - 50, param));
                    orderSheets(sheets, t.exportType - 50, t.orders, param.get("type").getAsInt());
                    break;
                case 56:
                    t.exportName = "配货单导出_" + stamp + ".xlsx";
                    List<Orders.Order> picked = new ArrayList<>();
                    for (String id : ids(param, "selectIdList")) {
                        Orders.Delivery d = server.orders.deliveries.get(id);
                        if (d == null || !d.order.tenantId.equals(t.tenantId)) throw new IllegalArgumentException("delivery " + id);
                        picked.add(d.order);
                    }
                    orderSheets(sheets, 1, picked, param.get("type").getAsInt());
                    break;
                case 53:
                    Partners.Partner p = server.partners.find(t.tenantId, text(param, "customerId"));
                    t.exportName = "客户对账单_" + p.name + "_" + stamp + ".xlsx";
                    sheets.put("对账单", bill(p, text(param, "createTimeStart"), text(param, "createTimeEnd")));
                    break;
                case 57:
                    t.exportName = "商品导出_" + stamp + ".xlsx";
                    sheets.put("商品", goods(t.tenantId));
                    break;
                default:
                    throw new IllegalArgumentException("export type " + t.exportType);
            }
            t.file = xlsx(sheets);
            t.html = html(t.exportName, sheets);
            t.status = 1;
        } catch (RuntimeException | IOException e) {
            t.status = 2;
        }
        return t.id;
    }

    /** the user's own records, newest first, a page of them */
    private Object search(BackendServer.Call call) {
        Store.Employee by = call.session().employee;
        List<Map<String, Object>> all = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.tenantId.equals(by.tenantId) && t.employeeId.equals(by.id)) all.add(0, bean(t));
        }
        int size = call.str("pageSize").isEmpty() ? 20 : Integer.parseInt(call.str("pageSize"));
        int no = call.str("pageNo").isEmpty() ? 1 : Integer.parseInt(call.str("pageNo"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("records", all.subList(Math.min(all.size(), (no - 1) * size), Math.min(all.size(), no * size)));
        r.put("total", all.size());
        return r;
    }

    private Task own(BackendServer.Call call) {
        Task t = tasks.get(call.path.get("id"));
        Store.Employee by = call.session().employee;
        if (t == null || !t.tenantId.equals(by.tenantId)) throw new BackendServer.Fail("400", "A0404", "导出记录不存在");
        return t;
    }

    /** the record as the app's ExportRecordBean; its file and preview at this server */
    private Map<String, Object> bean(Task t) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("id", Long.parseLong(t.id));
        b.put("gmtCreate", t.gmtCreate);
        b.put("exportName", t.exportName);
        b.put("status", t.status);
        b.put("creatorName", t.creatorName);
        String base = server.url() + "/exports/" + t.id + "/";
        b.put("exportUrl", t.status == 1 ? base + URLEncoder.encode(t.exportName, StandardCharsets.UTF_8).replace("+", "%20") : null);
        b.put("previewUrl", t.status == 1 ? base + "preview.html" : null);
        b.put("exportType", t.exportType);
        b.put("exportParam", t.exportParam);
        b.put("isShowPurchase", !t.orders.isEmpty());
        return b;
    }

    /** GET /exports/{id}/{name}: the file, or /exports/{id}/preview.html: its rows as a page */
    private void serveFile(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Task t;
        synchronized (server.store) {
            t = parts.length == 4 ? tasks.get(parts[2]) : null;
        }
        byte[] bytes = t == null || t.status != 1 ? new byte[0]
                : parts[3].equals("preview.html") ? t.html.getBytes(StandardCharsets.UTF_8) : t.file;
        exchange.getResponseHeaders().set("Content-Type", parts[parts.length - 1].equals("preview.html")
                ? "text/html; charset=utf-8" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        exchange.sendResponseHeaders(bytes.length == 0 ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- what a task exports ----

    /**
     * The shop's saved orders of the kind (1 sales, 2 purchase) that the filter names, newest first: the ids chosen
     * (selectIdList); or, with selectAll, those in the time range matching the search word, less the excluded ids
     * (excludeIdList); the history's list search filters by id, time, word, customer or supplier and state the same way.
     */
    List<Orders.Order> orders(BackendServer.Call call, int kind, JsonObject f) {
        List<String> chosen = ids(f, "selectIdList");
        List<String> excluded = ids(f, "excludeIdList");
        boolean some = f.has("selectIdList") && !(f.has("selectAll") && f.get("selectAll").getAsBoolean());
        String start = text(f, "startTime");
        String end = text(f, "endTime");
        String word = text(f, "searchParam").trim();
        String partner = text(f, kind == 1 ? "customerId" : "supplierId");
        String state = text(f, kind == 1 ? "orderStatus" : "purchaseStatus");
        List<Orders.Order> list = new ArrayList<>();
        for (Orders.Order o : server.orders.orders.values()) {
            if (o.held || o.kind != kind || !o.tenantId.equals(call.session().employee.tenantId)) continue;
            if (some ? !chosen.contains(o.id) : excluded.contains(o.id)) continue;
            if (!text(f, "id").isEmpty() && !text(f, "id").equals(o.id)) continue;
            if (!partner.isEmpty() && !partner.equals(text(o.form, kind == 1 ? "customerId" : "supplierId"))) continue;
            if (!state.isEmpty() && !state.equals(server.orders.status(o))) continue;
            if (!start.isEmpty() && o.gmtCreate.compareTo(start) < 0) continue;
            if (!end.isEmpty() && o.gmtCreate.substring(0, Math.min(end.length(), 19)).compareTo(end) > 0) continue;
            if (!word.isEmpty() && !(o.no.contains(word) || o.employeeName.contains(word) || text(o.form, "remark").contains(word)
                    || name(o).contains(word) || o.lines.stream().anyMatch(l -> text(l, "goodsName").contains(word)))) continue;
            list.add(0, o);
        }
        return list;
    }

    /** way 1: a row per order; 2: a row per order line; 3: both, the lines first */
    private void orderSheets(Map<String, List<List<Object>>> sheets, int kind, List<Orders.Order> orders, int way) {
        String who = kind == 1 ? "客户" : "供应商";
        if (way != 1) {
            List<List<Object>> rows = new ArrayList<>();
            rows.add(List.of("单号", "日期", who, "商品", "规格", "单位", "数量", "单价", "金额"));
            for (Orders.Order o : orders) {
                for (JsonObject l : o.lines) {
                    rows.add(List.of(o.no, o.gmtCreate, name(o), text(l, "goodsName"), text(l, "specName"), text(l, "unitName"),
                            Goods.dec(text(l, "num")), Goods.dec(text(l, "unitPrice")), Goods.dec(text(l, "transMoney"))));
                }
            }
            sheets.put("明细", rows);
        }
        if (way != 2) {
            List<List<Object>> rows = new ArrayList<>();
            rows.add(List.of("单号", "日期", who, "店员", "商品种数", "金额", kind == 1 ? "已收" : "已付", "欠款", "备注"));
            for (Orders.Order o : orders) {
                rows.add(List.of(o.no, o.gmtCreate, name(o), o.employeeName, o.lines.size(), o.realAmount, o.paidAmount,
                        o.realAmount.subtract(o.paidAmount), text(o.form, "remark")));
            }
            sheets.put("汇总", rows);
        }
    }

    /** the customer's bills and payments in the time range, with the opening balance and the balance after each */
    private List<List<Object>> bill(Partners.Partner p, String start, String end) {
        long from = Partners.day(start, false);
        long to = Partners.day(end, true);
        BigDecimal balance = server.partners.balance(p, from);
        List<List<Object>> rows = new ArrayList<>();
        rows.add(List.of("日期", "单号", "应收", "已收", "余额"));
        rows.add(List.of(start, "期初", "", "", balance));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Partners.Line l : p.lines) {
            if (l.time < from || to != 0 && l.time >= to) continue;
            balance = balance.add(l.paid).subtract(l.amount);
            Orders.Order o = server.orders.orders.get(l.billId);
            rows.add(List.of(day.format(new Date(l.time)), o == null || o.no == null ? "" : o.no, l.amount, l.paid, balance));
        }
        return rows;
    }

    /** the shop's goods on the shelf, a row per SKU and unit */
    private List<List<Object>> goods(String tenantId) {
        List<List<Object>> rows = new ArrayList<>();
        rows.add(List.of("商品", "货号", "条码", "规格", "单位", "换算", "售价", "库存"));
        for (Goods.Good g : server.goods.goods.values()) {
            if (!g.tenantId.equals(tenantId) || g.isEnable != 1) continue;
            for (Goods.Sku s : g.skus) {
                for (Goods.Unit u : s.units) {
                    rows.add(List.of(g.name, or(g.manufacturerCode), or(g.goodsBarCode), or(s.specName),
                            u.unitName, u.ratio, Goods.dec(u.unitSalePrice), s.stock));
                }
            }
        }
        return rows;
    }

    private static byte[] xlsx(Map<String, List<List<Object>>> sheets) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Workbook wb = new Workbook(out, "SimpleOrder", "1.0");
        for (Map.Entry<String, List<List<Object>>> sheet : sheets.entrySet()) {
            Worksheet ws = wb.newWorksheet(sheet.getKey());
            for (int r = 0; r < sheet.getValue().size(); r++) {
                List<Object> row = sheet.getValue().get(r);
                for (int c = 0; c < row.size(); c++) {
                    Object v = row.get(c);
                    if (v instanceof Number) ws.value(r, c, (Number) v);
                    else ws.value(r, c, String.valueOf(v));
                }
            }
        }
        wb.finish();
        return out.toByteArray();
    }

    private static String html(String title, Map<String, List<List<Object>>> sheets) {
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(escape(title)).append("</title></head><body>");
        for (Map.Entry<String, List<List<Object>>> sheet : sheets.entrySet()) {
            h.append("<h3>").append(escape(sheet.getKey())).append("</h3><table border=\"1\">");
            for (List<Object> row : sheet.getValue()) {
                h.append("<tr>");
                for (Object v : row) h.append("<td>").append(escape(v instanceof BigDecimal ? Goods.plain((BigDecimal) v) : String.valueOf(v))).append("</td>");
                h.append("</tr>");
            }
            h.append("</table>");
        }
        return h.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String or(String s) {
        return s == null ? "" : s;
    }

    private static String name(Orders.Order o) {
        return text(o.form, o.kind == 1 ? "customerName" : "supplier");
    }

    private static List<String> ids(JsonObject f, String name) {
        List<String> ids = new ArrayList<>();
        if (f.has(name) && f.get(name).isJsonArray()) for (JsonElement e : f.getAsJsonArray(name)) ids.add(e.getAsString());
        return ids;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
