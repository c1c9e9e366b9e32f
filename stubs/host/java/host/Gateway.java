/*
 * A small stand-in for the app's gateway server (the server behind HttpUtils.BASE_URL), which cannot
 * be had here. It was written from the app's callers: every answer has the shape the calling code
 * reads, and each service does its work on real data. The seed data (reference lists, customers and
 * their accounts, users, contracts, bid sessions, listings, news, price series, banners) is read from
 * one plain data file, gateway-data.json, on the class path; what users create lives in memory while
 * it runs, and every start builds fresh state from that file.
 *
 * Served, all on 127.0.0.1, every handed-out URL built from baseUrl():
 *   /gateway/nonbatch?service=NAME&...           the services (params in the query string; only
 *                                                uploadGoodsVoucher has a multipart body)
 *   /ceg_pic/file/image/information/down/PIC     banner images (solid colour PNGs made here)
 *   /ceg_pic/file/contract/prospectus/ID.pdf     a one-page PDF made from that contract's data
 *   /ceg_pic/file/image/bid/SESSION.png          bid session pictures
 *   /ceg_pic/file/upload/NAME                    uploaded files
 *   /news/ID.html                                news pages
 * Text messages cannot be sent here: phone_check_code prints each issued code on System.out.
 *
 * Run: java -cp <classes>:<resources>:<android-all jar for org.json> host.Gateway [port]
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Gateway {

    private static final String GATEWAY = "/gateway/nonbatch";
    private static final String BANNER = "/ceg_pic/file/image/information/down/";
    private static final String CONTRACT = "/ceg_pic/file/contract/prospectus/";
    private static final String SESSION_PIC = "/ceg_pic/file/image/bid/";
    private static final String UPLOAD = "/ceg_pic/file/upload/";
    private static final String NEWS = "/news/";
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /** A refused call: answered as {"result":"error","message":...}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final long started = System.currentTimeMillis();
    private final Random random = new Random();
    private int seq = 1000;

    private final JSONObject data;
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, JSONObject> customers = new LinkedHashMap<>();
    private final List<JSONObject> listings = new ArrayList<>();
    private final List<JSONObject> bargains = new ArrayList<>();
    private final List<JSONObject> sessions = new ArrayList<>();
    private final List<JSONObject> targets = new ArrayList<>();
    private final Map<String, Set<String>> follows = new HashMap<>();
    /** phone -> {code, expiry millis} of the code last issued to it. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** stored name -> {custNo, content type, bytes}. */
    private final Map<String, Object[]> uploads = new LinkedHashMap<>();

    private Gateway(int port) throws Exception {
        data = new JSONObject(new String(readAll(Gateway.class.getResourceAsStream("/gateway-data.json")), StandardCharsets.UTF_8));
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "gateway");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port) with fresh state from the data file. */
    public static Gateway start(int port) {
        try {
            return new Gateway(port);
        } catch (Exception e) {
            throw new IllegalStateException("gateway stand-in failed to start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        Gateway g = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Gateway stand-in running at " + g.baseUrl() + " (run the app with -Dldw.server=" + g.baseUrl() + ")");
        System.out.println("Seeded login: demo / demo123 (customer C0001)");
    }

    // ------------------------------------------------------------------ seed data

    private void load() throws JSONException {
        long today = dayStart(started);
        for (JSONObject u : objects(data.getJSONArray("users"))) users.add(u);
        for (JSONObject c : objects(data.getJSONArray("customers"))) customers.put(c.getString("custNo"), c);
        for (JSONObject l : objects(data.getJSONArray("listings"))) {
            l.put("listTime", started - l.getLong("listHoursAgo") * HOUR);
            l.put("deliverStartDate", ymd(today + l.getLong("deliverStartDays") * DAY));
            l.put("deliverEndDate", ymd(today + l.getLong("deliverEndDays") * DAY));
            l.put("validate", ymd(today + l.getLong("validDays") * DAY));
            if (!l.has("attrParam")) {
                // the GB default values of the listing's grade
                JSONObject v = variety(l.getString("varietyId"));
                JSONObject grade = grade(v, l.getString("levelId"));
                JSONArray a = new JSONArray();
                JSONArray attrs = v.getJSONArray("attrs");
                for (int i = 0; i < attrs.length(); i++)
                    a.put(obj("name", attrs.getJSONObject(i).getString("codeId"), "value", grade.getJSONArray("values").getString(i)));
                l.put("attrParam", a);
            }
            listings.add(l);
        }
        for (JSONObject b : objects(data.getJSONArray("bargains"))) {
            b.put("day", ymd(today - b.getLong("daysAgo") * DAY));
            bargains.add(b);
        }
        for (JSONObject s : objects(data.getJSONArray("sessions"))) {
            s.put("start", started + s.getLong("startSeconds") * 1000L);
            s.put("end", s.getLong("start") + s.getLong("durationSeconds") * 1000L);
            sessions.add(s);
        }
        for (JSONObject t : objects(data.getJSONArray("bidTargets"))) targets.add(t);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        if (GATEWAY.equals(path)) {
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String service = opt(p, "service");
            String out;
            try {
                synchronized (this) {
                    out = call(service, p, ex.getRequestHeaders().getFirst("Content-Type"), body);
                }
            } catch (Fail f) {
                System.out.println("[gateway] " + service + " refused: " + f.getMessage());
                out = obj("result", "error", "message", f.getMessage()).toString();
            }
            send(ex, 200, "application/json; charset=UTF-8", out.getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            if (path.startsWith(BANNER)) {
                for (JSONObject b : objects(data.getJSONArray("banners")))
                    if (path.equals(BANNER + b.getString("picAddr"))) {
                        send(ex, 200, "image/png", png(750, 300, b.getString("color")));
                        return;
                    }
            } else if (path.startsWith(SESSION_PIC)) {
                for (JSONObject s : sessions)
                    if (path.equals(SESSION_PIC + s.getString("sessionId") + ".png")) {
                        send(ex, 200, "image/png", png(240, 160, s.getString("color")));
                        return;
                    }
            } else if (path.startsWith(CONTRACT) && path.endsWith(".pdf")) {
                JSONObject c = contract(dec(path.substring(CONTRACT.length(), path.length() - 4)));
                if (c != null) {
                    ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + c.getString("contractId") + ".pdf\"");
                    send(ex, 200, "application/pdf", contractPdf(c));
                    return;
                }
            } else if (path.startsWith(UPLOAD)) {
                Object[] u = uploads.get(path.substring(UPLOAD.length()));
                if (u != null) {
                    send(ex, 200, (String) u[1], (byte[]) u[2]);
                    return;
                }
            } else if (path.startsWith(NEWS) && path.endsWith(".html")) {
                for (JSONObject n : objects(data.getJSONArray("news")))
                    if (path.equals(NEWS + n.getString("id") + ".html")) {
                        send(ex, 200, "text/html; charset=UTF-8", newsPage(n).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
            }
        }
        send(ex, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private String call(String service, Map<String, String> p, String contentType, byte[] body) throws Exception {
        switch (service) {
            case "phone_check_code": return phoneCheckCode(p);
            case "portal_newStaffCommit": return register(p);
            case "exg_login": return login(p);
            case "ebp_selectMyMerchantAccountInfo": return account(p);
            case "portal_getHomeUpOrdownImg": return banners();
            case "portal_getSignNum": return signNum();
            case "portal_getHomeIndustryData": return news();
            case "portal_getHomeData": return homeData();
            case "portal_getKpicData": return priceIndex();
            case "ebp_getSpotList": return spotList(p);
            case "ebp_getSpotListDetail": return spotDetail(p);
            case "ebp_attendList": return follow(p, true);
            case "ebp_unAttendList": return follow(p, false);
            case "ebp_getListBargainingInfo": return bargainingInfo(p);
            case "ebp_addBargaining": return addBargaining(p);
            case "ebp_getAllVarietysAndLbs": return varieties(false);
            case "ebp_getBidVarietysAndLbs": return varieties(true);
            case "ebp_getGbInterNosByVarietyId": return grades(p);
            case "ebp_getGbValuesByLdAndInterNo": return gradeValues(p);
            case "ebp_getAttrIdByVarietyId": return standard(p);
            case "ebp_getListYears": return infos(codeList("years"));
            case "ebp_getListPackingTypes": return infos(codeList("packingTypes"));
            case "ebp_getListProvinceInfos": return infos(codeList("provinces"));
            case "ebp_getListPriceTypes": return infos(codeList("priceTypes"));
            case "ebp_getListQualityChecks": return infos(codeList("qualityChecks"));
            case "ebp_getListNumChecks": return infos(codeList("numChecks"));
            case "ebp_getListVatInvoice": return infos(codeList("vatInvoices"));
            case "ebp_getBidReceiptType": return infos(data.getJSONObject("lists").getJSONArray("bidReceiptTypes"));
            case "ebp_getAllSuppliers": return suppliers();
            case "ebp_getAllInventory": return inventory();
            case "ebp_getAllWares": return wares(p);
            case "ebp_getListContracts": return contracts(p);
            case "ebp_getBidTradeSession": return openSessions(p);
            case "portal_getBidTradeSessionList": return sessionList(p);
            case "ebp_getBidBond": return bidBond(p);
            case "ebp_spotListCreate": return createListing(p);
            case "ebp_bidTargetCreate": return createTarget(p);
            case "uploadGoodsVoucher": return upload(p, contentType, body);
            default: throw new Fail(service.isEmpty() ? "缺少参数: service" : "未知服务: " + service);
        }
    }

    // ------------------------------------------------------------------ accounts

    private String phoneCheckCode(Map<String, String> p) throws JSONException {
        String phone = req(p, "phoneNumber");
        if (!phone.matches("1[3-9]\\d{9}")) throw new Fail("不是合法的手机号码");
        int timeout = data.optInt("smsCodeTimeoutSeconds", 120);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + timeout * 1000L)});
        System.out.println("SMS to " + phone + ": code " + code);
        return info(obj("phoneCheckCodeTimeOut", timeout));
    }

    private String register(Map<String, String> p) throws JSONException {
        String userId = req(p, "userId");
        String password = req(p, "password");
        String tel = req(p, "telNo");
        String code = req(p, "phoneCheckCode");
        if (user(userId) != null) throw new Fail("用户名已被注册");
        String[] issued = codes.get(tel);
        if (issued == null || !issued[0].equals(code)) throw new Fail("验证码不正确");
        if (System.currentTimeMillis() > Long.parseLong(issued[1])) throw new Fail("验证码已过期，请重新获取");
        codes.remove(tel);
        JSONObject u = obj("userId", userId, "password", password, "staffNo", "S" + (++seq), "userName", userId,
                "telNo", tel, "custNo", "", "roleName", "注册用户");
        users.add(u);
        return info(obj("userId", userId, "staffNo", u.getString("staffNo")));
    }

    private String login(Map<String, String> p) throws JSONException {
        JSONObject u = user(req(p, "userId"));
        if (u == null || !u.getString("password").equals(req(p, "password"))) throw new Fail("用户名或密码错误");
        JSONObject bo = obj("loginId", u.getString("userId"),
                "staff", obj("staffNo", u.getString("staffNo"), "userName", u.getString("userName"), "telNo", u.getString("telNo")));
        JSONObject c = customers.get(u.getString("custNo"));
        if (c != null)
            bo.put("custInfo", obj("custNo", c.getString("custNo"), "custName", c.getString("custName"), "custType", c.getString("custType")));
        return info(obj("roleName", u.getString("roleName"), "loginResultBO", bo));
    }

    private String account(Map<String, String> p) throws JSONException {
        JSONObject c = customers.get(req(p, "custNo"));
        if (c == null) throw new Fail("会员不存在");
        BigDecimal balance = new BigDecimal(c.getString("balance"));
        BigDecimal frozen = new BigDecimal(c.getString("frozenBalance"));
        return obj("result", "success", "custNo", c.getString("custNo"), "balance", money(balance),
                "frozenBalance", money(frozen), "availableBalance", money(balance.subtract(frozen))).toString();
    }

    // ------------------------------------------------------------------ home

    private String banners() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject b : objects(data.getJSONArray("banners")))
            a.put(obj("picAddr", b.getString("picAddr"), "title", b.getString("title")));
        return a.toString();
    }

    private String signNum() throws JSONException {
        String today = ymd(System.currentTimeMillis());
        String yesterday = ymd(dayStart(System.currentTimeMillis()) - DAY);
        BigDecimal t = BigDecimal.ZERO, y = BigDecimal.ZERO;
        for (JSONObject b : bargains) {
            if (today.equals(b.getString("day"))) t = t.add(new BigDecimal(b.getString("volume")));
            if (yesterday.equals(b.getString("day"))) y = y.add(new BigDecimal(b.getString("volume")));
        }
        return obj("result", "success", "yesterDaySign", y.setScale(0, RoundingMode.HALF_UP).intValue(),
                "currentSign", t.setScale(0, RoundingMode.HALF_UP).intValue(), "menbersNum", users.size()).toString();
    }

    private String news() throws JSONException {
        List<JSONObject> all = objects(data.getJSONArray("news"));
        Collections.sort(all, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.optDouble("hoursAgo"), b.optDouble("hoursAgo"));
            }
        });
        JSONArray bid = new JSONArray(), industry = new JSONArray();
        for (JSONObject n : all) {
            JSONObject item = obj("id", n.getString("id"), "title", n.getString("title"),
                    "url", baseUrl() + NEWS + n.getString("id") + ".html", "regTime", newsTime(n));
            ("bid".equals(n.getString("type")) ? bid : industry).put(item);
        }
        return obj("result", "success", "bidData", bid, "industryData", industry).toString();
    }

    private String homeData() throws JSONException {
        final long now = System.currentTimeMillis();
        List<JSONObject> s = new ArrayList<>(sessions);
        // the sessions still to come or running first (soonest start first), then the latest ended
        Collections.sort(s, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                boolean ea = a.optLong("end") <= now, eb = b.optLong("end") <= now;
                if (ea != eb) return ea ? 1 : -1;
                return ea ? Long.compare(b.optLong("start"), a.optLong("start")) : Long.compare(a.optLong("start"), b.optLong("start"));
            }
        });
        JSONArray bidList = new JSONArray();
        for (int i = 0; i < s.size() && i < 3; i++) bidList.put(sessionItem(s.get(i), now));
        JSONArray shown = new JSONArray();
        List<JSONObject> latest = published();
        for (int i = 0; i < latest.size() && i < 5; i++) {
            JSONObject l = latest.get(i);
            shown.put(obj("listNo", l.getString("listNo"), "varietyName", varietyName(l), "goodsYear", text("years", l.getString("goodsYear"), ""),
                    "listType", "1".equals(l.getString("saleStyle")) ? 0 : 1, "saleQuantity", l.getString("saleQuantity"),
                    "warehouseName", wareName(l), "priceTypeCn", priceTypeText(l), "listPrice", l.getString("price")));
        }
        return obj("result", "success", "bidList", bidList, "listShowInfo", shown).toString();
    }

    private String priceIndex() throws JSONException {
        JSONObject out = obj("result", "success");
        JSONObject index = data.getJSONObject("priceIndex");
        for (String line : new String[]{"priceLineChartBO", "logisticsLineChartBO", "inventoryLineChartBO"}) {
            JSONArray items = new JSONArray();
            for (JSONObject series : objects(index.getJSONArray(line))) {
                JSONArray prices = series.getJSONArray("prices");
                BigDecimal current = new BigDecimal(prices.getString(prices.length() - 1));
                BigDecimal previous = prices.length() > 1 ? new BigDecimal(prices.getString(prices.length() - 2)) : current;
                BigDecimal diff = current.subtract(previous);
                items.put(obj("priceCategory", series.getString("priceCategory"), "currentPrice", plain(current),
                        "previousPrice", plain(previous), "priceDiff", diff.signum() == 0 ? "持平" : plain(diff)));
            }
            out.put(line, obj("priceInfoBOs", items));
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ shop

    private String spotList(Map<String, String> p) throws JSONException {
        String listCustNo = opt(p, "listCustNo"), varietyId = opt(p, "varietyId"), lbs = opt(p, "lbs"), levelId = opt(p, "levelId");
        String originPlace = opt(p, "originPlace"), province = opt(p, "deliverWareProvince"), ware = opt(p, "deliverWare");
        int page = intParam(p, "page", 1), rows = intParam(p, "rows", 10);
        if (rows > 100) throw new Fail("rows 不能大于100");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject l : published()) {
            String lb = l.getString("varietyId");
            if (!listCustNo.isEmpty() && !listCustNo.equals(l.getString("custNo"))) continue;
            if (!varietyId.isEmpty() && !varietyId.equals(lb) && !varietyId.equals(variety(lb).getString("codeId"))) continue;
            if (!lbs.isEmpty() && !lbs.equals(lb)) continue;
            if (!levelId.isEmpty() && !levelId.equals(l.getString("levelId"))) continue;
            if (!originPlace.isEmpty() && !originPlace.equals(l.getString("originPlace"))) continue;
            if (!province.isEmpty() && !province.equals(l.getString("deliverProvince"))) continue;
            if (!ware.isEmpty() && !ware.equals(l.getString("deliverWare"))) continue;
            found.add(l);
        }
        String order = opt(p, "order"), orderType = opt(p, "orderType");
        if (!order.isEmpty()) {
            final String key;
            if ("list_price".equals(order)) key = "price";
            else if ("sale_quantity".equals(order)) key = "saleQuantity";
            else throw new Fail("不支持的排序字段: " + order);
            if (!orderType.isEmpty() && !"asc".equals(orderType) && !"desc".equals(orderType))
                throw new Fail("不支持的排序方式: " + orderType);
            final int sign = "desc".equals(orderType) ? -1 : 1;
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return sign * new BigDecimal(a.optString(key)).compareTo(new BigDecimal(b.optString(key)));
                }
            });
        }
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * rows; i < found.size() && i < page * rows; i++) {
            JSONObject l = found.get(i);
            out.put(obj("listNo", l.getString("listNo"), "varietyName", varietyName(l), "year", text("years", l.getString("goodsYear"), ""),
                    "saleStyle", saleStyleText(l), "saleQuantity", l.getString("saleQuantity"), "saledQuantity", l.getString("saledQuantity"),
                    "custName", customers.get(l.getString("custNo")).getString("custName"), "priceType", priceTypeText(l),
                    "listPrice", l.getString("price"), "price", l.getString("price"), "area", provinceName(l),
                    "deliverWare", wareName(l), "listTime", ymdhm(l.getLong("listTime")), "validDate", l.getString("validate"),
                    "transDirect", "", "picList", ""));
        }
        return info(obj("total", found.size(), "page", page, "rows", rows, "listShortInfos", out));
    }

    private String spotDetail(Map<String, String> p) throws JSONException {
        JSONObject l = listing(req(p, "listNo"));
        String staffNo = opt(p, "staffNo");
        JSONObject staff = staffNo.isEmpty() ? null : staff(staffNo);
        if (!"1".equals(l.getString("isRelease")) && (staff == null || !staff.getString("custNo").equals(l.getString("custNo"))))
            throw new Fail("挂单不存在");
        JSONObject c = customers.get(l.getString("custNo"));
        JSONArray attrs = new JSONArray();
        JSONObject v = variety(l.getString("varietyId"));
        JSONArray names = v.getJSONArray("attrs");
        JSONArray given = l.getJSONArray("attrParam");
        for (int i = 0; i < given.length(); i++) {
            JSONObject a = given.getJSONObject(i);
            String name = null;
            for (int j = 0; j < names.length(); j++)
                if (names.getJSONObject(j).getString("codeId").equals(a.optString("name"))) name = names.getJSONObject(j).getString("codeName");
            if (name == null) name = a.optString("name");
            attrs.put(obj("attrName", name, "attrValue", a.optString("value")));
        }
        BigDecimal left = left(l);
        JSONObject bo = obj("listNo", l.getString("listNo"), "varietyId", varietyName(l), "varietyCode", l.getString("varietyId"),
                "interName", grade(v, l.getString("levelId")).getString("codeValue"), "goodsYear", text("years", l.getString("goodsYear"), ""),
                "custName", c.getString("custName"), "listPrice", l.getString("price"), "priceType", priceTypeText(l),
                "saleQuantity", l.getString("saleQuantity"), "noSaleQuantity", plain(left), "minSaleQuantity", l.getString("minSaleQuantity"),
                "floatingRatio", l.getString("floatingRatio"), "packingType", text("packingTypes", l.getString("packingType"), l.optString("otherPacking")),
                "originPlace", text("provinces", l.getString("originPlace"), l.optString("otherPlace")),
                "qualityCheck", text("qualityChecks", l.getString("qualityCheck"), l.optString("otherQualityCheck")),
                "numCheck", text("numChecks", l.getString("numCheck"), l.optString("otherNumCheck")),
                "receiptTypeCn", text("vatInvoices", l.getString("receiptType"), l.optString("receiptTypeCn")),
                "deliverProvince", provinceName(l), "deliverWare", wareName(l),
                "deliverStartDate", parseDay(l.getString("deliverStartDate")), "deliverEndDate", parseDay(l.getString("deliverEndDate")),
                "innerContractNo", l.getString("innerContractNo"), "saleStyle", saleStyleText(l), "remark", l.optString("remark"),
                "validDate", l.getString("validate"), "isRelease", l.getString("isRelease"), "trade", tradable(l));
        return info(obj("listNo", l.getString("listNo"), "contractId", l.getString("contractId"),
                "attention", follows(staffNo).contains(l.getString("listNo")),
                "custInfo", obj("custNo", c.getString("custNo"), "custName", c.getString("custName")),
                "commodityInfoAttrBOs", attrs, "listDetailBO", bo));
    }

    private String follow(Map<String, String> p, boolean on) throws JSONException {
        JSONObject staff = staff(loggedIn(p));
        JSONObject l = listing(req(p, "listNo"));
        Set<String> set = follows(staff.getString("staffNo"));
        if (on) set.add(l.getString("listNo"));
        else set.remove(l.getString("listNo"));
        return obj("result", "success", "message", on ? "关注成功" : "已取消关注").toString();
    }

    private String bargainingInfo(Map<String, String> p) throws JSONException {
        JSONObject staff = staff(loggedIn(p));
        JSONObject l = listing(req(p, "listNo"));
        return info(obj("listNo", l.getString("listNo"), "listCustName", staff.getString("userName"), "contactTel", staff.getString("telNo")));
    }

    private String addBargaining(Map<String, String> p) throws JSONException {
        JSONObject staff = staff(loggedIn(p));
        JSONObject cust = customerOf(staff);
        JSONObject l = listing(req(p, "listNo"));
        if (!tradable(l)) throw new Fail("该挂单当前不可交易");
        if (cust.getString("custNo").equals(l.getString("custNo"))) throw new Fail("不能对本企业的挂单议价");
        BigDecimal volume = positive(p, "volume", "应单量");
        BigDecimal price = positive(p, "univalent", "期望价格");
        BigDecimal left = left(l), min = new BigDecimal(l.getString("minSaleQuantity"));
        if (volume.compareTo(left) > 0) throw new Fail("应单量不能超过剩余量" + plain(left) + "吨");
        if (volume.compareTo(min) < 0 && volume.compareTo(left) != 0) throw new Fail("应单量不能低于最小成交量" + plain(min) + "吨");
        String contact = opt(p, "inquiryContacts"), tel = opt(p, "inquiryTel");
        JSONObject b = obj("bargainNo", "B" + (++seq), "listNo", l.getString("listNo"), "staffNo", staff.getString("staffNo"),
                "custNo", cust.getString("custNo"), "volume", plain(volume), "univalent", plain(price), "remark", opt(p, "remark"),
                "inquiryContacts", contact.isEmpty() ? staff.getString("userName") : contact,
                "inquiryTel", tel.isEmpty() ? staff.getString("telNo") : tel, "day", ymd(System.currentTimeMillis()));
        bargains.add(b);
        return obj("result", "success", "message", "议价单已提交，请等待卖方回复", "responseInfo", obj("bargainNo", b.getString("bargainNo"))).toString();
    }

    // ------------------------------------------------------------------ select lists

    private String varieties(boolean bidOnly) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject v : objects(data.getJSONArray("varieties"))) {
            if (bidOnly && !v.optBoolean("bid")) continue;
            out.put(obj("codeId", v.getString("codeId"), "codeName", v.getString("codeName"), "codeValue", v.getJSONArray("lbs")));
        }
        return infos(out);
    }

    private String grades(Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject g : objects(knownVariety(req(p, "varietyId")).getJSONArray("grades")))
            out.put(obj("codeId", g.getString("codeId"), "codeValue", g.getString("codeValue")));
        return infos(out);
    }

    private String gradeValues(Map<String, String> p) throws JSONException {
        JSONObject v = knownVariety(req(p, "varietyId"));
        JSONObject g = grade(v, req(p, "interNo"));
        if (g == null) throw new Fail("国标等级不存在");
        JSONArray out = new JSONArray();
        JSONArray attrs = v.getJSONArray("attrs");
        for (int i = 0; i < attrs.length(); i++)
            out.put(obj("codeId", attrs.getJSONObject(i).getString("codeId"), "codeName", attrs.getJSONObject(i).getString("codeName"),
                    "codeValue", g.getJSONArray("values").getString(i)));
        return infos(out);
    }

    private String standard(Map<String, String> p) throws JSONException {
        JSONObject v = knownVariety(req(p, "varietyId"));
        return info(obj("codeId", v.getString("codeId"), "codeName", v.getString("codeName"), "codeValue", v.getString("gbName")));
    }

    private String suppliers() throws JSONException {
        Set<String> selling = new HashSet<>();
        for (JSONObject l : published()) selling.add(l.getString("custNo"));
        JSONArray out = new JSONArray();
        for (JSONObject c : customers.values())
            if (selling.contains(c.getString("custNo"))) out.put(obj("codeId", c.getString("custNo"), "codeValue", c.getString("custName")));
        return infos(out);
    }

    private String inventory() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject pr : objects(data.getJSONArray("inventory")))
            out.put(obj("codeId", pr.getString("codeId"), "codeName", pr.getString("codeName"), "codeValue", pr.getJSONArray("cities")));
        return infos(out);
    }

    private String wares(Map<String, String> p) throws JSONException {
        String varietyId = opt(p, "varietyId");
        String code = varietyId.isEmpty() ? "" : knownVariety(varietyId).getString("codeId");
        JSONArray out = new JSONArray();
        for (JSONObject pr : objects(data.getJSONArray("wares"))) {
            JSONArray cities = new JSONArray();
            for (JSONObject city : objects(pr.getJSONArray("cities"))) {
                JSONArray ws = new JSONArray(), other = new JSONArray();
                for (JSONObject w : objects(city.getJSONArray("wares"))) {
                    JSONObject item = obj("codeId", w.getString("codeId"), "codeValue", w.getString("codeValue"));
                    if ("99".equals(w.getString("codeId"))) other.put(item);
                    else if (code.isEmpty() || contains(w.optJSONArray("varietyIds"), code)) ws.put(item);
                }
                if (ws.length() == 0) continue;
                for (int i = 0; i < other.length(); i++) ws.put(other.get(i));
                cities.put(obj("codeId", city.getString("codeId"), "codeName", city.getString("codeName"), "codeValue", ws));
            }
            if (cities.length() > 0) out.put(obj("codeId", pr.getString("codeId"), "codeName", pr.getString("codeName"), "codeValue", cities));
        }
        return infos(out);
    }

    private String contracts(Map<String, String> p) throws JSONException {
        JSONObject c = customers.get(req(p, "custNo"));
        if (c == null) throw new Fail("会员不存在");
        String custType = opt(p, "custType");
        String varietyId = opt(p, "varietyId");
        JSONArray out = new JSONArray();
        for (JSONObject k : contractsFor(c, custType.isEmpty() ? c.getString("custType") : custType, varietyId.isEmpty() ? null : knownVariety(varietyId)))
            out.put(obj("codeId", k.getString("contractId"), "codeName", k.getString("name"), "codeValue", k.getString("contractId")));
        return infos(out);
    }

    private String openSessions(Map<String, String> p) throws JSONException {
        String varietyId = opt(p, "varietyId");
        String code = varietyId.isEmpty() ? "" : knownVariety(varietyId).getString("codeId");
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (JSONObject s : sessionsByStart())
            if (status(s, now) == 1 && (code.isEmpty() || contains(s.getJSONArray("varietyIds"), code)))
                out.put(obj("codeId", s.getString("sessionId"),
                        "codeValue", s.getString("sessionDesc") + " " + new SimpleDateFormat("MM-dd HH:mm").format(new Date(s.getLong("start")))));
        return infos(out);
    }

    // ------------------------------------------------------------------ bidding

    private String sessionList(Map<String, String> p) throws JSONException {
        String sts = opt(p, "sessionSts");
        if (!sts.isEmpty() && !"1".equals(sts) && !"2".equals(sts) && !"3".equals(sts)) throw new Fail("sessionSts 不正确: " + sts);
        int page = intParam(p, "page", 1), rows = intParam(p, "rows", 10);
        final long now = System.currentTimeMillis();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject s : sessionsByStart())
            if (sts.isEmpty() || sts.equals(String.valueOf(status(s, now)))) found.add(s);
        // bidding first, then not started (soonest first), then ended (latest first)
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int ra = rank(status(a, now)), rb = rank(status(b, now));
                if (ra != rb) return ra - rb;
                return ra == 2 ? Long.compare(b.optLong("start"), a.optLong("start")) : Long.compare(a.optLong("start"), b.optLong("start"));
            }

            private int rank(int status) {
                return status == 2 ? 0 : status == 1 ? 1 : 2;
            }
        });
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * rows; i < found.size() && i < page * rows; i++) out.put(sessionItem(found.get(i), now));
        return infos(out);
    }

    private JSONObject sessionItem(JSONObject s, long now) throws JSONException {
        int status = status(s, now);
        long next = status == 1 ? s.getLong("start") : s.getLong("end");
        int submitted = 0;
        for (JSONObject t : targets)
            if (s.getString("sessionId").equals(t.getString("sessionId")) && "true".equals(t.getString("isSubmit"))) submitted++;
        return obj("sessionId", s.getString("sessionId"), "sessionDesc", s.getString("sessionDesc"),
                "sessionSts", String.valueOf(status), "sessionStartDate", s.getLong("start"), "sessionEndDate", s.getLong("end"),
                "seconds", status == 3 ? "" : String.valueOf((next - now + 999) / 1000), "targetNum", submitted,
                "picUrl", baseUrl() + SESSION_PIC + s.getString("sessionId") + ".png");
    }

    private String bidBond(Map<String, String> p) throws JSONException {
        JSONObject staff = staff(loggedIn(p));
        JSONObject c = customerOf(staff);
        JSONObject v = knownVariety(req(p, "varietyId"));
        if (!v.optBoolean("bid")) throw new Fail("该品种不能竞价");
        BigDecimal available = new BigDecimal(c.getString("balance")).subtract(new BigDecimal(c.getString("frozenBalance")));
        return obj("result", "success", "responseInfo", obj("varietyId", v.getString("codeId"), "performanceBond", v.getString("performanceBond"),
                "tradeKicker", v.getString("tradeKicker"), "accountBalance", money(available))).toString();
    }

    private String createTarget(Map<String, String> p) throws JSONException {
        JSONObject staff = staff(loggedIn(p));
        JSONObject c = customerOf(staff);
        String lb = req(p, "varietyId");
        JSONObject v = lbVariety(lb);
        if (!v.optBoolean("bid")) throw new Fail("该品种不能竞价");
        if (grade(v, req(p, "levelId")) == null) throw new Fail("国标等级不正确");
        JSONArray attrs = attrParam(p);
        code(p, "originPlace", "provinces", "产地", "otherPlace");
        code(p, "goodsYear", "years", "年份", null);
        code(p, "packingType", "packingTypes", "包装类型", "otherPacking");
        JSONObject s = null;
        for (JSONObject x : sessions) if (x.getString("sessionId").equals(req(p, "sessionId"))) s = x;
        if (s == null) throw new Fail("竞价专场不存在");
        if (status(s, System.currentTimeMillis()) != 1) throw new Fail("该竞价专场已开始或已结束，不能报名");
        if (!contains(s.getJSONArray("varietyIds"), v.getString("codeId"))) throw new Fail("该竞价专场不接受此品种");
        positive(p, "reservePrice", "起拍价");
        code(p, "priceType", "priceTypes", "价格类型", "otherPricetypeDesc");
        BigDecimal num = positive(p, "targetNum", "数量");
        inventoryPlace(p);
        deliverPlace(p, v);
        positive(p, "outgoingCapacity", "日出库能力");
        if (positive(p, "minDelivery", "最小提货量").compareTo(num) > 0) throw new Fail("最小提货量不能大于数量");
        req(p, "maxOutagePeriod");
        boolean receipt = false;
        for (JSONObject r : objects(data.getJSONObject("lists").getJSONArray("bidReceiptTypes")))
            receipt |= r.getString("id").equals(req(p, "receiptType"));
        if (!receipt) throw new Fail("发票类型不正确");
        String submit = req(p, "isSubmit");
        if (!"true".equals(submit) && !"false".equals(submit)) throw new Fail("isSubmit 不正确");
        String sample = opt(p, "sampleSupport");
        if ("1".equals(sample)) {
            String from = date(p, "sampleStartTime", "样品支持开始时间"), to = date(p, "sampleEndTime", "样品支持截止时间");
            if (from.compareTo(to) > 0) throw new Fail("样品支持开始时间不能晚于截止时间");
            req(p, "samplePlace");
        } else if (!sample.isEmpty() && !"0".equals(sample)) throw new Fail("sampleSupport 不正确");
        JSONArray pics = new JSONArray();
        String attrUrl = opt(p, "attrUrl");
        if (!attrUrl.isEmpty()) {
            String joined;
            try {
                joined = new String(Base64.getDecoder().decode(attrUrl.replace(' ', '+')), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new Fail("附件地址格式不正确");
            }
            // the app joins the uploaded files' URLs with commas
            for (String url : joined.split(",")) {
                if (url.isEmpty()) continue;
                String prefix = baseUrl() + UPLOAD;
                Object[] u = url.startsWith(prefix) ? uploads.get(url.substring(prefix.length())) : null;
                if (u == null || !c.getString("custNo").equals(u[0])) throw new Fail("附件不存在: " + url);
                pics.put(url);
            }
        }
        JSONObject t = new JSONObject();
        for (Map.Entry<String, String> e : p.entrySet()) t.put(e.getKey(), e.getValue());
        t.put("targetNo", "T" + (++seq));
        t.put("custNo", c.getString("custNo"));
        t.put("attrParam", attrs);
        t.put("pictures", pics);
        t.put("created", System.currentTimeMillis());
        targets.add(t);
        return obj("result", "success", "message", "true".equals(submit) ? "报名成功" : "保存成功",
                "responseInfo", obj("targetNo", t.getString("targetNo"))).toString();
    }

    private String upload(Map<String, String> p, String contentType, byte[] body) throws JSONException {
        JSONObject c = customers.get(req(p, "custNo"));
        if (c == null) throw new Fail("会员不存在");
        String boundary = null;
        if (contentType != null)
            for (String part : contentType.split(";"))
                if (part.trim().toLowerCase().startsWith("boundary=")) boundary = part.trim().substring(9).replace("\"", "");
        if (boundary == null) throw new Fail("缺少上传文件");
        JSONArray urls = new JSONArray();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headStart = at + delimiter.length;
            if (headStart + 1 < body.length && body[headStart] == '-' && body[headStart + 1] == '-') break;
            headStart += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delimiter, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int end = next - 2; // CRLF before the next delimiter
            String name = header(head, "name"), filename = header(head, "filename");
            if ("file".equals(name) && filename != null) {
                if (end <= headEnd + 4) throw new Fail("上传文件为空: " + filename);
                byte[] content = new byte[end - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                String type = "application/octet-stream";
                for (String line : head.split("\r\n"))
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                String ext = filename.lastIndexOf('.') >= 0 ? filename.substring(filename.lastIndexOf('.') + 1).toLowerCase() : "";
                if (!ext.matches("[a-z0-9]{1,5}")) ext = type.startsWith("image/") ? type.substring(6).replaceAll("[^a-z0-9]", "") : "bin";
                String stored = "V" + (++seq) + "." + ext;
                uploads.put(stored, new Object[]{c.getString("custNo"), type, content});
                urls.put(baseUrl() + UPLOAD + stored);
            }
            at = next;
        }
        if (urls.length() == 0) throw new Fail("缺少上传文件");
        return obj("result", "success", "responseInfos", urls).toString();
    }

    // ------------------------------------------------------------------ publishing

    private String createListing(Map<String, String> p) throws JSONException {
        JSONObject staff = staff(loggedIn(p));
        JSONObject c = customerOf(staff);
        String lb = req(p, "varietyId");
        JSONObject v = lbVariety(lb);
        if (grade(v, req(p, "levelId")) == null) throw new Fail("国标等级不正确");
        JSONArray attrs = attrParam(p);
        code(p, "goodsYear", "years", "年份", null);
        code(p, "packingType", "packingTypes", "包装类型", "otherPacking");
        code(p, "originPlace", "provinces", "产地", "otherPlace");
        BigDecimal price = positive(p, "price", "单价");
        code(p, "priceType", "priceTypes", "价格类型", "otherPricetypeDesc");
        BigDecimal quantity = positive(p, "saleQuantity", "挂单总量");
        BigDecimal min = positive(p, "minSaleQuantity", "最小成交量");
        if (min.compareTo(quantity) > 0) throw new Fail("最小成交量不能大于挂单总量");
        req(p, "floatingRatio");
        JSONObject contract = null;
        String given = req(p, "contractId");
        for (JSONObject k : contractsFor(c, c.getString("custType"), v))
            if (k.getString("contractId").equals(given)) contract = k;
        if (contract == null) throw new Fail("交易合同不存在或不可用: " + given);
        String style = req(p, "saleStyle");
        if (!"1".equals(style) && !"2".equals(style)) throw new Fail("交易类型不正确");
        String from = date(p, "deliverStartDate", "交货期始"), to = date(p, "deliverEndDate", "交货期止");
        if (from.compareTo(to) > 0) throw new Fail("交货期始不能晚于交货期止");
        code(p, "qualityCheck", "qualityChecks", "质量验收方式", "otherQualityCheck");
        code(p, "numCheck", "numChecks", "数量验收方式", "otherNumCheck");
        inventoryPlace(p);
        deliverPlace(p, v);
        code(p, "receiptType", "vatInvoices", "增值税发票类型", "receiptTypeCn");
        String validate = date(p, "validate", "挂单信息失效日期");
        if (validate.compareTo(ymd(System.currentTimeMillis())) < 0) throw new Fail("挂单信息失效日期不能早于今天");
        String release = req(p, "isRelease");
        if (!"0".equals(release) && !"1".equals(release)) throw new Fail("isRelease 不正确");
        JSONObject l = new JSONObject();
        for (Map.Entry<String, String> e : p.entrySet()) l.put(e.getKey(), e.getValue());
        l.put("listNo", "L" + (++seq));
        l.put("custNo", c.getString("custNo"));
        l.put("staffNo", staff.getString("staffNo"));
        l.put("price", plain(price));
        l.put("saleQuantity", plain(quantity));
        l.put("minSaleQuantity", plain(min));
        l.put("saledQuantity", "0");
        l.put("contractId", contract.getString("contractId"));
        l.put("innerContractNo", opt(p, "innerContractNo"));
        l.put("attrParam", attrs);
        l.put("listTime", System.currentTimeMillis());
        listings.add(l);
        return obj("result", "success", "message", "1".equals(release) ? "发布成功" : "保存成功",
                "responseInfo", obj("listNo", l.getString("listNo"))).toString();
    }

    private JSONArray attrParam(Map<String, String> p) {
        String s = opt(p, "attrParam");
        try {
            JSONArray a = new JSONArray(s.isEmpty() ? "[]" : s);
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).optString("value").trim().isEmpty()) throw new Fail("品质指标不能为空");
            return a;
        } catch (JSONException e) {
            throw new Fail("品质指标格式不正确");
        }
    }

    /** A code from one of the reference lists; "99" (other) also needs its text in otherKey. */
    private void code(Map<String, String> p, String key, String list, String label, String otherKey) throws JSONException {
        String value = req(p, key);
        if (text(list, value, "") == null) throw new Fail(label + "不正确");
        if ("99".equals(value) && otherKey != null && opt(p, otherKey).isEmpty()) throw new Fail("请填写其他" + label);
    }

    private void inventoryPlace(Map<String, String> p) throws JSONException {
        String province = req(p, "inventoryProvince"), city = req(p, "inventoryCity");
        for (JSONObject pr : objects(data.getJSONArray("inventory")))
            if (pr.getString("codeId").equals(province))
                for (JSONObject c : objects(pr.getJSONArray("cities")))
                    if (c.getString("codeId").equals(city)) return;
        throw new Fail("库存地不正确");
    }

    private void deliverPlace(Map<String, String> p, JSONObject variety) throws JSONException {
        String province = req(p, "deliverProvince"), ware = req(p, "deliverWare");
        for (JSONObject pr : objects(data.getJSONArray("wares")))
            if (pr.getString("codeId").equals(province))
                for (JSONObject c : objects(pr.getJSONArray("cities")))
                    for (JSONObject w : objects(c.getJSONArray("wares"))) {
                        if (!w.getString("codeId").equals(ware)) continue;
                        if ("99".equals(ware)) {
                            if (opt(p, "otherWareDesc").isEmpty()) throw new Fail("请填写其他交收地");
                            return;
                        }
                        if (!contains(w.optJSONArray("varietyIds"), variety.getString("codeId"))) throw new Fail("该交收库不接收此品种");
                        return;
                    }
        throw new Fail("交收地不正确");
    }

    // ------------------------------------------------------------------ lookups

    private JSONObject user(String userId) throws JSONException {
        for (JSONObject u : users) if (u.getString("userId").equals(userId)) return u;
        return null;
    }

    private JSONObject staff(String staffNo) throws JSONException {
        for (JSONObject u : users) if (u.getString("staffNo").equals(staffNo)) return u;
        return null;
    }

    /** The staffNo of a logged-in user; refused when missing or unknown. */
    private String loggedIn(Map<String, String> p) throws JSONException {
        String staffNo = opt(p, "staffNo");
        if (staffNo.isEmpty() || staff(staffNo) == null) throw new Fail("请先登录");
        return staffNo;
    }

    private JSONObject customerOf(JSONObject staff) throws JSONException {
        JSONObject c = customers.get(staff.getString("custNo"));
        if (c == null) throw new Fail("当前用户尚未加入会员企业，不能交易");
        return c;
    }

    private JSONObject listing(String listNo) throws JSONException {
        for (JSONObject l : listings) if (l.getString("listNo").equals(listNo)) return l;
        throw new Fail("挂单不存在");
    }

    /** Published listings not yet expired, newest first. */
    private List<JSONObject> published() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        String today = ymd(System.currentTimeMillis());
        for (JSONObject l : listings)
            if ("1".equals(l.getString("isRelease")) && l.getString("validate").compareTo(today) >= 0) out.add(l);
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("listTime"), a.optLong("listTime"));
            }
        });
        return out;
    }

    private boolean tradable(JSONObject l) throws JSONException {
        return "1".equals(l.getString("isRelease")) && left(l).signum() > 0
                && l.getString("validate").compareTo(ymd(System.currentTimeMillis())) >= 0;
    }

    private static BigDecimal left(JSONObject l) throws JSONException {
        return new BigDecimal(l.getString("saleQuantity")).subtract(new BigDecimal(l.getString("saledQuantity")));
    }

    private Set<String> follows(String staffNo) {
        Set<String> s = follows.get(staffNo);
        if (s == null) follows.put(staffNo, s = new HashSet<>());
        return s;
    }

    /** The variety of a variety code or of one of its kinds (lbs); null when unknown. */
    private JSONObject variety(String code) throws JSONException {
        for (JSONObject v : objects(data.getJSONArray("varieties"))) {
            if (v.getString("codeId").equals(code)) return v;
            for (JSONObject lb : objects(v.getJSONArray("lbs"))) if (lb.getString("codeId").equals(code)) return v;
        }
        return null;
    }

    private JSONObject knownVariety(String code) throws JSONException {
        JSONObject v = variety(code);
        if (v == null) throw new Fail("品种不存在");
        return v;
    }

    /** The variety of a kind code (what the publishing forms send as varietyId). */
    private JSONObject lbVariety(String lb) throws JSONException {
        JSONObject v = variety(lb);
        if (v == null || v.getString("codeId").equals(lb)) throw new Fail("品种不正确");
        return v;
    }

    private static JSONObject grade(JSONObject variety, String levelId) throws JSONException {
        for (JSONObject g : objects(variety.getJSONArray("grades"))) if (g.getString("codeId").equals(levelId)) return g;
        return null;
    }

    private String varietyName(JSONObject l) throws JSONException {
        for (JSONObject lb : objects(variety(l.getString("varietyId")).getJSONArray("lbs")))
            if (lb.getString("codeId").equals(l.getString("varietyId"))) return lb.getString("codeValue");
        return "";
    }

    /** A reference list with its "99" (other) entries moved last. */
    private JSONArray codeList(String name) throws JSONException {
        JSONArray out = new JSONArray(), other = new JSONArray();
        for (JSONObject o : objects(data.getJSONObject("lists").getJSONArray(name)))
            ("99".equals(o.getString("codeId")) ? other : out).put(o);
        for (int i = 0; i < other.length(); i++) out.put(other.get(i));
        return out;
    }

    /** The text of a code in a reference list ("99" shows otherText when given); null when unknown. */
    private String text(String list, String code, String otherText) throws JSONException {
        for (JSONObject o : objects(data.getJSONObject("lists").getJSONArray(list)))
            if (o.getString("codeId").equals(code))
                return "99".equals(code) && otherText != null && !otherText.isEmpty() ? otherText : o.getString("codeValue");
        return null;
    }

    private String priceTypeText(JSONObject l) throws JSONException {
        return text("priceTypes", l.getString("priceType"), l.optString("otherPricetypeDesc"));
    }

    private static String saleStyleText(JSONObject l) throws JSONException {
        return "1".equals(l.getString("saleStyle")) ? "现售" : "预售";
    }

    private String provinceName(JSONObject l) throws JSONException {
        for (JSONObject pr : objects(data.getJSONArray("wares")))
            if (pr.getString("codeId").equals(l.getString("deliverProvince"))) return pr.getString("codeName");
        return "";
    }

    private String wareName(JSONObject l) throws JSONException {
        if ("99".equals(l.getString("deliverWare"))) return l.optString("otherWareDesc");
        for (JSONObject pr : objects(data.getJSONArray("wares")))
            for (JSONObject c : objects(pr.getJSONArray("cities")))
                for (JSONObject w : objects(c.getJSONArray("wares")))
                    if (w.getString("codeId").equals(l.getString("deliverWare"))) return w.getString("codeValue");
        return "";
    }

    private List<JSONObject> contractsFor(JSONObject cust, String custType, JSONObject variety) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject k : objects(data.getJSONArray("contracts"))) {
            String owner = k.optString("custNo");
            if (!owner.isEmpty() && !owner.equals(cust.getString("custNo"))) continue;
            if (!contains(k.getJSONArray("custTypes"), custType)) continue;
            JSONArray vs = k.getJSONArray("varietyIds");
            if (variety != null && vs.length() > 0 && !contains(vs, variety.getString("codeId"))) continue;
            out.add(k);
        }
        return out;
    }

    private JSONObject contract(String contractId) throws JSONException {
        for (JSONObject k : objects(data.getJSONArray("contracts"))) if (k.getString("contractId").equals(contractId)) return k;
        return null;
    }

    private List<JSONObject> sessionsByStart() {
        List<JSONObject> s = new ArrayList<>(sessions);
        Collections.sort(s, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("start"), b.optLong("start"));
            }
        });
        return s;
    }

    /** 1 not started, 2 bidding, 3 ended. */
    private static int status(JSONObject s, long now) {
        return now < s.optLong("start") ? 1 : now < s.optLong("end") ? 2 : 3;
    }

    private long newsTime(JSONObject n) {
        return started - (long) (n.optDouble("hoursAgo") * HOUR);
    }

    // ------------------------------------------------------------------ made files

    private String newsPage(JSONObject n) throws JSONException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>")
                .append(html(n.getString("title"))).append("</title></head><body><h3>").append(html(n.getString("title")))
                .append("</h3><p style=\"color:#999\">").append(ymdhm(newsTime(n))).append("</p>");
        for (int i = 0; i < n.getJSONArray("body").length(); i++) b.append("<p>").append(html(n.getJSONArray("body").getString(i))).append("</p>");
        return b.append("</body></html>").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One A4 page, Helvetica, the contract's title, number, version and terms. */
    private static byte[] contractPdf(JSONObject c) throws JSONException {
        List<String> lines = new ArrayList<>();
        lines.add(c.getString("title"));
        lines.add("");
        lines.add("Contract No.: " + c.getString("contractId"));
        lines.add("Version: " + c.getString("version"));
        lines.add("");
        for (int i = 0; i < c.getJSONArray("terms").length(); i++) lines.add(c.getJSONArray("terms").getString(i));
        StringBuilder text = new StringBuilder("BT\n/F1 16 Tf\n50 790 Td\n20 TL\n");
        for (int i = 0; i < lines.size(); i++) {
            if (i == 1) text.append("/F1 11 Tf\n");
            text.append('(').append(pdfString(lines.get(i))).append(") Tj T*\n");
        }
        text.append("ET\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Printable ASCII only (the standard font has no CJK glyphs), with ( ) \ escaped. */
    private static String pdfString(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') b.append('\\').append(ch);
            else b.append(ch >= 32 && ch < 127 ? ch : '?');
        }
        return b.toString();
    }

    /** A solid rectangle as an RGB PNG. */
    private static byte[] png(int w, int h, String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = body.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(body, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }

    // ------------------------------------------------------------------ helpers

    private static String info(Object responseInfo) throws JSONException {
        return obj("result", "success", "responseInfo", responseInfo).toString();
    }

    private static String infos(JSONArray responseInfos) throws JSONException {
        return obj("result", "success", "responseInfos", responseInfos).toString();
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static boolean contains(JSONArray a, String value) {
        if (a == null) return false;
        for (int i = 0; i < a.length(); i++) if (value.equals(a.optString(i))) return true;
        return false;
    }

    /** A parameter's value, "" when missing (the app sends a null value as the text "null"). */
    private static String opt(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || "null".equals(v.trim()) ? "" : v.trim();
    }

    private static String req(Map<String, String> p, String key) {
        String v = opt(p, key);
        if (v.isEmpty()) throw new Fail("缺少参数: " + key);
        return v;
    }

    private static BigDecimal positive(Map<String, String> p, String key, String label) {
        BigDecimal d;
        try {
            d = new BigDecimal(req(p, key));
        } catch (NumberFormatException e) {
            throw new Fail(label + "必须是数字");
        }
        if (d.signum() <= 0) throw new Fail(label + "必须大于0");
        return d;
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        String v = opt(p, key);
        if (v.isEmpty()) return fallback;
        try {
            int n = Integer.parseInt(v);
            if (n >= 1) return n;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Fail(key + " 不正确: " + v);
    }

    private static String date(Map<String, String> p, String key, String label) {
        String v = req(p, key);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            if (v.matches("\\d{4}-\\d{2}-\\d{2}") && f.parse(v) != null) return v;
        } catch (ParseException e) {
            // refused below
        }
        throw new Fail(label + "格式不正确(yyyy-MM-dd)");
    }

    private static long parseDay(String ymd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(ymd).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String ymd(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    private static String ymdhm(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    private static long dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String plain(BigDecimal d) {
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            m.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String header(String head, String attribute) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String part : line.split(";")) {
                String t = part.trim();
                if (t.startsWith(attribute + "=")) return t.substring(attribute.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) throw new IOException("gateway-data.json is not on the class path");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
