/*
 * Drives the wallet screens through the real launch path, with each test starting from signed-in
 * users in the Backend returned by Host.boot() and asserting both on-screen text and the backend's
 * own records. The signIn setup creates the signed-in user and a second user, wallet() walks from
 * launch to the wallet screen, and the small helpers poll with Host.waitFor until the asynchronous
 * server answers show up. Tests seed balances or server-side events through MS_Server.ser or the
 * Store.User fields before opening the wallet, because the screens read them on load. The tests
 * cover check-in, recharge and payment, the bills and income lists, card binding, and cash-out
 * rules.
 */
package cn.cyvinex.mappy.page_user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Store;
import backend.WalletApi;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.root.MainActivity;
import host.Host;

/** Wallet jobs, from the app's start through the user tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MS_Wallet_ActivityTest {
    /** The stand-in keeps its data for the whole class: each test has its own users. */
    private static int users;
    /**
     * me is the signed-in device user and bob is a second account used as the other side of gifts;
     * both are recreated before every test.
     */
    private Store.User me, bob;
    private Activity main;

    @Before
    public void signIn() {
        // Adding 2 before use reserves two fresh numbers per test: with users at 0 this gives me
        // 13900002 and bob 13900003, and the next test gets 13900004 and 13900005, so no test sees
        // another's balances or bills.
        me = Host.signedIn("1390000" + (users += 2), "Ann");
        // bob is only registered in the store and never signed in on the device, so the app always
        // acts as me.
        bob = Host.boot().store.signIn("1390000" + (users + 1));
        bob.name = "Bob";
    }

    /** Launch, MainActivity, user tab, golds button: the wallet. */
    private Activity wallet() {
        // JUnit makes a new instance per test, so main is null on each test's first call; later
        // calls reuse the same MainActivity and only click the golds button again.
        if (main == null) {
            main = Host.follow(Host.launch(), 10000);
            assertEquals(MainActivity.class, main.getClass());
            main.findViewById(R.id.ms_main_user).performClick();
            // Waiting for a click listener, not just the view, avoids clicking the golds button
            // before the user tab has wired it up, which would open nothing.
            Host.waitFor(() -> main.findViewById(R.id.ms_user_golds_btn) != null
                    && main.findViewById(R.id.ms_user_golds_btn).hasOnClickListeners(), 10000);
        }
        main.findViewById(R.id.ms_user_golds_btn).performClick();
        // Each call returns a newly started wallet activity, so a second call reloads the balance
        // and check-in state from the server.
        return next(main, MS_Wallet_Activity.class);
    }

    private static Activity next(Activity from, Class<?> type) {
        // Host.follow waits up to 5 seconds for the activity started from the given one; the class
        // check fails fast if a different screen opened.
        Activity a = Host.follow(from, 5000);
        assertEquals(type, a.getClass());
        return a;
    }

    private static TextView view(Activity a, int id) {
        return a.findViewById(id);
    }

    private static boolean shows(Activity a, int id, String text) {
        // Returns whether the text matched within 10 seconds; callers assert on it, so a late
        // server answer only slows the test.
        return Host.waitFor(() -> view(a, id).getText().toString().equals(text), 10000);
    }

    private static boolean toast(String text) {
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** A support of the gift from one user to another, as the gift dialog sends it. */
    private static void support(Store.User from, Store.User to, String gift) throws Exception {
        // Posts the gift straight to the server with the sender's token, so the result is recorded
        // before the wallet screens load it.
        assertTrue(MS_Server.ser.post_support(from.ms_token, to.identifier, gift).execute().isSuccessful());
    }

    @Test
    public void balanceAndDailyCheckinOnce() {
        me.golds = "7";
        Activity w = wallet();
        // The check-in row shows +5, and clicking it adds that to the seeded 7, giving 12 both on
        // screen and in the store.
        assertTrue(shows(w, R.id.ms_wallet_mygold, "7") && shows(w, R.id.ms_wellat_checkin_get_count_1, "+5"));
        TextView checkin = view(w, R.id.ms_wallet_checkin);
        assertTrue(checkin.isEnabled());
        checkin.performClick();
        assertTrue(shows(w, R.id.ms_wallet_mygold, "12"));
        assertEquals("12", me.golds);
        assertEquals("1天", view(w, R.id.ms_wallet_checkin_days).getText().toString());
        // The same day again: already checked in, no second reward.
        Activity again = wallet();
        assertTrue(shows(again, R.id.ms_wallet_checkin, "已签到"));
        assertFalse(view(again, R.id.ms_wallet_checkin).isEnabled());
        assertTrue(shows(again, R.id.ms_wallet_mygold, "12"));
    }

    @Test
    public void rechargeStaysUnpaidUntilThePaymentGoesThrough() {
        Activity w = wallet();
        view(w, R.id.ms_wallet_recharge).performClick();
        // The recharge button opens a dialog rather than an activity, so the goods list is taken
        // from the latest shown dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView goods = sheet.findViewById(R.id.ms_recharge_list);
        // The goods list fills asynchronously; clicking row 0 before it has children would throw.
        assertTrue(Host.waitFor(() -> goods.getChildCount() > 0, 10000));
        goods.getChildAt(0).performClick();
        Activity pay = next(w, MS_Payment_Activity.class);
        assertEquals("充值60金币", view(pay, R.id.ms_pay_title).getText().toString());

        pay.findViewById(R.id.ms_wxpay).performClick();
        assertTrue(toast("请先安装微信"));
        pay.findViewById(R.id.ms_alipay).performClick();
        assertTrue(toast("支付未完成"));
        // Neither failed attempt credits anything or closes the payment screen.
        assertEquals("0", me.golds);
        assertFalse(pay.isFinishing());

        // Marks me's order for goods id golds_6 as paid on the server; the next pay click then
        // sees it paid and credits 60 golds.
        WalletApi.markPaid(me.identifier, "golds_6");
        pay.findViewById(R.id.ms_alipay).performClick();
        assertTrue(toast("支付成功"));
        assertTrue(pay.isFinishing());
        assertEquals("60", me.golds);
        // A new order of the same goods is unpaid again; the paid one is not credited twice.
        pay.findViewById(R.id.ms_alipay).performClick();
        assertTrue(toast("支付未完成"));
        assertEquals("60", me.golds);
    }

    @Test
    public void billsAndIncomeListTheRows() throws Exception {
        me.golds = "300";
        bob.golds = "1000";
        // Server-side events are set up before opening the wallet: a check-in worth +5, a cake
        // gift from me to bob, and a rocket gift from bob to me.
        assertTrue(MS_Server.ser.post_checkin(me.ms_token, 0).execute().isSuccessful());
        support(me, bob, "cake");
        support(bob, me, "rocket");
        Activity w = wallet();
        w.findViewById(R.id.ms_title_bar_commit_text_btn).performClick();
        Activity bills = next(w, MS_Account_Activity.class);
        // Waits for the -200金币 row, the cake support, before reading all texts, so the list is
        // known to have loaded.
        assertTrue(Host.waitFor(() -> Host.texts(bills).contains("-200金币"), 10000));
        List<String> texts = Host.texts(bills);
        assertTrue(texts.toString(), texts.contains("支持Bob") && texts.contains("签到") && texts.contains("+5金币"));
        // The bills list only holds me's own spending and check-ins, so the received rocket must
        // not appear there.
        assertFalse(texts.contains("收到火箭"));

        view(w, R.id.ms_wallet_detal).performClick();
        // Income opens the same MS_Account_Activity class as bills, but lists only what me
        // received.
        Activity income = next(w, MS_Account_Activity.class);
        assertTrue(Host.waitFor(() -> Host.texts(income).contains("￥ 100.00"), 10000));
        assertTrue(Host.texts(income).contains("收到火箭"));
        assertFalse(Host.texts(income).contains("支持Bob"));
    }

    @Test
    public void bindCardAndCashOut() throws Exception {
        // bob needs 1000 golds to afford the rocket, which leaves me 100.00 in cash to withdraw.
        support(bob(1000), me, "rocket");
        Activity w = wallet();
        view(w, R.id.ms_wallet_cashout).performClick();
        Activity cash = next(w, MS_Cashout_Activity.class);
        // No card: the hint shows and no amount enables cash-out.
        assertTrue(Host.waitFor(() -> view(cash, R.id.ms_cashout_remark).length() > 0, 10000));
        // Without a bound card the bank hint is visible and a valid amount such as 50 still leaves
        // cash-out disabled.
        assertEquals(View.VISIBLE, cash.findViewById(R.id.ms_cashout_bank_totip).getVisibility());
        view(cash, R.id.ms_cashout_input).setText("50");
        assertFalse(view(cash, R.id.ms_cashout_btn).isEnabled());

        cash.findViewById(R.id.ms_cashout_select_id).performClick();
        Activity bank = next(cash, MS_Bank_Info_Activity.class);
        TextView bind = view(bank, R.id.ms_bunding_btn);
        view(bank, R.id.ms_bankinfo_name).setText("Ann Lee");
        view(bank, R.id.ms_bankinfo_bankname).setText("银行");
        view(bank, R.id.ms_bankinfo_account).setText("6225880112345678");
        // With the bank name 银行 binding stays disabled; it enables once that name is changed to a
        // different bank name.
        assertFalse(bind.isEnabled());
        view(bank, R.id.ms_bankinfo_bankname).setText("招商银行");
        assertTrue(bind.isEnabled());
        bind.performClick();
        assertTrue(toast("绑定成功"));

        // A new cash-out screen is opened from the wallet so it reloads the now bound card number.
        view(w, R.id.ms_wallet_cashout).performClick();
        Activity cash2 = next(w, MS_Cashout_Activity.class);
        assertTrue(shows(cash2, R.id.ms_cashout_account, "6225880112345678"));
        cash2.findViewById(R.id.ms_cashout_allin).performClick();
        // All-in fills the whole 100.00 balance, and after submitting, the server's wallet cash
        // reads 0.00.
        assertEquals("100.00", view(cash2, R.id.ms_cashout_input).getText().toString());
        view(cash2, R.id.ms_cashout_btn).performClick();
        assertTrue(toast("提现审请发送成功"));
        assertEquals("0.00", MS_Server.ser.get_my_wallet(me.ms_token).execute().body()
                .getAsJsonObject("ms_content").get("cash").getAsString());
    }

    @Test
    public void refusedBindingSaysSoAndKeepsTheForm() {
        Activity w = wallet();
        view(w, R.id.ms_wallet_cashout).performClick();
        Activity cash = next(w, MS_Cashout_Activity.class);
        cash.findViewById(R.id.ms_cashout_select_id).performClick();
        Activity bank = next(cash, MS_Bank_Info_Activity.class);
        view(bank, R.id.ms_bankinfo_name).setText("Ann Lee");
        view(bank, R.id.ms_bankinfo_bankname).setText("招商银行");
        view(bank, R.id.ms_bankinfo_account).setText("6225880112345678");
        // Ann signs in on another phone: this device's token is no longer valid.
        Host.boot().store.signIn(me.phone);
        view(bank, R.id.ms_bunding_btn).performClick();
        assertTrue(toast("绑定失败"));
        // After the refused binding the bank screen stays open, so the typed form is not lost.
        assertFalse(bank.isFinishing());
    }

    @Test
    public void cashoutLimits() throws Exception {
        support(bob(1000), me, "rocket");
        // Binding a payee through the server first removes the card step, so only the amount rules
        // decide the button.
        assertTrue(MS_Server.ser.post_payee(me.ms_token, "Ann Lee", "招商银行", "6225880112345678").execute().isSuccessful());
        Activity w = wallet();
        view(w, R.id.ms_wallet_cashout).performClick();
        Activity cash = next(w, MS_Cashout_Activity.class);
        TextView amount = view(cash, R.id.ms_cashout_input), button = view(cash, R.id.ms_cashout_btn);
        amount.setText("10");
        // 10 is accepted, and the rejected values show the bounds: 9.99 is below the minimum,
        // 100.01 is over the 100.00 balance, and 0 is rejected.
        assertTrue(Host.waitFor(button::isEnabled, 10000));
        amount.setText("9.99");
        assertFalse("below the minimum", button.isEnabled());
        amount.setText("100.01");
        assertFalse("above the balance", button.isEnabled());
        amount.setText("0");
        assertFalse("zero", button.isEnabled());
    }

    @Test
    @Config(qualifiers = "de")
    public void allInOnACommaLocale() throws Exception {
        support(bob(1000), me, "rocket");
        assertTrue(MS_Server.ser.post_payee(me.ms_token, "Ann Lee", "招商银行", "6225880112345678").execute().isSuccessful());
        Activity w = wallet();
        view(w, R.id.ms_wallet_cashout).performClick();
        Activity cash = next(w, MS_Cashout_Activity.class);
        assertTrue(shows(cash, R.id.ms_cashout_account, "6225880112345678"));
        cash.findViewById(R.id.ms_cashout_allin).performClick();
        assertEquals("100.00", view(cash, R.id.ms_cashout_input).getText().toString());
        assertTrue(view(cash, R.id.ms_cashout_btn).isEnabled());
    }

    private Store.User bob(int golds) {
        // Sets the balance before returning the user, so a call like bob(1000) can be passed
        // straight into support.
        bob.golds = String.valueOf(golds);
        return bob;
    }
}
