package server;

import com.igexin.sdk.GetuiCloud;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the news centre. Messages to a member of staff with
 * their kind (newsType) and read state; the Me tab's newest unread one; reading all; a message's detail for the
 * renew button. {@link #send} stores a message and pushes it through Getui (the stand-in's {@link GetuiCloud}) to
 * the client ids the staff member's sessions bound. The lists the messages lead to (sale categories, goods
 * update errors, orders read from a QR code) answer from what this class holds, empty until an area adds to it.
 */
public final class News {

    /** one message to one member of staff */
    public static final class Message {
        public String id;
        public String employeeId;
        public int newsType;
        public String title;
        public String content;
        public String thirdId;
        public String clickContent;
        public long time = System.currentTimeMillis();
        public boolean read;
    }

    public final List<Message> messages = new ArrayList<>();
    /** sale categories by shop id: saleCategoryId, saleCategoryName */
    public final Map<String, List<Map<String, Object>>> saleCategories = new LinkedHashMap<>();
    /** goods update errors by the batch a type 14 message names: errorMessage, goodsId, goodsName, manufacturerCode, picUrl */
    public final Map<String, List<Map<String, Object>>> goodsUpdateErrors = new LinkedHashMap<>();
    /** purchase orders read from a QR code (WarehouseOrderData's fields), by the configId a type 1 message names */
    public final Map<String, Map<String, Object>> scanOrders = new LinkedHashMap<>();

    private final Store store;

    News(BackendServer server) {
        store = server.store;
        server.route("GET", "/user/v1/news/center/getSimpleHomePageNews", call -> {
            Message newest = null;
            for (Message m : mine(call)) if (!m.read && (newest == null || m.time >= newest.time)) newest = m;
            return newest == null ? new LinkedHashMap<>() : bean(newest);
        });
        server.route("POST", "/user/v1/simpleNews/center/list", call -> {
            List<Message> list = mine(call);
            list.sort((a, b) -> Long.compare(b.time, a.time));
            List<Object> beans = new ArrayList<>();
            for (Message m : list) beans.add(bean(m));
            return page(beans, call);
        });
        server.route("POST", "/user/v1/news/center/readAllNews", call -> {
            for (Message m : mine(call)) m.read = true;
            return true;
        });
        server.route("POST", "/user/v1/news/center/showMsg", call -> {
            Message message = null;
            for (Message m : mine(call)) {
                if (String.valueOf(m.newsType).equals(call.str("newsType")) && m.thirdId.equals(call.str("thirdId"))) message = m;
            }
            if (message == null) throw new BackendServer.Fail("400", "A0400", "消息不存在");
            // a renewal reminder of a shop already paid for says until when; otherwise the app goes on to renew
            Store.Tenant tenant = store.tenants.get(call.session().employee.tenantId);
            boolean paid = message.newsType == 6 && tenant.paid;
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("isShow", paid ? 1 : 0);
            bean.put("content", paid ? "已续费，服务有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(tenant.serviceEnd))
                    : message.content);
            return bean;
        });
        server.route("POST", "/goods/v1/barCodeConfig/pageErrorSkuCode", call ->
                page(new ArrayList<>(goodsUpdateErrors.getOrDefault(call.str("thirdId"), List.of())), call));
        server.route("GET", "/goods/v1/saleCategory/list", call ->
                saleCategories.getOrDefault(call.session().employee.tenantId, List.of()));
        server.route("GET", "/goods/v1/order/getScanGoodsInfo", call -> {
            Map<String, Object> order = scanOrders.get(call.str("configId"));
            if (order == null) throw new BackendServer.Fail("400", "A0400", "未找到扫码单据");
            return order;
        });
    }

    /** Stores a message to the staff member and pushes it to the devices their sessions bound. */
    public Message send(Store.Employee to, int newsType, String title, String content, String thirdId) {
        Message m = new Message();
        m.id = store.newId();
        m.employeeId = to.id;
        m.newsType = newsType;
        m.title = title;
        m.content = content;
        m.thirdId = thirdId == null ? "" : thirdId;
        int unread = 1;
        synchronized (store) {
            for (Message other : messages) if (other.employeeId.equals(to.id) && !other.read) unread++;
            messages.add(m);
        }
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("newsType", newsType);
        push.put("title", title);
        push.put("content", content);
        push.put("thirdId", m.thirdId);
        push.put("clickContent", m.clickContent);
        push.put("unreadNum", unread);
        byte[] payload = BackendServer.GSON.toJson(push).getBytes(StandardCharsets.UTF_8);
        for (String clientId : store.clientIds(to)) GetuiCloud.push(clientId, payload);
        return m;
    }

    private List<Message> mine(BackendServer.Call call) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.employeeId.equals(call.session().employee.id)) list.add(m);
        return list;
    }

    private static Map<String, Object> bean(Message m) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(m.time));
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", m.id);
        bean.put("newsType", m.newsType);
        bean.put("title", m.title);
        bean.put("content", m.content);
        bean.put("thirdId", m.thirdId);
        bean.put("clickContent", m.clickContent);
        bean.put("newsTime", time);
        bean.put("newsTimeStr", time.substring(0, 16));
        bean.put("readStatus", m.read ? 1 : 0);
        return bean;
    }

    /** the page pageNo (from 1) of pageSize rows: list, total, pages */
    static Map<String, Object> page(List<?> rows, BackendServer.Call call) {
        int size = Math.max(1, Integer.parseInt(call.str("pageSize").isEmpty() ? "20" : call.str("pageSize")));
        int no = Math.max(1, Integer.parseInt(call.str("pageNo").isEmpty() ? "1" : call.str("pageNo")));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", rows.subList(Math.min(rows.size(), (no - 1) * size), Math.min(rows.size(), no * size)));
        result.put("total", rows.size());
        result.put("pages", (rows.size() + size - 1) / size);
        return result;
    }
}
