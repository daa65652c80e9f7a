package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the H5 pages the app's own URLs name (agreements,
 * privacy, account cancelling, help, feedback, field notes), served as plain HTML that the app's web view loads from
 * this machine, and the app's release history (the version update log).
 */
final class Pages {

    /** page path, title, text */
    static final String[][] PAGES = {
            {"/agreement/license-simple.html", "用户协议", "使用本应用即表示您同意本协议的各项条款。"},
            {"/agreement/privacy-simple.html", "隐私政策", "我们仅为提供服务收集必要的信息，并妥善保护。"},
            {"/agreement/set.html", "账号注销须知", "注销后，账号及其数据将被删除且无法恢复。"},
            {"/agreement/set-auto.html", "注销申请", "申请注销前，请确认账号下的店铺数据已处理完毕。"},
            {"/app/article-list.html", "帮助中心", "开单、商品、客户与统计的使用说明。"},
            {"/app/feedback.html", "产品反馈", "请描述您遇到的问题或建议。"},
            {"/app/statistics-field-introduce.html", "统计字段说明", "销售额、毛利与毛利率等字段的计算口径。"},
            {"/data.html", "经营数据", "销售、客户欠款、经营收支与进货的统计报表。"},
            {"/data-receipt.html", "单据统计", "按单据查看的统计图表。"},
    };

    /** the releases, newest first: version, date, notes (the newest is the one the update check offers) */
    static final List<String[]> RELEASES = new ArrayList<>();

    static {
        RELEASES.add(new String[]{Accounts.latestVersion, "2026-01-01", "首个版本"});
    }

    private Pages() {
    }

    static void register(BackendServer server) {
        for (String prefix : new String[]{"/agreement/", "/app/", "/data"}) server.raw(prefix, Pages::page);
        server.route("GET", "/base/v1/appVersions", call -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (String[] r : RELEASES) {
                Map<String, String> bean = new LinkedHashMap<>();
                bean.put("appVersion", r[0]);
                bean.put("releaseDate", r[1]);
                bean.put("releaseNotes", r[2]);
                list.add(bean);
            }
            return list;
        });
    }

    private static void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] page = null;
        for (String[] p : PAGES) if (p[0].equals(path)) page = p;
        byte[] bytes = (page == null ? "<html><body><h1>404</h1></body></html>"
                : "<html><head><meta charset=\"utf-8\"><title>" + page[1] + "</title></head><body><h1>" + page[1]
                + "</h1><p>" + page[2] + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
