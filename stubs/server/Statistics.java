/*
 * Computes shop statistics over a requested period and answers four POST routes, which the
 * constructor registers on the server. Each handler reads startTime and endTime from the call,
 * takes the tenant from the session's employee, and returns a LinkedHashMap of figures as strings.
 * The shared orders filter keeps the tenant's orders of one kind, skips held or voided ones, and
 * includes both ends of the period. Sales and purchase totals leave out orders that have no lines.
 * Purchase figures are also compared, in percent, with the preceding period of equal length and
 * with the same period a year earlier. The overview adds up nonzero order payments and expense
 * entries with status 4, and the unsettled total sums customer balances at the period's end plus
 * one second.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the statistics tab's figures, computed for the asked
 * period (startTime, endTime) from the shop's stored orders ({@link Orders}), goods costs ({@link Goods}), customers'
 * balances ({@link Partners}) and income and expense entries ({@link Expenses}).
 */
final class Statistics {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final BackendServer server;

    Statistics(BackendServer server) {
        this.server = server;
        server.route("POST", "/simple/data/salesStatSummary", this::sales);
        server.route("POST", "/simple/data/purchase/summary", this::purchases);
        server.route("POST", "/simple/data/businessOverview", this::overview);
        server.route("POST", "/simple/simpleCustomer/queryUnSettleCustomerStaticSum", this::unsettled);
    }

    /** the shop's saved orders of the kind (1 sales, 2 purchase) made in [from, to] */
    private List<Orders.Order> orders(String tenantId, int kind, LocalDateTime from, LocalDateTime to) {
        List<Orders.Order> list = new ArrayList<>();
        for (Orders.Order o : server.orders.orders.values()) {
            if (o.held || o.voided || o.kind != kind || !o.tenantId.equals(tenantId)) continue;
            LocalDateTime made = LocalDateTime.parse(o.gmtCreate, TIME);
            if (!made.isBefore(from) && !made.isAfter(to)) list.add(o);
        }
        return list;
    }

    private static LocalDateTime[] range(BackendServer.Call call) {
        return new LocalDateTime[]{LocalDateTime.parse(call.str("startTime"), TIME), LocalDateTime.parse(call.str("endTime"), TIME)};
    }

    private static String tenant(BackendServer.Call call) {
        return call.session().employee.tenantId;
    }

    private Object sales(BackendServer.Call call) {
        LocalDateTime[] r = range(call);
        String tenantId = tenant(call);
        BigDecimal amount = BigDecimal.ZERO, goodsAmount = BigDecimal.ZERO, num = BigDecimal.ZERO, cost = BigDecimal.ZERO;
        Set<String> goods = new HashSet<>(), customers = new HashSet<>(), employees = new HashSet<>();
        List<Orders.Order> list = orders(tenantId, 1, r[0], r[1]);
        list.removeIf(o -> o.lines.isEmpty()); // write-offs: they settle orders, the money they take counts in the overview
        for (Orders.Order o : list) {
            amount = amount.add(o.realAmount);
            goodsAmount = goodsAmount.add(o.goodsAmount);
            num = num.add(o.saleNum).subtract(o.refundNum);
            if (!text(o.form, "customerId").isEmpty()) customers.add(text(o.form, "customerId"));
            employees.add(o.employeeId);
            for (JsonObject line : o.lines) {
                goods.add(text(line, "goodsId"));
                cost = cost.add(cost(tenantId, line));
            }
        }
        BigDecimal profit = goodsAmount.subtract(cost);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("saleAmount", Goods.plain(amount));
        bean.put("orderCount", String.valueOf(list.size()));
        bean.put("saleNum", Goods.plain(num));
        bean.put("goodsNum", String.valueOf(goods.size()));
        bean.put("customerCount", String.valueOf(customers.size()));
        bean.put("employeeCount", String.valueOf(employees.size()));
        bean.put("grossProfit", Goods.plain(profit));
        bean.put("grossProfitRate", goodsAmount.signum() == 0 ? ""
                : Goods.plain(profit.multiply(BigDecimal.valueOf(100)).divide(goodsAmount, 2, RoundingMode.HALF_UP)));
        return bean;
    }

    /** what the line's goods cost: its quantity in base units at the SKU's cost per base unit */
    private BigDecimal cost(String tenantId, JsonObject line) {
        Goods.Sku sku = server.goods.sku(tenantId, text(line, "skuId"));
        if (sku == null) return BigDecimal.ZERO;
        BigDecimal ratio = BigDecimal.ONE;
        for (Goods.Unit u : sku.units) if (u.unitName.equals(text(line, "unitName"))) ratio = Goods.dec(u.ratio);
        return Goods.dec(text(line, "num")).multiply(ratio).multiply(Goods.dec(sku.costPrice));
    }

