package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link BackendServer}): printing. Each shop's printers (Bluetooth printers bound
 * from a phone, connectType 1; Wi-Fi cloud printers, connectType 2) with the bill types each prints by default, the
 * printer brands, the Bluetooth bill templates (per bill type: size, template, copies, lines shown), the cloud print
 * jobs sent to a cloud printer (with the bill of the order they name), each order's print count, and an order's print
 * data (the ESC/POS text of its shop, number, lines and total, laid out to the paper of the shop's template, as the app
 * sends it to a Bluetooth printer); goods labels (the label printer's commands for each goods chosen: name, price,
 * barcode); the cloud boxes (云盒) switched on with their printers, those bound (with the bill types each prints), the
 * stores with or without one, their bill templates and the jobs they print (orders, delivery orders, labels); an order's
 * print data for the customer page, and its ticket preview page (what the LAN print agent fetches and prints); the
 * template screens' template groups, label templates, auto print (orders saved while their bill type prints
 * automatically sent to its default printers, {@link #autoPrint}) and waybill printers ({@link #registerTemplates}).
 */
public final class Printing {

    /** the bill types a printer can be the default for, with their names */
    static final Object[][] BILL_TYPES = {{1, "销售单"}, {3, "采购单"}, {2, "商品标签"}};
    static final String[][] BRANDS = {{"1", "佳博"}, {"2", "芯烨"}, {"3", "汉印"}};
    /** the width of 80 mm and of 110 mm paper, in half-width characters */
    static final int PAPER_80 = 48, PAPER_110 = 64;

    /** per shop: its printers, each a JSON object as the app's BindPrintData reads it */
    public final Map<String, List<JsonObject>> devices = new HashMap<>();
    /** per shop: its Bluetooth bill templates (BluetoothPrintData), by manageId */
    public final Map<String, Map<String, JsonObject>> templates = new HashMap<>();
    /** the cloud print jobs received, as sent */
    public final List<JsonObject> jobs = new ArrayList<>();
    /** per order id: how often it was printed */
    public final Map<String, Integer> printCounts = new HashMap<>();
    /** per shop: its cloud boxes, as bound */
    public final Map<String, List<JsonObject>> boxes = new HashMap<>();
    /** per shop: its cloud-box bill templates (YunPrintTemplateData) */
    public final Map<String, List<JsonObject>> yunTemplates = new HashMap<>();
    private BackendServer server;
    private int next;

    void register(BackendServer server) {
        this.server = server;
        registerTemplates(server);
        server.route("POST", "/order/cloud/print/v1/getPrintInfo", call -> {
            Orders.Order o = order(call, call.str("id").isEmpty() ? call.str("billId") : call.str("id"));
            JsonObject t = receipt(call, o.kind == 2 ? 3 : 1);
            return Map.of("printInfo", "\u001b@" + escBill(o, t != null && String.valueOf(t.get("size")).contains("110") ? PAPER_110 : PAPER_80) + "\n\n",
                    "copies", t == null ? 1 : t.get("copies").getAsInt(), "printInterval", t == null || !t.has("printInterval") ? 0 : t.get("printInterval").getAsInt());
        });
        server.route("GET", "/base/v1/wsy/bindStatus/{storeId}", call -> !boxes(call).isEmpty());
        server.route("GET", "/base/store/selections/wsy", this::stores);
        server.route("GET", "/base/v1/wsyCustom/device/store", this::stores);
        server.route("GET", "/base/bluetoothCustomPrintTemplate/getUsingTemplates", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonObject t : templates(call).values())
                if (call.str("billType").equals(t.get("billType").getAsString()) && on(t, "used"))
                    list.add(Map.of("id", t.get("manageId").getAsString(), "templateName", t.get("templateName").getAsString()));
            return list;
        });
        server.route("POST", "/base/v1/customPrint/simple/tagPrint", this::labels);
        server.route("GET", "/base/v1/wsy/getPrintDeviceList", this::boxes);
        server.route("POST", "/base/v1/wsy/saleOrderTemplates", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : yunTemplates.computeIfAbsent(tenantId(call), id -> standardYunTemplates()))
                if (call.str("billType").equals(t.get("billType").getAsString())) list.add(t);
            return list;
        });
        server.route("GET", "/base/v1/getTicketPreviewUrl", call -> {
            Orders.Order o = order(call, call.str("orderId"));
            return Map.of("previewUrl", server.url() + "/ticket/" + o.id + "?templateId=" + call.str("templateId"),
                    "title", name(o.kind == 2 ? 3 : 1) + " " + o.no);
        });
        server.raw("/ticket/", this::ticketPage);
        server.route("POST", "/base/v1/printerBrands", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] b : BRANDS) list.add(Map.of("printerType", Integer.parseInt(b[0]), "printerTypeName", b[1]));
            return list;
        });
        server.route("GET", "/base/v2/getBluetoothPrintDevice/{machineDeviceId}",
                call -> of(call, 1, call.path.get("machineDeviceId")));
        server.route("POST", "/base/v1/bluetoothPrintDevices", call -> save(call, 1));
        server.route("POST", "/base/v1/bluetoothPrintDevices/edit", call -> save(call, 1));
        server.route("DELETE", "/base/v2/unBindBluetoothPrintDevice/{id}", this::unbind);
        server.route("POST", "/base/v1/cloudPrintDevice/list", call -> page(of(call, 2, null)));
        server.route("POST", "/base/v1/cloudPrintDevice/bind", call -> save(call, 2));
        server.route("POST", "/base/v1/cloudPrintDevice/edit", call -> save(call, 2));
        server.route("DELETE", "/base/v1/cloudPrintDevice/unBind/{id}", this::unbind);
        server.route("POST", "/base/v1/printDevice/employeeList/{machineDeviceId}", call -> {
            List<JsonObject> list = of(call, 1, call.path.get("machineDeviceId"));
            list.addAll(of(call, 2, null));
            return page(list);
        });
        server.route("POST", "/base/v1/printDevice/setting", call -> {
            for (JsonElement e : call.body.getAsJsonArray("entityAOS")) {
                JsonObject set = e.getAsJsonObject();
                JsonObject d = find(call, set.get("id").getAsString());
                d.add("isDefault", set.get("isDefault"));
                com.google.gson.JsonArray billTypes = new com.google.gson.JsonArray();
                for (JsonElement t : d.getAsJsonArray("billTypeVOS")) {
                    JsonObject type = t.getAsJsonObject();
                    boolean on = false;
                    if (set.has("billType") && set.get("billType").isJsonArray())
                        for (JsonElement b : set.getAsJsonArray("billType")) on |= b.getAsInt() == type.get("billType").getAsInt();
                    type.addProperty("isCheck", on);
                    if (on) billTypes.add(type.get("billType"));
                }
                d.add("billTypes", billTypes);
            }
            return null;
        });
        server.route("GET", "/simple/order/print/{id}", this::printed);
        server.route("GET", "/simple/simplePurchaseInfo/print/{id}", this::printed);
        server.route("POST", "/order/cloud/print/v1/print", call -> {
            JsonObject job = call.body.deepCopy();
            job.addProperty("tenantId", tenantId(call));
            if (!call.str("id").isEmpty()) job.addProperty("content", ticket(order(call, call.str("id"))));
            jobs.add(job);
            // the printers named, or else the shop's cloud printers set as default for the bill type
            com.google.gson.JsonArray printers = new com.google.gson.JsonArray();
            if (job.has("kmPrinterDeviceList") && job.get("kmPrinterDeviceList").isJsonArray())
                printers = job.getAsJsonArray("kmPrinterDeviceList");
            else for (JsonObject p : of(call, 2, null))
                if (p.get("isDefault").isJsonPrimitive() && p.get("isDefault").getAsBoolean() && p.has("billTypes"))
                    for (JsonElement b : p.getAsJsonArray("billTypes"))
                        if (b.getAsString().equals(call.str("billType"))) printers.add(p.get("printDeviceId"));
            job.add("printers", printers);
            List<Map<String, Object>> results = new ArrayList<>();
            for (JsonElement d : printers)
                results.add(Map.of("printDeviceId", d.getAsString(),
                        "status", of(call, 2, null).stream().anyMatch(p -> p.get("printDeviceId").getAsString().equals(d.getAsString()))));
            return Map.of("kmPrintResultVOList", results);
        });

        server.route("POST", "/base/v2/blueToothTemplates/manage/addInit", call -> standardTemplate(billType(call)));
        server.route("POST", "/base/v2/blueToothTemplates/manage/getByStore", call -> java.util.Optional.ofNullable(receipt(call, billType(call)))
                .or(() -> templates(call).values().stream().filter(t -> t.get("billType").getAsInt() == billType(call)).findFirst())
                .orElseGet(() -> standardTemplate(billType(call))));
        server.route("GET", "/base/v2/blueToothTemplates/manage/{manageId}", call -> template(call, call.path.get("manageId")));
        server.route("POST", "/base/v2/blueToothTemplates/manage", call -> {
            JsonObject t = add(call, call.body.deepCopy());
            newGroup(call, t.get("manageId").getAsString(), t.get("billType").getAsInt(), t.get("billTypeStr").getAsString(), t);
            return t.get("manageId").getAsString();
        });
        server.route("PUT", "/base/v2/blueToothTemplates/manage", call -> {
            JsonObject t = template(call, call.str("manageId"));
            for (Map.Entry<String, JsonElement> e : call.body.entrySet()) t.add(e.getKey(), e.getValue());
            return null;
        });
        server.route("PUT", "/base/v2/blueToothTemplates/manage/copiesAndAutoPrint", call -> {
            JsonObject t = template(call, call.str("manageId"));
            t.add("copies", call.body.get("copies"));
            return null;
        });
        server.route("DELETE", "/base/v2/blueToothTemplates/manage/{manageId}", call -> {
            if (templates(call).remove(call.path.get("manageId")) == null) throw new BackendServer.Fail("200", "A0400", "模板不存在");
            groups(call).remove(call.path.get("manageId"));
            return null;
        });
        registerBoxes(server);
    }

    // ---- cloud boxes (云盒): the boxes switched on, those bound, their bill templates and the jobs they print ----

    /** the bill types a cloud box prints, with their names */
    static final Object[][] BOX_BILL_TYPES = {{1, "销售单"}, {3, "采购单"}, {37, "配货单"}, {2, "商品标签"}};
    /** the cloud boxes switched on, by deviceId: the key their QR code carries and the printers plugged into them */
    public final Map<String, JsonObject> boxesOn = new HashMap<>();
    /** the jobs the cloud boxes printed: the box, template, bill type, the bills named and what was printed */
    public final List<JsonObject> boxJobs = new ArrayList<>();
    /** the printers a box reported that no driver fits yet (submitted for adaptation) */
    public final List<JsonObject> adaptations = new ArrayList<>();

    /** A cloud box switched on with its key and the printers plugged into it (a device outside the backend). */
    public void switchOn(String deviceId, String deviceKey, String... printers) {
        JsonObject box = new JsonObject();
        box.addProperty("deviceKey", deviceKey);
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (int i = 0; i < printers.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("id", deviceId + "-" + (i + 1));
            p.addProperty("printer_name", printers[i]);
            p.addProperty("driver_name", printers[i]);
            p.addProperty("port", 9100 + i);
            p.addProperty("driver_type", "1");
            list.add(p);
        }
        box.add("printers", list);
        boxesOn.put(deviceId, box);
    }

    private void registerBoxes(BackendServer server) {
        server.route("POST", "/base/v1/wsy/getPrinterList", call -> boxOn(call).get("printers"));
        server.route("POST", "/base/v1/wsy/submitAdaptation", call -> {
            adaptations.add(call.body.deepCopy());
            return null;
        });
        server.route("GET", "/base/v1/wsy/getBillType", this::boxBillTypes);
        server.route("GET", "/base/v1/wsyCustom/device/getCustomBillType", this::boxBillTypes);
        server.route("POST", "/base/api/v1/wsy/bindingPrintDevice", this::bindBox);
        server.route("POST", "/base/v1/wsyCustom/device/bindingPrintDevice", this::bindBox);
        server.route("POST", "/base/api/v1/wsy/editPrintDevice", this::editBox);
        server.route("POST", "/base/v1/wsyCustom/device/updatePrintDevice", this::editBox);
        server.route("GET", "/base/v1/wsy/unBundlingPrintDevice/{wsyPrintDeviceId}", call -> boxes(call).remove(box(call, call.path.get("wsyPrintDeviceId"))));
        server.route("GET", "/base/v1/wsyCustom/device/unbindingPrintDevice/{id}", call -> boxes(call).remove(box(call, call.path.get("id"))));
        server.route("POST", "/base/v1/wsyCustom/device/getPrintDeviceList", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : boxes(call))
                if ((call.str("storeId").isEmpty() || call.str("storeId").equals(b.get("storeId").getAsString()))
                        && (call.str("billType").isEmpty() || prints(b, call.str("billType")))) list.add(b);
            return list;
        });
        server.route("POST", "/base/v1/wsyCustom/template/getTemplateList", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : boxTemplates(call))
                if (call.str("billType").isEmpty() || call.str("billType").equals(t.get("billType").getAsString())) list.add(t);
            return list;
        });
        server.route("PUT", "/base/v1/wsy/updateTemplate", call -> {
            boxTemplate(call, call.str("id")).add("copies", call.body.get("copies"));
            return null;
        });
        server.route("POST", "/base/v1/wsyCustom/template/setCopies", call -> {
            boxTemplate(call, call.str("id")).add("copies", call.body.get("copies"));
            return true;
        });
        server.route("POST", "/base/v1/wsyCustom/template/setDefault", call -> {
            JsonObject t = boxTemplate(call, call.str("id"));
            for (JsonObject other : boxTemplates(call))
                if (other.get("billType").equals(t.get("billType"))) other.addProperty("isDefault", other == t);
            return true;
        });
        server.route("DELETE", "/base/v1/wsyCustom/template/deleteTemplate/{id}", call -> boxTemplates(call).remove(boxTemplate(call, call.path.get("id"))));
        server.route("POST", "/order/v1/wsy/print", call -> boxPrint(call, null));
        server.route("POST", "/order/v1/wsy/customPrint", call -> boxPrint(call, null));
        server.route("POST", "/base/v1/customPrint/simple/wsyTagPrint", call -> boxPrint(call, (String) labels(call).get("printText")));
        server.route("GET", "/order/order/printOrderDetail/{id}", call -> {
            Orders.Order o = order(call, call.path.get("id"));
            Map<String, Object> print = new LinkedHashMap<>();
            print.put("orderVo", server.orders.detail(o));
            print.put("storeVo", server.profile.storesOf(server.store.tenants.get(o.tenantId)).get(0));
            print.put("shortUrl", server.url() + "/ticket/" + o.id);
            return print;
        });
    }

    private List<Map<String, Object>> boxBillTypes(BackendServer.Call call) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] t : BOX_BILL_TYPES) list.add(Map.of("code", t[0], "storeName", t[1]));
        return list;
    }

    static String boxBillName(int billType) {
        for (Object[] t : BOX_BILL_TYPES) if ((int) t[0] == billType) return (String) t[1];
        return name(billType);
    }

    /** the box switched on that the call names by its deviceId and key */
    private JsonObject boxOn(BackendServer.Call call) {
        JsonObject on = boxesOn.get(call.str("deviceId"));
        if (on == null || !on.get("deviceKey").getAsString().equals(call.str("deviceKey")))
            throw new BackendServer.Fail("200", "A0400", "云盒未连接，请检查云盒电源和网络");
        return on;
    }

    /** binds a box switched on, with the printer chosen on it, to the store named (else the shop's first store) */
    private Object bindBox(BackendServer.Call call) {
        JsonObject on = boxOn(call);
        boolean plugged = false;
        for (JsonElement p : on.getAsJsonArray("printers")) plugged |= p.getAsJsonObject().get("id").getAsString().equals(call.str("printerId"));
        if (!plugged) throw new BackendServer.Fail("200", "A0400", "云盒未连接该打印机");
        JsonObject b = call.body.deepCopy();
        b.addProperty("id", "B" + (++next));
        b.addProperty("stateCode", "1");
        if (call.str("storeId").isEmpty()) {
            JsonObject store = server.profile.storesOf(server.store.tenants.get(tenantId(call))).get(0);
            b.add("storeId", store.get("id"));
            b.add("storeName", store.get("storeName"));
        }
        boxes(call).add(b);
        return b.get("id").getAsString();
    }

    private Object editBox(BackendServer.Call call) {
        JsonObject b = box(call, call.str("id"));
        for (String field : new String[]{"storeId", "storeName", "billType", "billName", "billTypes", "billNames"}) {
            JsonElement v = call.body.get(field);
            if (v != null && !v.isJsonNull() && !(v.isJsonPrimitive() && v.getAsString().isEmpty())) b.add(field, v);
        }
        return null;
    }

    private JsonObject box(BackendServer.Call call, String id) {
        for (JsonObject b : boxes(call)) if (b.get("id").getAsString().equals(id)) return b;
        throw new BackendServer.Fail("200", "A0400", "云盒不存在");
    }

    /** whether the box prints the bill type (the one it was bound for, or one of those) */
    private static boolean prints(JsonObject box, String billType) {
        if (box.has("billTypes") && box.get("billTypes").isJsonArray())
            for (JsonElement t : box.getAsJsonArray("billTypes")) if (t.getAsString().equals(billType)) return true;
        return box.has("billType") && !box.get("billType").isJsonNull() && box.get("billType").getAsString().equals(billType);
    }

    private List<JsonObject> boxTemplates(BackendServer.Call call) {
        return yunTemplates.computeIfAbsent(tenantId(call), id -> standardYunTemplates());
    }

    private JsonObject boxTemplate(BackendServer.Call call, String id) {
        for (JsonObject t : boxTemplates(call)) if (t.get("id").getAsString().equals(id)) return t;
        throw new BackendServer.Fail("200", "A0400", "模板不存在");
    }

    /**
     * A job for a box: the device chosen (deviceId), else the store's box bound for the bill type; the bills named (id
     * or idList: orders, or delivery orders) printed by the template chosen, each as its ticket; or, for labels, their
     * commands. Returns the job's id.
     */
    private Object boxPrint(BackendServer.Call call, String labels) {
        JsonObject box = null;
        for (JsonObject b : boxes(call))
            if (call.str("deviceId").isEmpty() ? prints(b, call.str("billType"))
                    && (call.str("storeId").isEmpty() || call.str("storeId").equals(b.get("storeId").getAsString()))
                    : b.get("id").getAsString().equals(call.str("deviceId"))) box = box == null ? b : box;
        if (box == null) throw new BackendServer.Fail("200", "A0400", "未绑定云盒");
        JsonObject job = boxJob(call, box, call.str("billType"));
        com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
        StringBuilder content = new StringBuilder();
        if (labels != null) content.append(labels);
        else {
            job.add("template", boxTemplate(call, call.str("printTemplateId")).get("id"));
            if (call.body.has("idList") && call.body.get("idList").isJsonArray()) ids = call.body.getAsJsonArray("idList");
            else ids.add(call.str("id"));
            for (JsonElement id : ids) content.append(ticket(order(call, id.getAsString())));
        }
        job.add("ids", ids);
        job.addProperty("content", content.toString());
        boxJobs.add(job);
        return job.get("id").getAsString();
    }

    /** a new job of the box, for the bill type */
    private JsonObject boxJob(BackendServer.Call call, JsonObject box, String billType) {
        JsonObject job = new JsonObject();
        job.addProperty("id", "J" + (++next));
        job.addProperty("tenantId", tenantId(call));
        job.add("box", box.get("deviceId"));
        job.add("printerName", box.get("printerName"));
        job.addProperty("billType", billType);
        return job;
    }

    /**
     * auto print: an order just saved whose bill type prints automatically (its template's switch) goes, as a job with
     * its ticket, to the shop's cloud printers set as default for the bill type and to its first box bound for it, and
     * is counted as printed once
     */
    void autoPrint(BackendServer.Call call, Orders.Order o) {
        if (!templates.containsKey(o.tenantId)) return;   // the switch is kept on templates: a shop that made none has it off
        int billType = o.kind == 2 ? 3 : 1;
        JsonObject t = receipt(call, billType);
        if (t == null || !on(t, "autoPrint")) return;
        com.google.gson.JsonArray printers = new com.google.gson.JsonArray();
        for (JsonObject p : of(call, 2, null))
            if (on(p, "isDefault") && p.has("billTypes"))
                for (JsonElement b : p.getAsJsonArray("billTypes"))
                    if (b.getAsInt() == billType) printers.add(p.get("printDeviceId"));
        JsonObject box = boxes(call).stream().filter(b -> prints(b, String.valueOf(billType))).findFirst().orElse(null);
        if (printers.size() > 0) {
            JsonObject job = new JsonObject();
            job.addProperty("tenantId", o.tenantId);
            job.addProperty("id", o.id);
            job.addProperty("billType", billType);
            job.addProperty("autoPrint", true);
            job.addProperty("content", ticket(o));
            job.add("printers", printers);
            jobs.add(job);
        }
        if (box != null) {
            JsonObject job = boxJob(call, box, String.valueOf(billType));
            boxTemplates(call).stream().filter(y -> y.get("billType").getAsInt() == billType && on(y, "isDefault")).findFirst()
                    .ifPresent(y -> job.add("template", y.get("id")));
            com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
            ids.add(o.id);
            job.add("ids", ids);
            job.addProperty("content", ticket(o));
            boxJobs.add(job);
        }
        if (printers.size() > 0 || box != null) printCounts.merge(o.id, 1, Integer::sum);
    }

    /** an order of the caller's shop */
    private Orders.Order order(BackendServer.Call call, String id) {
        Orders.Delivery d = server.orders.deliveries.get(id);
        Orders.Order o = d != null ? d.order : server.orders.orders.get(id);
        if (o == null || !o.tenantId.equals(tenantId(call))) throw new BackendServer.Fail("200", "A0400", "单据不存在");
        return o;
    }

    /** an order's bill as printed: its shop, bill name and number, a line per goods and the total */
    String ticket(Orders.Order o) {
        StringBuilder text = new StringBuilder(server.store.tenants.get(o.tenantId).name).append('\n')
                .append(name(o.kind == 2 ? 3 : 1)).append(' ').append(o.no).append('\n');
        for (JsonObject line : o.lines)
            text.append(line.get("goodsName").getAsString()).append(' ').append(line.get("num").getAsString())
                    .append(line.has("unitName") ? line.get("unitName").getAsString() : "").append(" x ")
                    .append(line.get("unitPrice").getAsString()).append(" = ").append(line.get("transMoney").getAsString()).append('\n');
        return text.append("合计: ").append(Goods.plain(o.realAmount)).append('\n').toString();
    }

    /**
     * the same bill as a Bluetooth printer prints it, on paper [width] half-width characters wide (a Chinese one counts
     * two): a row per goods in columns (name, count with unit, price, amount: each as wide as its longest cell, the name
     * taking the rest of the line or, longer, a line of its own) between rules, and the total at the right
     */
    private String escBill(Orders.Order o, int width) {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"商品", "数量", "单价", "金额"});
        for (JsonObject line : o.lines)
            rows.add(new String[]{line.get("goodsName").getAsString(),
                    line.get("num").getAsString() + (line.has("unitName") ? line.get("unitName").getAsString() : ""),
                    line.get("unitPrice").getAsString(), line.get("transMoney").getAsString()});
        int[] w = new int[4];
        for (String[] row : rows) for (int i = 1; i < 4; i++) w[i] = Math.max(w[i], width(row[i]));
        w[0] = width - w[1] - w[2] - w[3] - 3;
        String rule = "-".repeat(width) + "\n";
        StringBuilder text = new StringBuilder(server.store.tenants.get(o.tenantId).name).append('\n')
                .append(name(o.kind == 2 ? 3 : 1)).append(' ').append(o.no).append('\n').append(rule);
        for (String[] row : rows) {
            if (width(row[0]) > w[0]) text.append(row[0]).append('\n');
            text.append(pad(width(row[0]) > w[0] ? "" : row[0], w[0], false));
            for (int i = 1; i < 4; i++) text.append(' ').append(pad(row[i], w[i], true));
            text.append('\n');
        }
        String total = Goods.plain(o.realAmount);
        return text.append(rule).append(pad("合计:", width - width(total), false)).append(total).append('\n').toString();
    }

    /** how wide a text prints: a character beyond Latin-1 takes two half-width places */
    private static int width(String text) {
        return text.length() + (int) text.chars().filter(c -> c > 0xFF).count();
    }

    private static String pad(String text, int width, boolean right) {
        String space = " ".repeat(Math.max(0, width - width(text)));
        return right ? space + text : text + space;
    }

    /** a new Bluetooth template of a bill type, as the template screens start it */
    private static JsonObject standardTemplate(int billType) {
        JsonObject t = new JsonObject();
        t.addProperty("billType", billType);
        t.addProperty("billTypeStr", name(billType));
        t.addProperty("templateType", 1);
        t.addProperty("templateTypeStr", "标准模板");
        t.addProperty("printerType", 1);
        t.addProperty("size", billType == 2 ? "40*30" : "80");
        t.addProperty("copies", 1);
        t.addProperty("printInterval", 0);
        t.add("content", new com.google.gson.JsonArray());
        return t;
    }

    private static int billType(BackendServer.Call call) {
        return call.str("billType").isEmpty() ? 1 : Integer.parseInt(call.str("billType"));
    }

    /** the shop's stores, each with whether a cloud box is bound to it */
    private List<Map<String, Object>> stores(BackendServer.Call call) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject store : server.profile.storesOf(server.store.tenants.get(tenantId(call)))) {
            String id = store.get("id").getAsString();
            list.add(Map.of("id", id, "name", store.get("storeName").getAsString(), "wsyBindStatus",
                    boxes(call).stream().anyMatch(b -> b.has("storeId") && id.equals(b.get("storeId").getAsString()))));
        }
        return list;
    }

    /**
     * the labels of the goods listed (each its goods, or with printType 1 its SKU, and how many), as commands for the
     * shop's label printer: the goods' name (and spec), the price of its default unit and its barcode, on labels of the
     * template's size (40 x 30 mm without one); also in base64 of its GBK bytes, for printers that take that
     */
    private Map<String, Object> labels(BackendServer.Call call) {
        JsonObject t = call.str("templateId").isEmpty() ? null : template(call, call.str("templateId"));
        String size = t != null && t.has("size") && t.get("size").getAsString().contains("*") ? t.get("size").getAsString() : "40*30";
        StringBuilder text = new StringBuilder();
        for (JsonElement e : call.body.getAsJsonArray("list")) {
            JsonObject item = e.getAsJsonObject();
            Goods.Good g = server.goods.good(tenantId(call), item.get("goodsId").getAsString());
            if (g == null) throw new BackendServer.Fail("200", "A0400", "商品不存在");
            Goods.Sku sku = g.skus.stream().filter(s -> item.has("skuId") && s.id.equals(item.get("skuId").getAsString()))
                    .findFirst().orElse(g.skus.get(0));
            Goods.Unit unit = sku.units.stream().filter(u -> u.isDefault == 1).findFirst().orElse(sku.units.get(0));
            String name = g.name + ("1".equals(call.str("printType")) && sku.specName != null ? " " + sku.specName : "");
            String code = sku.skuCode != null && !sku.skuCode.isEmpty() ? sku.skuCode : g.goodsBarCode;
            text.append("SIZE ").append(size.replace("*", " mm,")).append(" mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n")
                    .append("TEXT 16,16,\"TSS24.BF2\",0,1,1,\"").append(name).append("\"\r\n")
                    .append("TEXT 16,56,\"TSS24.BF2\",0,1,1,\"￥").append(unit.unitSalePrice).append("\"\r\n");
            if (code != null && !code.isEmpty())
                text.append("BARCODE 16,96,\"128\",64,1,0,2,2,\"").append(code).append("\"\r\n");
            int num = item.has("printNum") ? item.get("printNum").getAsInt() : call.str("num").isEmpty() ? 1 : Integer.parseInt(call.str("num"));
            text.append("PRINT 1,").append(num).append("\r\n");
        }
        return Map.of("printText", text.toString(), "printTextBase64",
                java.util.Base64.getEncoder().encodeToString(text.toString().getBytes(java.nio.charset.Charset.forName("GBK"))));
    }

    /** the preview page a ticket preview URL names (what the LAN print agent fetches and prints) */
    private void ticketPage(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        String text;
        synchronized (server.store) {
            Orders.Order o = server.orders.orders.get(exchange.getRequestURI().getPath().substring("/ticket/".length()));
            text = o == null ? null : ticket(o);
        }
        String body = text == null ? "<h1>404</h1>" : "<pre>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre>";
        byte[] bytes = ("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(text == null ? 404 : 200, bytes.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** a shop's first cloud-box bill templates: the standard one of each bill type */
    private static List<JsonObject> standardYunTemplates() {
        List<JsonObject> list = new ArrayList<>();
        for (int billType : new int[]{1, 3, 37}) {
            JsonObject t = new JsonObject();
            t.addProperty("id", "Y" + billType);
            t.addProperty("templateName", boxBillName(billType) + "标准模板");
            t.addProperty("billType", billType);
            t.addProperty("billTypeStr", boxBillName(billType));
            t.addProperty("copies", 1);
            t.addProperty("name", t.get("templateName").getAsString());
            t.addProperty("isDefault", true);
            t.addProperty("enable", true);
            list.add(t);
        }
        return list;
    }

    private List<JsonObject> boxes(BackendServer.Call call) {
        return boxes.computeIfAbsent(tenantId(call), id -> new ArrayList<>());
    }

    static String name(int billType) {
        for (Object[] t : BILL_TYPES) if ((int) t[0] == billType) return (String) t[1];
        return "单据";
    }

    private Object printed(BackendServer.Call call) {
        return printCounts.merge(call.path.get("id"), 1, Integer::sum);
    }

    private static String tenantId(BackendServer.Call call) {
        return call.session().employee.tenantId;
    }

    private Map<String, JsonObject> templates(BackendServer.Call call) {
        if (!templates.containsKey(tenantId(call))) standardTemplates(call);
        return templates.get(tenantId(call));
    }

    private JsonObject template(BackendServer.Call call, String manageId) {
        JsonObject t = templates(call).get(manageId);
        if (t == null) throw new BackendServer.Fail("200", "A0400", "模板不存在");
        return t;
    }

    /** the shop's printers of a connect type (for Bluetooth, those bound from the phone) */
    private List<JsonObject> of(BackendServer.Call call, int connectType, String machineDeviceId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : devices.computeIfAbsent(tenantId(call), id -> new ArrayList<>()))
            if (d.get("connectType").getAsInt() == connectType
                    && (machineDeviceId == null || machineDeviceId.equals(d.get("printDeviceId").getAsString()))) list.add(d);
        return list;
    }

    private static Map<String, Object> page(List<JsonObject> list) {
        return Map.of("list", list, "total", list.size(), "pages", 1);
    }

    private JsonObject find(BackendServer.Call call, String id) {
        for (JsonObject d : devices.computeIfAbsent(tenantId(call), t -> new ArrayList<>()))
            if (d.get("id").getAsString().equals(id)) return d;
        throw new BackendServer.Fail("200", "A0400", "打印机不存在");
    }

    private Object save(BackendServer.Call call, int connectType) {
        String id = call.str("id");
        JsonObject d;
        if (id.isEmpty()) {
            d = new JsonObject();
            d.addProperty("id", "P" + (++next));
            d.addProperty("connectType", connectType);
            d.addProperty("isDefault", false);
            com.google.gson.JsonArray types = new com.google.gson.JsonArray();
            for (Object[] t : BILL_TYPES) {
                JsonObject type = new JsonObject();
                type.addProperty("billType", (int) t[0]);
                type.addProperty("name", (String) t[1]);
                type.addProperty("isCheck", false);
                types.add(type);
            }
            d.add("billTypeVOS", types);
            devices.computeIfAbsent(tenantId(call), t -> new ArrayList<>()).add(d);
        } else d = find(call, id);
        for (String field : new String[]{"printDeviceId", "printDeviceName", "connectionString", "printerType", "printerTypeStr", "remark"})
            if (call.body.has(field)) d.add(field, call.body.get(field));
        if (!d.has("printDeviceId")) d.addProperty("printDeviceId", "");
        for (Object[] t : BRANDS)
            if (d.has("printerType") && !d.get("printerType").isJsonNull() && t[0].equals(d.get("printerType").getAsString()))
                d.addProperty("printerTypeStr", (String) t[1]);
        // the printers list shows these
        for (String[] shown : new String[][]{{"printTypeNameStr", "printerTypeStr"}, {"remarkStr", "remark"}})
            d.addProperty(shown[0], d.has(shown[1]) && !d.get(shown[1]).isJsonNull() ? d.get(shown[1]).getAsString() : "");
        return d.get("id").getAsString();
    }

    private Object unbind(BackendServer.Call call) {
        devices.get(tenantId(call)).remove(find(call, call.path.get("id")));
        return null;
    }

    // ---- the template screens: template groups and their templates, label templates, auto print, waybill printers ----

    /** per shop: its template groups (CustomPrintData) by id, each with the templates it holds (its links) */
    public final Map<String, Map<String, JsonObject>> groups = new HashMap<>();
    /** per shop: its waybill printers (ExpressDataItem, with the storeId each serves) */
    public final Map<String, List<JsonObject>> waybillPrinters = new HashMap<>();
    /** the WeChat mini program where label templates are designed (an outside service: its page and original id) */
    static final String LABEL_DESIGNER = "pages/label/design", LABEL_DESIGNER_ID = "gh_label_designer";

    private void registerTemplates(BackendServer server) {
        server.route("POST", "/base/v2/customPrint/templateGroup/list", call -> {
            for (JsonObject g : groups(call).values()) {
                if (g.getAsJsonArray("links").size() > 0) g.add("copies", g.getAsJsonArray("links").get(0).getAsJsonObject().get("copies"));
                if (g.get("type").getAsInt() == 34) g.add("printPicTemplateLinkVOList", BackendServer.GSON.toJsonTree(picTemplates(call)));
            }
            return new ArrayList<>(groups(call).values());
        });
        server.route("GET", "/base/v2/customPrint/templateGroup/detail/{id}", call -> {
            if (!call.path.get("id").equals("-1")) return group(call, call.path.get("id"));
            JsonObject g = new JsonObject();   // a new group: the sales and purchase templates, for all stores
            g.addProperty("type", 1);
            g.addProperty("printInterval", 0);
            g.add("stores", BackendServer.GSON.toJsonTree(List.of(Map.of("id", "0", "name", "全部门店", "isCheck", true))));
            g.add("links", BackendServer.GSON.toJsonTree(List.of(standardTemplate(1), standardTemplate(3))));
            return g;
        });
        server.route("POST", "/base/v2/customPrint/templateGroup/saveOrUpdate", call -> {
            JsonObject g = call.str("id").isEmpty() ? newGroup(call, "G" + (++next), 1, "") : group(call, call.str("id"));
            for (Map.Entry<String, JsonElement> e : call.body.entrySet())
                if (!e.getKey().equals("id") && !e.getKey().equals("links")) g.add(e.getKey(), e.getValue());
            com.google.gson.JsonArray links = new com.google.gson.JsonArray();
            for (JsonElement e : call.body.getAsJsonArray("links")) {
                JsonObject link = e.getAsJsonObject();
                JsonObject t = link.has("manageId") ? template(call, link.get("manageId").getAsString()) : add(call, new JsonObject());
                for (Map.Entry<String, JsonElement> f : link.entrySet()) if (!f.getKey().equals("manageId")) t.add(f.getKey(), f.getValue());
                t.add("printInterval", g.get("printInterval"));
                links.add(t);
            }
            g.add("links", links);
            return g.get("id").getAsString();
        });
        server.route("GET", "/base/v2/customPrint/templateGroup/delete/{id}", call -> {
            for (JsonElement l : group(call, call.path.get("id")).getAsJsonArray("links"))
                templates(call).remove(l.getAsJsonObject().get("manageId").getAsString());
            groups(call).remove(call.path.get("id"));
            return null;
        });
        server.route("POST", "/base/v2/customPrint/templateGroup/stopOrStart", call -> {
            group(call, call.str("id")).add("used", call.body.get("used"));
            return true;
        });
        // the H5 designer's unsaved contents: none are kept here
        server.route("DELETE", "/base/v2/customPrint/content/removeContentCache", call -> null);
        server.route("GET", "/base/v2/blueToothTemplates/manage/getEReceiptPrintTypeForSimple", call -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (JsonObject t : templates(call).values())
                if (t.get("billType").getAsInt() == 33 || t.get("billType").getAsInt() == 36)
                    list.add(Map.of("billType", t.get("billType").getAsString(), "id", t.get("manageId").getAsString()));
            return list;
        });

        // label templates: those in use (type 0) and the others (type 1); the label print takes one in use
        server.route("GET", "/base/bluetoothCustomPrintTemplate/list", call -> {
            List<Map<String, Object>> using = new ArrayList<>(), others = new ArrayList<>();
            for (JsonObject t : templates(call).values())
                if (t.get("billType").getAsString().equals(call.str("billType")) && t.has("pageWidth"))
                    (on(t, "used") ? using : others).add(Map.of("id", t.get("manageId").getAsString(), "templateName", t.get("templateName").getAsString(),
                            "pageWidth", t.get("pageWidth").getAsInt(), "pageHeight", t.get("pageHeight").getAsInt()));
            Map<String, Object> page = new LinkedHashMap<>(designer(""));
            page.put("addWechatUrl", page.remove("wechatQrcode"));
            page.put("templateList", List.of(Map.of("type", 0, "list", using), Map.of("type", 1, "list", others)));
            return page;
        });
        server.route("POST", "/base/bluetoothCustomPrintTemplate/copyTemplate", call -> {
            JsonObject t = add(call, template(call, call.str("id")).deepCopy());
            t.addProperty("templateName", call.str("templateName"));
            t.addProperty("used", false);
            return t.get("manageId").getAsString();
        });
        server.route("DELETE", "/base/bluetoothCustomPrintTemplate/deleteTemplateByApp/{id}",
                call -> templates(call).remove(template(call, call.path.get("id")).get("manageId").getAsString()) != null);
        server.route("GET", "/base/bluetoothCustomPrintTemplate/use/{id}", call -> {
            template(call, call.path.get("id")).addProperty("used", true);
            return null;
        });
        server.route("GET", "/base/bluetoothCustomPrintTemplate/disable/{id}", call -> {
            template(call, call.path.get("id")).addProperty("used", false);
            return null;
        });
        server.route("GET", "/base/bluetoothCustomPrintTemplate/qrCode/{id}", call -> designer("?id=" + template(call, call.path.get("id")).get("manageId").getAsString()));

        // auto print: per bill type, on the template it prints by
        server.route("GET", "/base/v1/autoPrintConfig/list", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int billType : new int[]{1, 3}) {
                JsonObject t = receipt(call, billType);
                if (t != null) list.add(Map.of("id", t.get("manageId").getAsString(), "billTypeStr", name(billType), "autoPrint", on(t, "autoPrint")));
            }
            return list;
        });
        server.route("PUT", "/base/v1/templates/setAutoPrint", call -> {
            template(call, call.str("id")).add("autoPrint", call.body.get("autoPrint"));
            return null;
        });

        server.route("GET", "/base/v1/wayBillPrinters", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : waybillPrinters.computeIfAbsent(tenantId(call), t -> new ArrayList<>()))
                if (call.str("storeId").isEmpty() || p.has("storeId") && call.str("storeId").equals(p.get("storeId").getAsString())) list.add(p);
            return list;
        });
        server.route("DELETE", "/base/v1/wayBillPrinters/{id}", call -> {
            if (!waybillPrinters.computeIfAbsent(tenantId(call), t -> new ArrayList<>()).removeIf(p -> p.get("id").getAsString().equals(call.path.get("id"))))
                throw new BackendServer.Fail("200", "A0400", "打印机不存在");
            return null;
        });
        server.route("GET", "/base/v1/wayBillPrinters/shipperCompanies", call -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (String[] s : SHIPPERS) list.add(Map.of("shipperCode", s[0], "shipperCompany", s[1]));
            return list;
        });
        server.route("POST", "/base/v1/wayBillPrinters", call -> saveWaybillPrinter(call, new JsonObject()));
        server.route("PUT", "/base/v1/wayBillPrinters", call -> saveWaybillPrinter(call, waybillPrinters.computeIfAbsent(tenantId(call), t -> new ArrayList<>())
                .stream().filter(p -> p.get("id").getAsString().equals(call.str("id"))).findFirst()
                .orElseThrow(() -> new BackendServer.Fail("200", "A0400", "打印机不存在"))));
    }

    /** the express companies a waybill printer prints for: their code and name */
    static final String[][] SHIPPERS = {{"SF", "顺丰速运"}, {"ZTO", "中通快递"}, {"YTO", "圆通速递"}, {"STO", "申通快递"}, {"YD", "韵达速递"}, {"JD", "京东快递"}, {"EMS", "EMS"}};

    /**
     * a waybill printer added (a new object) or changed: the device code, the express company (by its code) and the
     * store it serves (by id; a new one without, the shop's first store), each as sent when sent; returns its id
     */
    private Object saveWaybillPrinter(BackendServer.Call call, JsonObject p) {
        if (!call.str("deviceCode").isEmpty()) p.addProperty("deviceCode", call.str("deviceCode"));
        if (!call.str("shipperCode").isEmpty()) {
            String[] shipper = java.util.Arrays.stream(SHIPPERS).filter(s -> s[0].equals(call.str("shipperCode"))).findFirst()
                    .orElseThrow(() -> new BackendServer.Fail("200", "A0400", "快递公司不存在"));
            p.addProperty("shipperCode", shipper[0]);
            p.addProperty("shipperCompany", shipper[1]);
        }
        if (!call.str("storeId").isEmpty() || !p.has("storeId")) {
            List<JsonObject> stores = server.profile.storesOf(server.store.tenants.get(tenantId(call)));
            JsonObject store = stores.stream().filter(s -> call.str("storeId").isEmpty() || s.get("id").getAsString().equals(call.str("storeId")))
                    .findFirst().orElseThrow(() -> new BackendServer.Fail("200", "A0400", "店铺不存在"));
            p.add("storeId", store.get("id"));
            p.add("storageName", store.get("storeName"));
        }
        if (!p.has("id")) {
            p.addProperty("id", "W" + (++next));
            waybillPrinters.computeIfAbsent(tenantId(call), t -> new ArrayList<>()).add(p);
        }
        return p.get("id").getAsString();
    }

    /**
     * a new shop's templates and their groups: the default receipt group (the sales and the purchase template, in use),
     * the labels (40 x 30 mm in use, 50 x 30 mm), the e-receipts (sales 33, purchase 36) and the long-image styles (34)
     */
    private void standardTemplates(BackendServer.Call call) {
        templates.put(tenantId(call), new LinkedHashMap<>());
        groups.put(tenantId(call), new LinkedHashMap<>());
        JsonObject receipt = newGroup(call, "G" + (++next), 1, "默认小票", add(call, standardTemplate(1)), add(call, standardTemplate(3)));
        receipt.addProperty("used", true);
        for (int[] size : new int[][]{{40, 30}, {50, 30}}) {
            JsonObject label = add(call, standardTemplate(2));
            label.addProperty("templateName", "标签 " + size[0] + "x" + size[1]);
            label.addProperty("size", size[0] + "*" + size[1]);
            label.addProperty("pageWidth", size[0]);
            label.addProperty("pageHeight", size[1]);
            label.addProperty("used", size[0] == 40);
        }
        newGroup(call, "G" + (++next), 2, "商品标签");
        JsonObject[] receipts = {add(call, standardTemplate(33)), add(call, standardTemplate(36))};
        receipts[0].addProperty("billTypeStr", "电子小票(销售单)");
        receipts[1].addProperty("billTypeStr", "电子小票(采购单)");
        newGroup(call, "G" + (++next), 33, "电子小票", receipts);
        newGroup(call, "G" + (++next), 34, "长图预览样式");
        for (JsonObject g : groups(call).values()) g.addProperty("isDefault", true);
    }

    /** a template of the shop, stored under a new manageId */
    private JsonObject add(BackendServer.Call call, JsonObject t) {
        t.addProperty("manageId", "T" + (++next));
        templates(call).put(t.get("manageId").getAsString(), t);
        return t;
    }

    private JsonObject newGroup(BackendServer.Call call, String id, int type, String name, JsonObject... links) {
        JsonObject g = new JsonObject();
        g.addProperty("id", id);
        g.addProperty("type", type);
        g.addProperty("templateName", name);
        g.addProperty("tenantId", tenantId(call));
        g.addProperty("isDefault", false);
        g.addProperty("used", false);
        g.addProperty("printInterval", 0);
        g.add("links", new com.google.gson.JsonArray());
        for (JsonObject l : links) g.getAsJsonArray("links").add(l);   // the templates themselves, not copies
        groups(call).put(id, g);
        return g;
    }

    private Map<String, JsonObject> groups(BackendServer.Call call) {
        templates(call);
        return groups.get(tenantId(call));
    }

    private JsonObject group(BackendServer.Call call, String id) {
        JsonObject g = groups(call).get(id);
        if (g == null) throw new BackendServer.Fail("200", "A0400", "模板不存在");
        return g;
    }

    /** the template a bill type prints by: its link in the newest template group switched on (a shop's default one is) */
    private JsonObject receipt(BackendServer.Call call, int billType) {
        JsonObject found = null;
        for (JsonObject g : groups(call).values())
            if (on(g, "used"))
                for (JsonElement l : g.getAsJsonArray("links"))
                    if (l.getAsJsonObject().get("billType").getAsInt() == billType) found = l.getAsJsonObject();
        return found;
    }

    /** the long-image style of each bill type (Orders keeps them), as the template list names them */
    private List<Map<String, Object>> picTemplates(BackendServer.Call call) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> l : server.orders.picLinks(tenantId(call))) {
            int billType = (int) l.get("billType");
            list.add(Map.of("billType", billType, "id", l.get("id"), "type", String.valueOf(l.get("type")),
                    "picTemplateName", (billType == 37 ? "配货单" : name(billType)) + "：" + ((int) l.get("type") == 2 ? l.get("linkTemplateName") : "热敏小票样式")));
        }
        return list;
    }

    /** the mini program's page for a label template (or, with no query, for a new one): its path, id and QR code */
    private static Map<String, Object> designer(String query) {
        return Map.of("path", LABEL_DESIGNER + query, "userName", LABEL_DESIGNER_ID, "wechatQrcode", "weixin://dl/business/?appid=" + LABEL_DESIGNER_ID + "&path=" + LABEL_DESIGNER + query);
    }

    private static boolean on(JsonObject o, String field) {
        return o.has(field) && o.get(field).isJsonPrimitive() && o.get(field).getAsBoolean();
    }
}
