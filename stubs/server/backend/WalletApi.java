// Stand-in for the app's REST server: the wallet area of the backend stand-in (server.md 3.6):
// coins, check-in, goods and orders, gifts and support, bills, payee and cash-out. Not the real
// backend and no payment: an order is paid only when a test calls markPaid.
package backend;

import backend.Backend.Failure;
import backend.Backend.Request;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WalletApi {
    /** Coins per yuan: goods sell at this rate, and a supported user gets the gift's coins as cash at it. */
    static final int COINS_PER_YUAN = 10;
    /** Coins for day 1..7 of a check-in streak. */
    static final int[] CHECKIN = {5, 10, 15, 20, 25, 30, 50};
    /** Smallest cash-out, in cents. */
    static final long MIN_CASHOUT = 1000;
    static final int PAGE = 20;
    /** Goods by id: price in yuan; they give price * COINS_PER_YUAN coins. */
    static final Map<String, Integer> GOODS = new LinkedHashMap<>();
    /** Gifts by id: {name, price in coins}. */
    static final Map<String, Object[]> GIFTS = new LinkedHashMap<>();
    /** The app's WeChat app id (WXPayEntryActivity.APP_ID) and the merchant that signs its orders. */
    private static final String WX_APP_ID = "wx4c1f0e5d2b7a9c63", WX_PARTNER = "1900000109";
    private static WalletApi current;

    static {
        for (int price : new int[]{6, 30, 98, 298}) GOODS.put("golds_" + price, price);
        GIFTS.put("flower", new Object[]{"鲜花", 10});
        GIFTS.put("coffee", new Object[]{"咖啡", 60});
        GIFTS.put("cake", new Object[]{"蛋糕", 200});
        GIFTS.put("rocket", new Object[]{"火箭", 1000});
    }

    /** A user's cash and check-in streak and bank card. */
    private static final class Purse {
        long cents, first, lastDay = Long.MIN_VALUE;
        int count;
        String payee = "", bank = "", account = "";
    }

    /** An Account row of a user: a bill (coins) or an income (cash). */
    private static final class Row {
        String user;
        boolean gain;
        long at, cents;
        JsonObject json;
    }

    private static final class Order {
        String id = Store.newId(), nonce = Store.newId(), user, goods, method;
        long at = System.currentTimeMillis();
        boolean paid, settled;
    }

    private static final class Support {
        String from, to;
        List<String> publishes;
        long coins;
    }

    private final Backend b;
    private final String wxKey = Store.newId();
    private final Map<String, Purse> purses = new HashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Support> supports = new ArrayList<>();
    /** Cash-out requests as recorded; nothing pays them out. */
    final List<JsonObject> cashouts = new ArrayList<>();

    private WalletApi(Backend b) {
        this.b = b;
    }

    static void register(Backend b) {
        WalletApi w = current = new WalletApi(b);
        Store s = b.store;
        b.route("GET", "wallet", r -> {
            User u = r.user();
            JsonObject o = new JsonObject();
            o.addProperty("currency", golds(u));
            o.addProperty("cash", String.format(Locale.ROOT, "%.2f", w.purse(u).cents / 100.0));
            return o;
        });
        b.route("GET", "checkin", r -> w.checkin(r, false));
        b.route("POST", "checkin", r -> w.checkin(r, true));
        b.route("GET", "wallet/pay_accounts", r -> w.accounts(r, false));
        b.route("GET", "wallet/gain_accounts", r -> w.accounts(r, true));
        b.route("GET", "wallet/goods", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("currency", golds(r.user()));
            JsonArray goods = new JsonArray();
            for (Map.Entry<String, Integer> g : GOODS.entrySet()) {
                JsonObject j = new JsonObject();
                j.addProperty("good_id", g.getKey());
                j.addProperty("name", g.getValue() * COINS_PER_YUAN + "金币");
                j.addProperty("detail", g.getValue() + "元购买" + g.getValue() * COINS_PER_YUAN + "金币");
                j.addProperty("price", String.valueOf(g.getValue()));
                j.addProperty("quantity", String.valueOf(g.getValue() * COINS_PER_YUAN));
                goods.add(j);
            }
            o.add("goods", goods);
            return o;
        });
        b.route("POST", "wallet/recharge", r -> {
            User u = r.user();
            String goods = r.need("goods_id"), method = r.need("payment_method");
            if (!GOODS.containsKey(goods)) throw new Failure(Backend.INVALID, "商品不存在");
            if (!method.equals("wxpay") && !method.equals("alipay")) throw new Failure(Backend.INVALID, "不支持的支付方式");
            Order o = w.open(u.identifier, goods);
            if (o == null) {
                o = new Order();
                o.user = u.identifier;
                o.goods = goods;
                w.orders.add(o);
            }
            o.method = method;
            return w.orderJson(o);
        });
        b.route("POST", "wallte/check_order", r -> {
            User u = r.user();
            String goods = r.need("goods_id");
            Order latest = null;
            for (Order o : w.orders) {
                if (!o.user.equals(u.identifier) || !o.goods.equals(goods)) continue;
                latest = o;
                if (o.paid && !o.settled) {
                    o.settled = true;
                    int coins = GOODS.get(goods) * COINS_PER_YUAN;
                    addGolds(u, coins);
                    w.row(u, false, "recharge", coins, 0, "充值", GOODS.get(goods) + "元", null, null);
                }
            }
            if (latest == null) throw new Failure(Backend.NOT_FOUND, "订单不存在");
            JsonObject o = new JsonObject();
            o.addProperty("paid", latest.paid);
            return o;
        });
        b.route("GET", "wallet/gifts", r -> {
            User u = r.user();
            List<Map.Entry<String, Long>> rank = w.ranking(r.need("user_id"), r.qs("publish_id"));
            JsonObject o = new JsonObject();
            JsonArray gifts = new JsonArray(), supporters = new JsonArray();
            for (Map.Entry<String, Object[]> g : GIFTS.entrySet()) {
                JsonObject j = new JsonObject();
                j.addProperty("identifier", g.getKey());
                j.addProperty("name", (String) g.getValue()[0]);
                j.addProperty("icon_url", "/gifts/" + g.getKey() + ".png");
                j.addProperty("quantity", (Integer) g.getValue()[1]);
                gifts.add(j);
            }
            for (int i = 0; i < Math.min(5, rank.size()); i++) supporters.add(s.users.get(rank.get(i).getKey()).person());
            o.add("gifts", gifts);
            o.add("supporters", supporters);
            o.addProperty("supporters_count", rank.size());
            o.addProperty("currency", golds(u));
            return o;
        });
        b.route("POST", "wallet/support", r -> {
            User u = r.user(), to = s.users.get(r.need("tag_user_id"));
            Object[] gift = GIFTS.get(r.need("gift_id"));
            if (to == null || to.destroyed) throw new Failure(Backend.NOT_FOUND, "用户不存在");
            if (to == u) throw new Failure(Backend.INVALID, "不能支持自己");
            if (gift == null) throw new Failure(Backend.INVALID, "礼物不存在");
            int coins = (Integer) gift[1];
            if (golds(u) < coins) throw new Failure(Backend.INVALID, "金币不足");
            addGolds(u, -coins);
            long cents = coins * 100L / COINS_PER_YUAN;
            w.purse(to).cents += cents;
            Support sp = new Support();
            sp.from = u.identifier;
            sp.to = to.identifier;
            sp.publishes = r.qs("publish_id");
            sp.coins = coins;
            w.supports.add(sp);
            w.row(u, false, "support", coins, 0, "支持" + to.name, "送出" + gift[0], null, to.person());
            w.row(to, true, "support", coins, cents, "收到" + gift[0], u.name + "的支持", u.person(), null);
            b.chat().sendSystem(to.identifier, "Support", u.person(), "送给你" + gift[0], null);
            return JsonNull.INSTANCE;
        });
        b.route("GET", "wallet/supporters", r -> {
            User u = r.user();
            List<Map.Entry<String, Long>> rank = w.ranking(r.need("user_id"), r.qs("publish_id"));
            int from = Math.max(0, (Integer.parseInt(r.need("page")) - 1) * PAGE);
            JsonArray list = new JsonArray();
            JsonObject self = null;
            for (int i = 0; i < rank.size(); i++) {
                JsonObject j = new JsonObject();
                j.add("user", s.users.get(rank.get(i).getKey()).person());
                j.addProperty("sum", String.valueOf(rank.get(i).getValue()));
                j.addProperty("place", String.valueOf(i + 1));
                if (i >= from && i < from + PAGE) list.add(j);
                if (rank.get(i).getKey().equals(u.identifier)) self = j;
            }
            if (self == null) {
                self = new JsonObject();
                self.add("user", u.person());
                self.addProperty("sum", "0");
                self.addProperty("place", "0");
            }
            JsonObject o = new JsonObject();
            o.add("supporters", list);
            o.add("self", self);
            return o;
        });
        b.route("POST", "wallet/payee", r -> {
            Purse p = w.purse(r.user());
            p.payee = r.need("name");
            p.bank = r.need("bank_name");
            p.account = r.need("bank_account");
            return JsonNull.INSTANCE;
        });
        b.route("PUT", "wallet/cashout", r -> {
            Purse p = w.purse(r.user());
            JsonObject o = new JsonObject();
            o.addProperty("bank_account", p.account);
            o.addProperty("bank_name", p.bank);
            o.addProperty("payee_name", p.payee);
            o.addProperty("available", !p.account.isEmpty() && p.cents >= MIN_CASHOUT);
            o.addProperty("balance", p.cents / 100.0);
            o.addProperty("description", "满" + MIN_CASHOUT / 100 + "元可提现，审核后1-3个工作日到账");
            o.addProperty("min_amount", MIN_CASHOUT / 100.0);
            return o;
        });
        b.route("POST", "wallet/cashout", r -> {
            User u = r.user();
            Purse p = w.purse(u);
            long cents;
            try {
                cents = new BigDecimal(r.need("amount")).movePointRight(2).longValue();
            } catch (NumberFormatException e) {
                throw new Failure(Backend.INVALID, "金额格式错误");
            }
            if (p.account.isEmpty()) throw new Failure(Backend.INVALID, "请先绑定银行卡");
            if (cents < MIN_CASHOUT) throw new Failure(Backend.INVALID, "低于最低提现金额");
            if (cents > p.cents) throw new Failure(Backend.INVALID, "余额不足");
            p.cents -= cents;
            JsonObject c = new JsonObject();
            c.addProperty("user", u.identifier);
            c.addProperty("amount", cents / 100.0);
            c.addProperty("payee_name", p.payee);
            c.addProperty("bank_name", p.bank);
            c.addProperty("bank_account", p.account);
            c.addProperty("created_at", Store.iso(System.currentTimeMillis()));
            w.cashouts.add(c);
            return JsonNull.INSTANCE;
        });
    }

    /** For tests only: the payment of the user's open order of the goods went through. */
    public static void markPaid(String userId, String goodsId) {
        synchronized (current.b.store) {
            Order o = current.open(userId, goodsId);
            if (o == null) throw new IllegalStateException("no open order of " + goodsId);
            o.paid = true;
        }
    }

    static int golds(User u) {
        return u.golds == null || u.golds.isEmpty() ? 0 : Integer.parseInt(u.golds);
    }

    static void addGolds(User u, int coins) {
        u.golds = String.valueOf(golds(u) + coins);
    }

    private Purse purse(User u) {
        return purses.computeIfAbsent(u.identifier, k -> new Purse());
    }

    /** The user's latest order of the goods that no check_order has settled yet, or null. */
    private Order open(String user, String goods) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.user.equals(user) && o.goods.equals(goods) && !o.settled) return o;
        }
        return null;
    }

    private JsonObject orderJson(Order o) throws Exception {
        JsonObject j = new JsonObject();
        j.addProperty("order_id", o.id);
        j.addProperty("goods_id", o.goods);
        j.addProperty("price", String.valueOf(GOODS.get(o.goods)));
        j.addProperty("payment_method", o.method);
        j.addProperty("paid", o.paid);
        if (o.method.equals("wxpay")) {
            // WeChat Pay's app request: the fields signed in name order, then MD5 with the key.
            Map<String, String> f = new LinkedHashMap<>();
            f.put("appid", WX_APP_ID);
            f.put("noncestr", o.nonce);
            f.put("package", "Sign=WXPay");
            f.put("partnerid", WX_PARTNER);
            // Unlike WeChat Pay, where the prepay id comes from its unified-order call and the
            // sign uses the merchant's API key, this prepay id is built from the order id. The key
            // is a random id made for each WalletApi, so the request is shaped like a real one but
            // is not one WeChat Pay has issued.
            f.put("prepayid", "wx" + o.id);
            f.put("timestamp", String.valueOf(o.at / 1000));
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : f.entrySet()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
                if (!e.getKey().equals("appid")) j.addProperty(e.getKey(), e.getValue());
            }
            StringBuilder sign = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.append("key=").append(wxKey).toString().getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02X", x));
            }
            j.addProperty("sign", sign.toString());
        }
        return j;
    }

    private JsonObject checkin(Request r, boolean post) {
        User u = r.user();
        Purse p = purse(u);
        int tz = Integer.parseInt(r.need("time_zone"));
        long today = Math.floorDiv(System.currentTimeMillis() / 1000 + tz, 86400L);
        boolean done = p.lastDay == today, going = done || p.lastDay == today - 1 && p.count < CHECKIN.length;
        long first = going ? p.first : 0;
        int count = going ? p.count : 0;
        JsonObject o = new JsonObject();
        if (post) {
            if (done) throw new Failure(Backend.INVALID, "今天已签到");
            if (count == 0) first = today * 86400 - tz;
            int reward = CHECKIN[count++];
            p.first = first;
            p.count = count;
            p.lastDay = today;
            addGolds(u, reward);
            row(u, false, "checkin", reward, 0, "签到", "连续签到第" + count + "天", null, null);
            o.addProperty("my_currencies", golds(u));
        } else {
            o.add("list", Store.GSON.toJsonTree(CHECKIN));
        }
        o.addProperty("first", first);
        o.addProperty("count", count);
        return o;
    }

    private void row(User u, boolean gain, String action, int coins, long cents, String title, String sub,
                     JsonObject from, JsonObject to) {
        Row row = new Row();
        row.user = u.identifier;
        row.gain = gain;
        row.at = System.currentTimeMillis();
        row.cents = cents;
        JsonObject j = row.json = new JsonObject();
        j.addProperty("created_at", Store.iso(row.at));
        j.addProperty("title", title);
        j.addProperty("sub_title", sub);
        j.addProperty("action", action);
        j.addProperty("currency", coins);
        j.addProperty("cash", cents / 100.0);
        j.add("from", from);
        j.add("to", to);
        rows.add(row);
    }

    /** A page of the user's bills or incomes, newest first; incomes carry their month's sum. */
    private JsonArray accounts(Request r, boolean gain) {
        User u = r.user();
        int from = Math.max(0, (Integer.parseInt(r.need("page")) - 1) * PAGE);
        long tz = gain ? Long.parseLong(r.need("time_zone")) * 1000 : 0;
        List<Row> mine = new ArrayList<>();
        Map<String, Long> months = new HashMap<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            Row row = rows.get(i);
            if (!row.user.equals(u.identifier) || row.gain != gain) continue;
            mine.add(row);
            months.merge(Store.iso(row.at + tz).substring(0, 7), row.cents, Long::sum);
        }
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(mine.size(), from + PAGE); i++) {
            JsonObject j = mine.get(i).json.deepCopy();
            if (gain) {
                j.addProperty("moonth_sum", String.format(Locale.ROOT, "%.2f",
                        months.get(Store.iso(mine.get(i).at + tz).substring(0, 7)) / 100.0));
            }
            a.add(j);
        }
        return a;
    }

    /** Who supported the user (on any of the publishes, if given), by coins, most first. */
    private List<Map.Entry<String, Long>> ranking(String to, List<String> publishes) {
        Map<String, Long> sums = new LinkedHashMap<>();
        for (Support sp : supports) {
            if (!sp.to.equals(to)) continue;
            boolean on = publishes.isEmpty();
            for (String p : publishes) on |= sp.publishes.contains(p);
            if (on) sums.merge(sp.from, sp.coins, Long::sum);
        }
        List<Map.Entry<String, Long>> rank = new ArrayList<>(sums.entrySet());
        rank.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        return rank;
    }
}