    private Object purchases(BackendServer.Call call) {
        LocalDateTime[] r = range(call);
        long days = java.time.Duration.between(r[0], r[1]).toDays() + 1;
        Map<String, BigDecimal> now = purchaseFigures(tenant(call), r[0], r[1]);
        Map<String, BigDecimal> before = purchaseFigures(tenant(call), r[0].minusDays(days), r[1].minusDays(days));
        Map<String, BigDecimal> lastYear = purchaseFigures(tenant(call), r[0].minusYears(1), r[1].minusYears(1));
        Map<String, Object> bean = new LinkedHashMap<>();
        for (String key : now.keySet()) {
            bean.put(key, Goods.plain(now.get(key)));
            bean.put(key + "Mom", change(now.get(key), before.get(key)));
            bean.put(key + "Yoy", change(now.get(key), lastYear.get(key)));
        }
        return bean;
    }

    private Map<String, BigDecimal> purchaseFigures(String tenantId, LocalDateTime from, LocalDateTime to) {
        BigDecimal cost = BigDecimal.ZERO, quantity = BigDecimal.ZERO;
        Set<String> goods = new HashSet<>();
        List<Orders.Order> list = orders(tenantId, 2, from, to);
        list.removeIf(o -> o.lines.isEmpty()); // write-offs
        for (Orders.Order o : list) {
            cost = cost.add(o.realAmount);
            quantity = quantity.add(o.saleNum).subtract(o.refundNum);
            for (JsonObject line : o.lines) goods.add(text(line, "goodsId"));
        }
        Map<String, BigDecimal> figures = new LinkedHashMap<>();
        figures.put("purchaseCost", cost);
        figures.put("orderCount", BigDecimal.valueOf(list.size()));
        figures.put("purchaseQuantity", quantity);
        figures.put("goodsKinds", BigDecimal.valueOf(goods.size()));
        return figures;
    }

    /** the change against the earlier figure, in percent ("" when there is nothing to compare with) */
    private static String change(BigDecimal now, BigDecimal before) {
        return before.signum() == 0 ? ""
                : Goods.plain(now.subtract(before).multiply(BigDecimal.valueOf(100)).divide(before, 2, RoundingMode.HALF_UP));
    }

    /** money received (sales orders' payments, income entries) and paid out (purchase orders' payments, expenses) */
    private Object overview(BackendServer.Call call) {
        LocalDateTime[] r = range(call);
        String tenantId = tenant(call);
        BigDecimal in = BigDecimal.ZERO, out = BigDecimal.ZERO;
        int ins = 0, outs = 0;
        for (int kind = 1; kind <= 2; kind++) {
            for (Orders.Order o : orders(tenantId, kind, r[0], r[1])) {
                if (o.paidAmount.signum() == 0) continue;
                if (kind == 1) { in = in.add(o.paidAmount); ins++; } else { out = out.add(o.paidAmount); outs++; }
            }
        }
        for (Expenses.Entry e : server.expenses.entries) {
            if (!e.tenantId.equals(tenantId) || e.orderStatus != 4) continue;
            LocalDateTime made = LocalDateTime.parse(e.gmtCreate, TIME);
            if (made.isBefore(r[0]) || made.isAfter(r[1])) continue;
            if (e.type == 1) { in = in.add(e.amount()); ins++; } else { out = out.add(e.amount()); outs++; }
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("totalInAmount", Goods.plain(in));
        bean.put("totalInOrderCount", String.valueOf(ins));
        bean.put("totalOutAmount", Goods.plain(out));
        bean.put("totalOutOrderCount", String.valueOf(outs));
        return bean;
    }

    /** customers who owe the shop at the period's end: how many and how much; and what customers have paid ahead */
    private Object unsettled(BackendServer.Call call) {
        String tenantId = tenant(call);
        long end = java.sql.Timestamp.valueOf(range(call)[1]).getTime() + 1000;
        BigDecimal debt = BigDecimal.ZERO, ahead = BigDecimal.ZERO;
        int owing = 0;
        for (Partners.Partner p : server.partners.partners.values()) {
            if (!p.tenantId.equals(tenantId) || p.type != Partners.CUSTOMER) continue;
            BigDecimal balance = server.partners.balance(p, end);
            if (balance.signum() < 0) { debt = debt.subtract(balance); owing++; } else ahead = ahead.add(balance);
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("unSettleCustomerNum", String.valueOf(owing));
        bean.put("totalDebt", Goods.plain(debt));
        bean.put("totalAmount", Goods.plain(debt));
        bean.put("totalBalance", Goods.plain(ahead));
        return bean;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
