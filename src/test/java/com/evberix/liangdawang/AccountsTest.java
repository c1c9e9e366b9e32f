/*
 * Drives the app end to end under Robolectric through Device: registering with an SMS code,
 * logging in, the person tab's headers and balances, settings with log out, and clearing caches.
 * The helpers tap views and return the screen a tap opened. login goes through the person tab,
 * waits for the login screen to finish and returns home, so tests that use it start logged in. SMS
 * codes are read from console output, where lines of the form "SMS to <phone>: code dddddd" are
 * parsed.
 */
package com.evberix.liangdawang;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evberix.liangdawang.activity.login.LoginActivity;
import com.evberix.liangdawang.activity.login.RegisterActivity;
import com.evberix.liangdawang.activity.person.ClearConfirmActivity;
import com.evberix.liangdawang.activity.person.SettingActivity;
import com.evberix.liangdawang.util.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The two input types that the password and balance fields switch between: the masked password
     * variation and the visible one.
     */
    private static final int HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int SHOWN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    /** The person tab of a freshly started app. */
    private static View personTab(Activity home) {
        // Taps the third tab button and finds the person fragment by its tag. Callers keep this
        // view and read it again after other screens close, so they rely on it staying attached.
        Device.tap(home.findViewById(R.id.tabbar_btn3));
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("FragmentPerson").getView();
    }

    /**
     * Taps view and returns the activity that Device.open reports as started from the given one.
     */
    private static Activity open(Activity from, View view) {
        Device.tap(view);
        return Device.open(from);
    }

    /**
     * setText fires the field's text watchers as typing would, so clear buttons and backgrounds
     * update.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A request counts as answered once the screen closes or any toast appears, so callers reset
     * the toast first so that an older toast does not count.
     */
    private static boolean answered(Activity a) {
        return a.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
    }

    /**
     * Uses the Robolectric shadow to get the resource id the background drawable was created from,
     * which tells the button's states apart.
     */
    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Logs in through the person tab's login screen and comes back to the home screen. */
    private static View login(Activity home, String user, String password) {
        View person = personTab(home);
        Activity login = open(home, person.findViewById(R.id.login_btn));
        type(login, R.id.account, user);
        type(login, R.id.password, password);
        Device.tap(login.findViewById(R.id.login_btn));
        // Success is judged by the login screen finishing; Back then returns home, where the
        // caller inspects the person view it gets back.
        assertTrue(Device.await(login::isFinishing));
        Device.back(home);
        return person;
    }

    @Test
    public void registerFromTheLoginScreenWithAnSmsCode() throws Exception {
        Activity home = Device.start();
        Activity login = open(home, personTab(home).findViewById(R.id.login_btn));
        Activity reg = open(login, login.findViewById(R.id.reg_btn));
        assertTrue(reg instanceof RegisterActivity);
        TextView send = reg.findViewById(R.id.send_verify);
        // A 137 prefix plus eight zero-padded random digits, so repeated runs are unlikely to
        // reuse a registered number.
        String phone = String.format("137%08d", new Random().nextInt(100000000));

        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Tees System.out into sms while still echoing to the console; autoflush pushes each
        // printed line into the buffer at once, for codesSentTo to read.
        System.setOut(new PrintStream(new FilterOutputStream(console) {
            @Override
            public void write(int b) throws IOException {
                super.write(b);
                sms.write(b);
            }
        }, true));
        try {
            type(reg, R.id.account, "1234567890");
            Device.tap(send);
            // Ten digits fail the phone check before any code is sent.
            assertEquals("不是合法的手机号码", ShadowToast.getTextOfLatestToast());

            type(reg, R.id.account, phone);
            Device.tap(send);
            // Waits for the send request to return, marked by the button switching to its
            // countdown label.
            assertTrue(Device.await(() -> send.getText().toString().startsWith("重新发送（")));
            assertEquals("重新发送（120）", send.getText().toString()); // phoneCheckCodeTimeOut
            assertEquals(1, codesSentTo(phone, sms).size());
            Device.tap(send); // blocked while counting down
            // Idles half a second so a second send would have time to appear if the tap had been
            // accepted; the count must stay at 1.
            Device.await(() -> false, 500);
            assertEquals(1, codesSentTo(phone, sms).size());

            // Only the account is filled, so registration is refused before any request.
            Device.tap(reg.findViewById(R.id.reg_btn));
            assertEquals("请录入完整信息", ShadowToast.getTextOfLatestToast());
            type(reg, R.id.password, "secret9");
            // Picks a six-digit code that cannot equal the one sent: 000001 if the sent code is
            // 000000, otherwise 000000.
            type(reg, R.id.verify, codesSentTo(phone, sms).get(0).equals("000000") ? "000001" : "000000");
            // Cleared so that answered(reg) waits for this request's reply.
            ShadowToast.reset();
            Device.tap(reg.findViewById(R.id.reg_btn));
            assertTrue(Device.await(() -> answered(reg)));
            assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
            assertFalse(reg.isFinishing());

            // Moves the clock past the 120 second countdown, after which the button shows its
            // original label and sends again.
            Device.idleFor(Duration.ofSeconds(120));
            assertEquals("发送验证码", send.getText().toString());
            Device.tap(send);
            // The second send prints a second SMS line, so the newest code is at index 1.
            assertTrue(Device.await(() -> codesSentTo(phone, sms).size() == 2));
            type(reg, R.id.verify, codesSentTo(phone, sms).get(1));
            ShadowToast.reset();
            Device.tap(reg.findViewById(R.id.reg_btn));
            assertTrue(Device.await(() -> answered(reg)));
            assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
            // Success closes the register screen and returns to the login screen still held in
            // login.
            assertTrue(reg.isFinishing());
        } finally {
            // Restores stdout even when an assertion fails, so later tests do not write into this
            // buffer.
            System.setOut(console);
        }

        // The new account must log in with the password chosen at registration, and its loginId is
        // then stored.
        type(login, R.id.account, phone);
        type(login, R.id.password, "secret9");
        Device.tap(login.findViewById(R.id.login_btn));
        assertTrue(Device.await(login::isFinishing));
        assertEquals(phone, LocalStorage.getUserinfo().getJSONObject("loginResultBO").getString("loginId"));
    }

    /** The codes the gateway texted to the phone, as its owner reads them. */
    private static List<String> codesSentTo(String phone, ByteArrayOutputStream console) {
        // The phone is joined into the regex as it stands, which works because it holds only
        // digits; codes come back in the order they were printed.
        Matcher m = Pattern.compile("SMS to " + phone + ": code (\\d{6})").matcher(console.toString());
        List<String> codes = new ArrayList<>();
        while (m.find()) {
            codes.add(m.group(1));
        }
        return codes;
    }

    @Test
    public void loginStoresTheUserAndTheFieldsDriveTheScreen() throws Exception {
        Activity home = Device.start();
        Activity login = open(home, personTab(home).findViewById(R.id.login_btn));
        assertTrue(login instanceof LoginActivity);
        View clearAccount = login.findViewById(R.id.clear_account);
        View clearPassword = login.findViewById(R.id.clear_password);
        View button = login.findViewById(R.id.login_btn);
        EditText password = login.findViewById(R.id.password);
        // The clear buttons start invisible rather than gone while their field is empty.
        assertEquals(View.INVISIBLE, clearAccount.getVisibility());

        type(login, R.id.account, "beiliang");
        assertEquals(View.VISIBLE, clearAccount.getVisibility());
        Device.tap(clearAccount);
        assertEquals(View.INVISIBLE, clearAccount.getVisibility());
        assertEquals("", text(login.getWindow().getDecorView(), R.id.account));
        type(login, R.id.account, "beiliang");
        // With only the account filled, the button keeps its uninput background; it switches once
        // both fields have text.
        assertEquals(R.drawable.login_login_btn_uninput, background(button));
        type(login, R.id.password, "wrong");
        assertEquals(View.VISIBLE, clearPassword.getVisibility());
        assertEquals(R.drawable.login_login_btn_inputed, background(button));
        // The eye toggle flips the password field between the visible and masked input types.
        Device.tap(login.findViewById(R.id.showhidepassword));
        assertEquals(SHOWN, password.getInputType());
        Device.tap(login.findViewById(R.id.showhidepassword));
        assertEquals(HIDDEN, password.getInputType());

        // A wrong password toasts the server's error, the screen stays open and no user is stored.
        Device.tap(button);
        assertTrue(Device.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(LocalStorage.getUserinfo());

        // Clearing the password empties the field, hides its clear button and puts the button back
        // to the uninput background.
        Device.tap(clearPassword);
        assertEquals("", password.getText().toString());
        assertEquals(View.INVISIBLE, clearPassword.getVisibility());
        assertEquals(R.drawable.login_login_btn_uninput, background(button));
        type(login, R.id.password, "beiliang123");
        Device.tap(button);
        assertTrue(Device.await(login::isFinishing));
        assertEquals("S0002", LocalStorage.getUserinfo().getJSONObject("loginResultBO").getJSONObject("staff").getString("staffNo"));
    }

    @Test
    public void personTabShowsTheUserAndBalancesBehindTheEye() {
        Activity home = Device.start();
        View person = personTab(home);
        EditText balance = person.findViewById(R.id.acount_amount_1);
        // While logged out, the person tab shows the unlogin header and a balance of 0.
        assertEquals(View.VISIBLE, person.findViewById(R.id.unlogin_header).getVisibility());
        assertEquals(View.GONE, person.findViewById(R.id.login_header).getVisibility());
        assertEquals("0", balance.getText().toString());
        // Tapping the eye while logged out already masks the balance field.
        Device.tap(person.findViewById(R.id.showhideinfo));
        assertEquals(HIDDEN, balance.getInputType());
        assertTrue(open(home, person.findViewById(R.id.setting_btn)) instanceof SettingActivity);

        // After login the headers swap, and the name, role and department come from the logged-in
        // user.
        login(home, "demo", "demo123");
        assertEquals(View.VISIBLE, person.findViewById(R.id.login_header).getVisibility());
        assertEquals(View.GONE, person.findViewById(R.id.unlogin_header).getVisibility());
        assertEquals("演示用户", text(person, R.id.user_name));
        assertEquals("会员管理员", text(person, R.id.user_role_name));
        assertEquals("华北示例粮油有限公司", text(person, R.id.user_dept));
        // Balances arrive by a separate request; the available amount leaving 0 signals that they
        // have loaded.
        assertTrue(Device.await(() -> !"0".equals(text(person, R.id.acount_amount_3))));
        for (int id : new int[]{R.id.acount_amount_1, R.id.acount_amount_2, R.id.acount_amount_3}) {
            assertTrue(text(person, id).matches("\\d+\\.\\d\\d"));
        }
        // BigDecimal equals also compares scale, which matches here because every figure has two
        // decimals; the balance must equal the frozen amount plus the available amount.
        assertEquals(new BigDecimal(text(person, R.id.acount_amount_1)),
                new BigDecimal(text(person, R.id.acount_amount_2)).add(new BigDecimal(text(person, R.id.acount_amount_3))));
        // The balance stays masked after login because the eye was toggled earlier; each later tap
        // flips it.
        assertEquals(HIDDEN, balance.getInputType());
        Device.tap(person.findViewById(R.id.showhideinfo));
        assertEquals(SHOWN, balance.getInputType());
        Device.tap(person.findViewById(R.id.showhideinfo));
        assertEquals(HIDDEN, balance.getInputType());
        assertTrue(open(home, person.findViewById(R.id.person_setting_btn)) instanceof SettingActivity);
    }

    @Test
    public void balancesAreRoundedToCentsAndAnUnreadableFigureBlanksThem() throws Exception {
        Activity home = Device.start();
        View person = login(home, "demo", "demo123");
        assertTrue(Device.await(() -> !"0".equals(text(person, R.id.acount_amount_3))));
        Fragment fragment = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("FragmentPerson");
        // Feeds a reply to the fragment's initDataInfo handler: 1234.565 rounds half up to
        // 1234.57, 0.004 to 0.00, and 1234.561 to 1234.56.
        HomeRulesTest.answer(fragment, "initDataInfo", "{\"balance\":\"1234.565\",\"frozenBalance\":\"0.004\",\"availableBalance\":\"1234.561\"}");
        assertEquals("1234.57", text(person, R.id.acount_amount_1));
        assertEquals("0.00", text(person, R.id.acount_amount_2));
        assertEquals("1234.56", text(person, R.id.acount_amount_3));
        // An empty balance, a null frozen amount and a missing available amount blank all three
        // fields.
        HomeRulesTest.answer(fragment, "initDataInfo", "{\"balance\":\"\",\"frozenBalance\":null}");
        for (int id : new int[]{R.id.acount_amount_1, R.id.acount_amount_2, R.id.acount_amount_3}) {
            assertEquals("", text(person, id));
        }
    }

    @Test
    public void settingsGoBackAndLogOut() {
        Activity home = Device.start();
        View person = login(home, "demo", "demo123");
        Activity setting = open(home, person.findViewById(R.id.person_setting_btn));
        // This tap closes settings while the user stays stored.
        Device.tap(setting.findViewById(2131165225));
        assertTrue(setting.isFinishing());
        assertTrue(LocalStorage.getUserinfo() != null);

        setting = open(home, person.findViewById(R.id.person_setting_btn));
        // Clear cache opens a confirmation screen instead of clearing at once.
        assertTrue(open(setting, setting.findViewById(R.id.clearCache)) instanceof ClearConfirmActivity);
        // Logging out removes the stored user and closes settings, and back on home the person tab
        // returns to the logged-out header.
        Device.tap(setting.findViewById(R.id.logout));
        assertTrue(setting.isFinishing());
        assertNull(LocalStorage.getUserinfo());
        Device.back(home);
        assertEquals(View.VISIBLE, person.findViewById(R.id.unlogin_header).getVisibility());
        assertEquals(View.GONE, person.findViewById(R.id.login_header).getVisibility());
    }

    @Test
    public void clearCacheEmptiesTheImageCacheAndTheContractFolder() throws Exception {
        Activity home = Device.start();
        File images = FileUtil.getCacheDir("xUtils_img");
        long[] settled = {0, 0}; // the home tab's pictures: a count that has not changed for 1.5 s
        // Waits, for up to 20 s, until the image count is nonzero and has not changed for 1.5 s,
        // so downloads still in flight do not refill the folder after clearing.
        assertTrue(Device.await(() -> {
            int n = images.list() == null ? 0 : images.list().length;
            if (n != settled[0]) {
                settled[0] = n;
                settled[1] = System.currentTimeMillis();
            }
            return n > 0 && System.currentTimeMillis() - settled[1] > 1500;
        }, 20000));
        // Puts a small PDF into the app's folder on external storage to check that clearing
        // removes it.
        File pdfs = new File(Environment.getExternalStorageDirectory(), "liangdawang");
        pdfs.mkdirs();
        File pdf = new File(pdfs, "HT-WHEAT-01.pdf");
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4".getBytes());

        Activity setting = open(home, personTab(home).findViewById(R.id.setting_btn));
        Activity confirm = open(setting, setting.findViewById(R.id.clearCache));
        // Cancel closes only the confirmation and leaves both folders as they were.
        Device.tap(confirm.findViewById(R.id.clearCancel));
        assertTrue(confirm.isFinishing());
        assertTrue(pdf.exists());
        assertTrue(images.list().length > 0);

        confirm = open(setting, setting.findViewById(R.id.clearCache));
        // Confirming deletes the PDF and the image cache and closes the confirmation, while
        // settings stays open.
        Device.tap(confirm.findViewById(R.id.clearOk));
        assertTrue(confirm.isFinishing());
        assertFalse(pdf.exists());
        assertTrue(images.list() == null || images.list().length == 0);
        assertFalse(setting.isFinishing());
    }
}
