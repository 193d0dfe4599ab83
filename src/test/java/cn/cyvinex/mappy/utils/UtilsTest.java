/*
 * One test types a wrong code on the SMS code screen and expects the server's message as a toast,
 * with the input cleared and the screen left open. The other calls Utils.success directly on
 * hand-built Retrofit responses.
 */
package cn.cyvinex.mappy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wynsbin.vciv.VerificationCodeInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.root.MS_Login_MSMCode_Activity;
import host.Host;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** Utils.success: the envelope check that every server answer goes through. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void failureEnvelopeShowsServerMessage() {
        Host.boot();
        // The code screen is started directly with the phone_number extra, and the backend refuses
        // 000000 for this number.
        Activity code = Host.start(new Intent(RuntimeEnvironment.getApplication(), MS_Login_MSMCode_Activity.class)
                .putExtra("phone_number", "13900000009"));
        // The code view's first child is the EditText that takes the digits; setting six of them
        // submits without any button.
        EditText input = (EditText) ((VerificationCodeInputView) code.findViewById(R.id.ms_login_code_edit_text)).getChildAt(0);
        input.setText("000000");
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        assertFalse(code.isFinishing());
    }

    @Test
    public void errorStatusOrMissingCodeIsNoSuccess() {
        String ok = "{\"ms_code\":1000,\"ms_message\":\"ok\"}";
        // A 2xx response whose body has ms_code 1000 counts as success.
        assertTrue(Utils.success(Response.success(JsonParser.parseString(ok).getAsJsonObject())));
        // The same JSON under HTTP 500 is refused: Response.error leaves body() null and puts the
        // JSON in errorBody.
        assertFalse(Utils.success(Response.error(500, ResponseBody.create(MediaType.get("application/json"), ok))));
        // An empty object, with no ms_code at all, is refused too.
        assertFalse(Utils.success(Response.success(new JsonObject())));
    }
}
