/*
 * Checks that the two links on the login screen each open MS_Agreement_Activity with JavaScript
 * enabled and the right page loaded in its WebView. The page helper clicks a link, follows to the
 * new activity and returns its WebView. It also checks that a followed link is loaded in the same
 * view.
 */
package cn.cyvinex.mappy.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import cn.cyvinex.mappy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** The agreement and privacy pages, opened from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class MS_Agreement_ActivityTest {

    @Test
    public void loginScreenOpensAgreementAndPrivacyPages() {
        Host.boot();
        Activity phone = LoginScreens.phoneScreen();
        assertEquals("https://www.service.example/agreement.html", shadowOf(page(phone, R.id.ms_regist_yhxy)).getLastLoadedUrl());
        WebView privacy = page(phone, R.id.ms_regist_ysxy);
        assertEquals("https://www.service.example/privacy.html", shadowOf(privacy).getLastLoadedUrl());
        // A followed link stays inside the page's WebView.
        assertTrue(shadowOf(privacy).getWebViewClient().shouldOverrideUrlLoading(privacy, "https://www.service.example/terms.html"));
        assertEquals("https://www.service.example/terms.html", shadowOf(privacy).getLastLoadedUrl());
    }

    private static WebView page(Activity phone, int link) {
        phone.findViewById(link).performClick();
        Activity page = Host.follow(phone, 5000);
        assertEquals(MS_Agreement_Activity.class, page.getClass());
        WebView web = page.findViewById(R.id.Web_view);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        return web;
    }
}
