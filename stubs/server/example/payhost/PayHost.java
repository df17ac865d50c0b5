package example.payhost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * 替身：收款服务器（Constants.NEWBISIC，http://api.payhost.example/appapi.php?map=...），真服务器在这里拿不到。
 * 在 127.0.0.1:80 上自己应答 app 调用的每个 map，状态从 stubs/server/payhost.json 开始并随调用改变：
 * 登录发会话、签名校验、商户、银行卡、订单与手续费、按订单发的短信验证码（没有短信网关，验证码记在
 * {@link #sms} 里并打印）、由已支付订单和分润算出的收益、提现、二维码串、头像上传、实名信息。
 * 经外部渠道（银联控件、支付宝、支付网页）的支付一律未支付。还答复它的答复里提到的自己的地址：数据里的文章、
 * 快捷支付协议、商户的分享页、支付网页（未支付）这些简单网页，图片（一张纯色圆形 PNG）和商户的二维码图。
 */
public class PayHost {
    private static PayHost instance;

    /** 发出的短信，"手机号:内容"，按顺序 */
    public final List<String> sms = new ArrayList<String>();
    private JsonObject data;
    private String host;
    private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> orders = new HashMap<String, JsonObject>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final Random random = new Random();
    private int seq;

    /** 第一次调用时开始监听，之后返回同一个 */
    public static synchronized PayHost start() throws Exception {
        if (instance == null) {
            final PayHost payHost = new PayHost();
            payHost.reset();
            final ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
            final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "payhost");
                    t.setDaemon(true);
                    return t;
                }
            });
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = server.accept();
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    payHost.serve(socket);
                                }
                            });
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            });
            instance = payHost;
        }
        return instance;
    }

    /** 回到数据文件里的状态：会话、订单、上传和短信都清空 */
    public synchronized void reset() throws Exception {
        data = JsonParser.parseReader(new InputStreamReader(
                new FileInputStream("stubs/server/payhost.json"), "UTF-8")).getAsJsonObject();
        host = data.get("host").getAsString();
        sessions.clear();
        orders.clear();
        uploads.clear();
        sms.clear();
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            for (JsonElement o : m.getAsJsonObject().getAsJsonArray("orders")) {
                JsonObject order = o.getAsJsonObject();
                order.addProperty("paidAt", System.currentTimeMillis() - order.get("days").getAsLong() * 86400000L);
            }
        }
    }

    /** 服务器的数据（从数据文件读来，调用时随之改变），管理员可以直接改 */
    public synchronized JsonObject data() {
        return data;
    }

    /** 忘掉所有会话（会话过期） */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = line(in);
            if (requestLine.length() == 0) {
                socket.close();
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (String h = line(in); h.length() > 0; h = line(in)) {
                int c = h.indexOf(':');
                headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            for (int n = 0; n < body.length; ) {
                n += in.read(body, n, body.length - n);
            }
            String target = requestLine.split(" ")[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            String type = "application/json";
            byte[] out;
            int status = 200;
            if (path.equals("/appapi.php")) {
                String answer = api(query, body, headers.get("content-type"));
                if (answer.startsWith("<")) {
                    type = "text/html";
                }
                out = answer.getBytes("UTF-8");
            } else if (path.startsWith("/upload/") && uploads.containsKey(path.substring(8))) {
                type = "image/jpeg";
                out = uploads.get(path.substring(8));
            } else if (path.equals("/download/app.apk")) {
                type = "application/vnd.android.package-archive";
                out = ("installer package of version " + data.getAsJsonObject("version").get("version").getAsString()).getBytes("UTF-8");
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                out = Files.readAllBytes(Paths.get("stubs/server/picture.png"));
            } else if (path.matches("/qr/\\d+/card") && merchant("uid", path.split("/")[2]) != null) {
                type = "image/png";
                out = qrImage(host + "/share?uid=" + path.split("/")[2]);
            } else if (page(path, query) != null) {
                type = "text/html";
                out = page(path, query).getBytes("UTF-8");
            } else {
                status = 404;
                out = "not found".getBytes("UTF-8");
                type = "text/plain";
            }
            OutputStream os = socket.getOutputStream();
            os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "; charset=utf-8\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            os.write(out);
            os.flush();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 一行（UTF-8，请求行里的中文不编码也照收） */
    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                buf.write(b);
            }
        }
        return buf.toString("UTF-8");
    }

    /** 商户的二维码图（PNG），内容是他的分享页地址 */
    private static byte[] qrImage(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** 服务器自己的网页：数据里轮播、服务和按钮的文章，快捷支付协议，商户的分享页，支付网页（一律未支付）；没有的为 null */
    synchronized String page(String path, String query) {
        String title = null;
        String text = "";
        for (String[] list : new String[][]{{"banners", "link"}, {"services", "url"}, {"moreServices", "url"}, {"buttons", "url"}}) {
            for (JsonElement e : data.getAsJsonArray(list[0])) {
                if (e.getAsJsonObject().get(list[1]).getAsString().equals(host + path)) {
                    title = e.getAsJsonObject().get("name").getAsString();
                }
            }
        }
        JsonObject me = query.startsWith("uid=") ? merchant("uid", query.substring(4)) : null;
        JsonObject order = query.startsWith("order=") ? orders.get(query.substring(6)) : null;
        if (path.equals("/article/agreement")) {
            title = "快捷支付服务协议";
            text = "使用快捷支付收款，即表示您同意本平台的收款规则。";
        } else if (path.equals("/share") && me != null) {
            title = data.getAsJsonObject("share").get("title").getAsString();
            text = me.get("name").getAsString() + "邀请您：" + data.getAsJsonObject("share").get("content").getAsString();
        } else if (path.equals("/pay/gateway") && order != null) {
            title = "网关支付";
            text = "订单" + order.get("orderid").getAsString() + "，金额" + order.get("money").getAsString() + "元：未支付";
        }
        return title == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>";
    }

    // ---------------------------------------------------------------- 接口

    synchronized String api(String query, byte[] body, String contentType) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) {
                p.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            }
        }
        String map = value(p, "map");
        if (map.equals("api_heng_register_page")) {
            return hengPage(p);
        }
        int s = query.lastIndexOf("&sign=");
        if (s < 0 || !md5(query.substring(0, s) + data.get("signToken").getAsString()).equals(query.substring(s + 6))) {
            return fail("签名错误");
        }
        String session = value(p, "plum_session_api");
        JsonObject me = sessions.get(session);
        if (!session.equals("") && me == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("ec", 401);
            answer.addProperty("em", "登录已失效，请重新登录");
            return answer.toString();
        }
        switch (map) {
            case "api_user_login":
                return login(p);
            case "api_user_register":
                return register(p);
            case "api_register_agreement":
                return "<html><body><h3>用户注册协议</h3><p>注册即表示您同意按本平台规则使用收款服务。</p></body></html>";
            case "api_send_code_new":
                return sendSms(p);
            case "api_get_config_message":
                return ok(data.get("config"));
            case "api_index_notice":
                return ok(data.get("notice"));
            case "api_get_index_all_icon_new":
                JsonObject home = new JsonObject();
                home.add("title", data.get("title"));
                home.add("banner", data.get("banners"));
                home.add("zixun", data.get("services"));
                home.add("version", data.get("version"));
                return ok(home);
            case "api_index_jump_icons":
                return ok(data.get("moreServices"));
            case "api_get_pay_type_list":
                return ok(data.get("payChannels"));
            case "api_love_share":
                return ok(data.get("loveShare"));
            case "api_index_img_upload":
                return upload(body, contentType);
        }
        if (me == null) {
            return fail("请先登录");
        }
        return merchantApi(map, p, me);
    }

    private String merchantApi(String map, Map<String, String> p, JsonObject me) {
        switch (map) {
            case "api_member_info":
                JsonObject person = new JsonObject();
                for (String key : new String[]{"name", "typeNote", "auth", "mobile", "avatar"}) {
                    person.add(key, me.get(key));
                }
                return ok(person);
            case "api_member_profit":
                return earnings(me);
            case "api_member_notice":
                return me.getAsJsonArray("bills").size() == 0 ? fail("暂无账单提醒") : ok(me.get("bills"));
            case "api_is_bind_credit":
                JsonObject credit = new JsonObject();
                credit.addProperty("ec", 200);
                credit.addProperty("flage", me.getAsJsonArray("cards").size() > 0 ? 1 : 2);
                return credit.toString();
            case "api_member_bind_list":
                return cards(me);
            case "api_shoukuan_fee_noWay":
                return ok(data.get("fee"));
            case "api_index_shoukuan_slide":
                return ok(data.get("buttons"));
            case "api_member_receivePayType":
                return ok(data.get("payTypes"));
            case "api_order_create_new":
                return createOrder(p, me);
            case "api_order_create_reapal_create":
            case "api_order_get_heng_code":
                return sendOrderCode(p, me, map.equals("api_order_create_reapal_create"));
            case "api_order_create_reapal_real_pay":
            case "api_heng_order_pay":
                return payOrder(p, me);
            case "api_get_heng_order":
                JsonObject order = order(p, me);
                return order == null ? fail("订单不存在") : ok(hengBean(order, me));
            case "api_member_total_code":
                return qrCodes(p, me);
            case "api_make_code_new":
                return dynamicCode(p, me);
            case "api_profit_show_withdraw_new":
                return profit(me);
            case "api_withdrawal_new_submit":
                return withdraw(me);
            case "api_member_change_avatar":
                me.addProperty("avatar", value(p, "avatar"));
                JsonObject avatar = new JsonObject();
                avatar.addProperty("msg", "头像修改成功");
                avatar.addProperty("avatar", value(p, "avatar"));
                return ok(avatar);
            case "api_member_real":
                return realName(p, me);
        }
        return fail("接口不存在");
    }

    private String login(Map<String, String> p) {
        JsonObject me = merchant("mobile", value(p, "mobile"));
        if (me == null) {
            return fail("账号不存在");
        }
        if (!me.get("pwd").getAsString().equals(value(p, "pwd"))) {
            return fail("密码错误");
        }
        return ok(loginData(me, "登录成功"));
    }

    private String register(Map<String, String> p) {
        String mobile = value(p, "mobile");
        String pwd = value(p, "pwd");
        if (!mobile.matches("1[3-9]\\d{9}")) {
            return fail("手机号格式不正确");
        }
        if (pwd.length() < 6 || pwd.length() > 30) {
            return fail("密码长度应为6至30位");
        }
        if (merchant("mobile", mobile) != null) {
            return fail("该账号已注册");
        }
        JsonObject me = new JsonObject();
        me.addProperty("mobile", mobile);
        me.addProperty("pwd", pwd);
        me.addProperty("uid", String.valueOf(1000 + data.getAsJsonArray("merchants").size() + 1));
        me.addProperty("dbu_id", Integer.parseInt(value(p, "dealer").equals("") ? "1" : value(p, "dealer")));
        for (String key : new String[]{"name", "typeNote", "avatar", "entryUrl"}) {
            me.addProperty(key, "");
        }
        me.addProperty("auth", "0");
        me.addProperty("entered", false);
        for (String key : new String[]{"cards", "bills", "orders"}) {
            me.add(key, new JsonArray());
        }
        JsonObject shares = new JsonObject();
        shares.add("users", new JsonArray());
        shares.add("bonus", new JsonArray());
        me.add("shares", shares);
        data.getAsJsonArray("merchants").add(me);
        return ok(loginData(me, "注册成功"));
    }

    private JsonObject loginData(JsonObject me, String msg) {
        String session = md5(me.get("mobile").getAsString() + System.nanoTime() + random.nextInt());
        sessions.put(session, me);
        JsonObject login = new JsonObject();
        login.addProperty("login_msg", msg);
        login.addProperty("plum_session_api", session);
        login.add("uid", me.get("uid"));
        login.add("mobile", me.get("mobile"));
        login.addProperty("auth_status", Integer.parseInt(me.get("auth").getAsString()));
        login.add("dbu_id", me.get("dbu_id"));
        return login;
    }

    /** 网页模块的短信验证码：token 须是 app 按手机号算出的那个 */
    private String sendSms(Map<String, String> p) {
        String mobile = value(p, "mobile");
        String digest = md5(md5(mobile) + "xinpai");
        String token = (digest.substring(1, 5) + digest.substring(digest.length() - 6, digest.length() - 2)).toUpperCase();
        if (!mobile.matches("1[3-9]\\d{9}") || !token.equals(value(p, "token"))) {
            return fail("非法请求");
        }
        send(mobile, "您的验证码是" + code() + "，请勿告诉他人");
        JsonObject sent = new JsonObject();
        sent.addProperty("mobile", mobile);
        sent.addProperty("msg", "验证码已发送");
        return ok(sent);
    }

    private String earnings(JsonObject me) {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        double todaySum = 0;
        double total = shareSum(me, "users") + shareSum(me, "bonus");
        for (JsonElement o : me.getAsJsonArray("orders")) {
            JsonObject order = o.getAsJsonObject();
            if (order.get("paid").getAsBoolean()) {
                double credited = order.get("money").getAsDouble() - order.get("fee").getAsDouble();
                total += credited;
                if (new SimpleDateFormat("yyyyMMdd").format(new Date(order.get("paidAt").getAsLong())).equals(today)) {
                    todaySum += credited;
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("today", money(todaySum));
        result.addProperty("total", money(total));
        return ok(result);
    }

    private String cards(JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonElement c : me.getAsJsonArray("cards")) {
            list.add(cardBean(c.getAsJsonObject()));
        }
        return list.size() == 0 ? fail("暂无银行卡") : ok(list);
    }

    private JsonObject cardBean(JsonObject card) {
        String number = card.get("realnumber").getAsString();
        String masked = number.substring(0, 4) + " **** **** " + number.substring(number.length() - 4);
        JsonObject bean = new JsonObject();
        bean.add("realnumber", card.get("realnumber"));
        bean.add("bankName", card.get("bankName"));
        bean.addProperty("code", masked);
        bean.add("name", card.get("name"));
        bean.addProperty("number", masked);
        bean.add("ping", card.get("ping"));
        return bean;
    }

    /** 下单：金额不低于 10 元，卡须是本人的（或手输的新卡），手续费 = 金额 x 费率（进到分）+ 加急的固定费 */
    private String createOrder(Map<String, String> p, JsonObject me) {
        double money;
        try {
            money = Double.parseDouble(value(p, "money"));
        } catch (NumberFormatException e) {
            return fail("请输入正确的金额");
        }
        if (money < 10) {
            return fail("收款金额不能低于10元");
        }
        JsonObject card = null;
        boolean typed = value(p, "inputtype").equals("2");
        if (typed) {
            if (!luhn(value(p, "bank"))) {
                return fail("请填写正确银行卡");
            }
            card = new JsonObject();
            card.addProperty("realnumber", value(p, "bank"));
            card.addProperty("bankName", "");
            card.add("name", me.get("name"));
            card.addProperty("ping", "");
            card.addProperty("phone", "");
            card.addProperty("heng", false);
        } else {
            for (JsonElement c : me.getAsJsonArray("cards")) {
                if (c.getAsJsonObject().get("realnumber").getAsString().equals(value(p, "bank"))) {
                    card = c.getAsJsonObject();
                }
            }
            if (card == null) {
                return fail("请选择本人的信用卡");
            }
        }
        JsonObject channel = value(p, "type").equals("") ? data.getAsJsonObject("fee") : payType(value(p, "type"));
        if (channel == null) {
            return fail("收款通道不存在");
        }
        if (channel.has("open") && channel.get("open").getAsInt() != 1) {
            return fail("此通道暂时关闭");
        }
        double fee = Math.ceil(money * channel.get("rate").getAsDouble() * 100) / 100;
        if (value(p, "drawtype").equals("2")) {
            fee += channel.get("fixed").getAsDouble();
        }
        String id = "P" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++seq);
        JsonObject order = new JsonObject();
        order.addProperty("orderid", id);
        order.addProperty("money", money(money));
        order.addProperty("fee", money(fee));
        order.addProperty("paid", false);
        order.add("card", card);
        order.addProperty("newCard", typed ? 1 : 0);
        order.addProperty("shopOrder", value(p, "shopOrder"));
        orders.put(id, order);
        me.getAsJsonArray("orders").add(order);

        int mode = channel.get("mode").getAsInt();
        JsonObject answer;
        if (mode == 7) {
            answer = new JsonObject();
            answer.addProperty("realnumber", money(money - fee));
            answer.addProperty("end", tail(card));
            answer.addProperty("url", host + "/article/agreement?code=" + channel.get("code").getAsString());
            answer.addProperty("orderid", id);
            answer.add("bkc_name", card.get("bankName"));
            answer.add("bkc_bank", card.get("bankName"));
            answer.addProperty("newCard", typed ? 1 : 0);
            answer.addProperty("changeMess", me.get("name").getAsString().equals("") ? 1 : 0);
            answer.add("uname", me.get("name"));
            answer.addProperty("ucardNum", me.has("idNumber") ? me.get("idNumber").getAsString() : "");
            answer.add("ucardPhone", card.get("phone"));
            answer.add("ping", card.get("ping"));
        } else if (mode == 12) {
            answer = hengBean(order, me);
        } else {
            answer = new JsonObject();
            if (mode == 1) {
                answer.addProperty("tn", "TN" + id);
            } else {
                answer.addProperty("url", host + "/pay/gateway?order=" + id);
            }
        }
        answer.addProperty("type", mode);
        answer.add("name", channel.get("name"));
        return ok(answer);
    }

    private JsonObject hengBean(JsonObject order, JsonObject me) {
        JsonObject card = order.getAsJsonObject("card");
        JsonObject bean = new JsonObject();
        bean.addProperty("end", tail(card));
        bean.addProperty("type", 12);
        bean.add("orderid", order.get("orderid"));
        bean.add("amount", order.get("money"));
        bean.add("bkc_name", card.get("bankName"));
        bean.addProperty("newCard", card.get("heng").getAsBoolean() ? 2 : 1);
        bean.addProperty("changeMess", me.get("name").getAsString().equals("") ? 1 : 0);
        bean.add("uname", me.get("name"));
        bean.addProperty("ucardNum", me.has("idNumber") ? me.get("idNumber").getAsString() : "");
        bean.add("ucardPhone", card.get("phone"));
        bean.add("ping", card.get("ping"));
        return bean;
    }

    /** 支付验证码按订单发；新卡（快捷支付）要有安全码、有效期和手机号 */
    private String sendOrderCode(Map<String, String> p, JsonObject me, boolean quick) {
        JsonObject order = order(p, me);
        if (order == null || order.get("paid").getAsBoolean()) {
            return fail("订单不存在");
        }
        String phone = quick ? value(p, "phone") : order.getAsJsonObject("card").get("phone").getAsString();
        if (quick && order.get("newCard").getAsInt() == 1
                && (value(p, "cvv2").equals("") || value(p, "validthru").equals("") || phone.equals(""))) {
            return fail("请填写完整信息");
        }
        String code = code();
        order.addProperty("code", code);
        send(phone.equals("") ? me.get("mobile").getAsString() : phone, "订单" + order.get("orderid").getAsString() + "的支付验证码是" + code);
        return answer("验证码已发送");
    }

    private String payOrder(Map<String, String> p, JsonObject me) {
        JsonObject order = order(p, me);
        if (order == null || order.get("paid").getAsBoolean()) {
            return fail("订单不存在");
        }
        if (!order.has("code") || !order.get("code").getAsString().equals(value(p, "code"))) {
            return fail("验证码错误");
        }
        order.addProperty("paid", true);
        order.addProperty("paidAt", System.currentTimeMillis());
        return answer("支付成功");
    }

    /** 恒信通开通页（app 在网页里打开，不带签名）：信息齐全则开通这张卡并转到成功页 */
    private String hengPage(Map<String, String> p) {
        JsonObject me = sessions.get(value(p, "plum_session_api"));
        JsonObject order = me == null ? null : order(p, me);
        if (order == null) {
            return "<html><body>订单不存在</body></html>";
        }
        if (value(p, "name").equals("") || !value(p, "idNumber").matches("\\d{17}[\\dXx]") || !value(p, "phone").matches("1[3-9]\\d{9}")) {
            return "<html><body>认证信息不正确</body></html>";
        }
        order.getAsJsonObject("card").addProperty("heng", true);
        String next = host + "/index/hengxinSuccess?ordid=" + order.get("orderid").getAsString();
        return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + next + "\"></head><body>认证成功</body></html>";
    }

    /** 固定收款码：每个码一个串，由商户、渠道（T0 为 2，T1 为 1）和码的类型组成 */
    private String qrCodes(Map<String, String> p, JsonObject me) {
        if (me.getAsJsonArray("cards").size() == 0) {
            JsonObject answer = new JsonObject();
            answer.addProperty("ec", 400);
            answer.addProperty("flage", 1);
            answer.addProperty("em", "请先添加信用卡");
            return answer.toString();
        }
        JsonArray list = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("qrChannels")) {
            JsonObject channel = c.getAsJsonObject();
            JsonObject qr = new JsonObject();
            qr.add("type", channel.get("type"));
            qr.addProperty("status", me.get("entered").getAsBoolean() ? 200 : 400);
            qr.add("url", me.get("entryUrl"));
            qr.addProperty("title", me.get("name").getAsString() + channel.get("title").getAsString());
            qr.add("tip", channel.get("tip"));
            qr.addProperty("code", host + "/qr/" + me.get("uid").getAsString() + "?channel=" + value(p, "type") + "&item=" + channel.get("type").getAsString());
            list.add(qr);
        }
        return ok(list);
    }

    private String dynamicCode(Map<String, String> p, JsonObject me) {
        double money;
        try {
            money = Double.parseDouble(value(p, "money"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money <= 0) {
            return fail("请输入正确的金额");
        }
        boolean known = false;
        for (JsonElement c : data.getAsJsonArray("payChannels")) {
            known |= c.getAsJsonObject().get("id").getAsString().equals(value(p, "type"));
        }
        if (!known) {
            return fail("支付方式不存在");
        }
        JsonObject qr = new JsonObject();
        qr.addProperty("code", host + "/qr/" + me.get("uid").getAsString() + "?channel=" + value(p, "way")
                + "&pay=" + value(p, "type") + "&money=" + money(money));
        return ok(qr);
    }

    private String profit(JsonObject me) {
        JsonObject result = new JsonObject();
        result.addProperty("total", money(available(me)));
        result.addProperty("userTotal", String.valueOf(me.getAsJsonObject("shares").getAsJsonArray("users").size()));
        result.addProperty("profitTotal", money(shareSum(me, "users")));
        result.addProperty("bonusNum", String.valueOf(me.getAsJsonObject("shares").getAsJsonArray("bonus").size()));
        result.addProperty("bonusProfit", money(shareSum(me, "bonus")));
        JsonObject share = data.getAsJsonObject("share").deepCopy();
        share.addProperty("codeImg", host + "/qr/" + me.get("uid").getAsString() + "/card");
        share.addProperty("url", host + "/share?uid=" + me.get("uid").getAsString());
        result.add("share", share);
        return ok(result);
    }

    private String withdraw(JsonObject me) {
        double available = available(me);
        if (available <= 0) {
            return fail("暂无可提现金额");
        }
        double withdrawn = me.has("withdrawn") ? me.get("withdrawn").getAsDouble() : 0;
        me.addProperty("withdrawn", withdrawn + available);
        JsonObject result = new JsonObject();
        result.addProperty("msg", "提现成功，" + money(available) + "元将转入您的银行卡");
        return ok(result);
    }

    private double available(JsonObject me) {
        double withdrawn = me.has("withdrawn") ? me.get("withdrawn").getAsDouble() : 0;
        return Math.round((shareSum(me, "users") + shareSum(me, "bonus") - withdrawn) * 100) / 100.0;
    }

    private double shareSum(JsonObject me, String kind) {
        double sum = 0;
        for (JsonElement e : me.getAsJsonObject("shares").getAsJsonArray(kind)) {
            sum += e.getAsDouble();
        }
        return sum;
    }

    /** 实名：身份证号 18 位，银行卡号过 Luhn 校验，通过即认证 */
    private String realName(Map<String, String> p, JsonObject me) {
        if (value(p, "name").equals("")) {
            return fail("请填写姓名");
        }
        if (!value(p, "idNumber").matches("\\d{17}[\\dXx]")) {
            return fail("身份证号格式不正确");
        }
        if (!luhn(value(p, "bankNum"))) {
            return fail("银行卡号不正确");
        }
        me.addProperty("name", value(p, "name"));
        me.addProperty("idNumber", value(p, "idNumber"));
        me.addProperty("settleCard", value(p, "bankNum"));
        me.addProperty("auth", "2");
        JsonObject result = new JsonObject();
        result.addProperty("msg", "实名认证成功");
        return ok(result);
    }

    /** 头像上传（multipart）：存下文件，答复它的访问地址 */
    private String upload(byte[] body, String contentType) throws Exception {
        if (contentType == null || !contentType.contains("boundary=")) {
            return fail("请选择图片");
        }
        String text = new String(body, "ISO-8859-1");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            return fail("请选择图片");
        }
        String name = "u" + (uploads.size() + 1) + ".jpg";
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        uploads.put(name, file);
        JsonObject result = new JsonObject();
        result.addProperty("path", host + "/upload/" + name);
        return ok(result);
    }

    // ---------------------------------------------------------------- 工具

    private JsonObject merchant(String key, String value) {
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            if (m.getAsJsonObject().get(key).getAsString().equals(value)) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject order(Map<String, String> p, JsonObject me) {
        String id = p.containsKey("orderID") ? p.get("orderID") : value(p, "ordid");
        JsonObject order = orders.get(id);
        return order != null && me.getAsJsonArray("orders").contains(order) ? order : null;
    }

    private JsonObject payType(String type) {
        for (String group : new String[]{"t0", "t1"}) {
            for (JsonElement t : data.getAsJsonObject("payTypes").getAsJsonArray(group)) {
                if (t.getAsJsonObject().get("type").getAsString().equals(type)) {
                    return t.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private void send(String mobile, String text) {
        sms.add(mobile + ":" + text);
        System.out.println("[payhost] 短信 " + mobile + "：" + text);
    }

    private String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static String tail(JsonObject card) {
        String number = card.get("realnumber").getAsString();
        return number.substring(number.length() - 4);
    }

    private static String value(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static String money(double value) {
        return String.format("%.2f", value);
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{15,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ec", 200);
        answer.addProperty("em", "");
        answer.add("data", data);
        return answer.toString();
    }

    private static String answer(String em) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ec", 200);
        answer.addProperty("em", em);
        return answer.toString();
    }

    private static String fail(String em) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ec", 400);
        answer.addProperty("em", em);
        return answer.toString();
    }
}
