package cn.cyvinex.mappy.root;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyvinex.mappy.R;

import backend.Backend;
import host.Host;

/** Goes through the login screens from the app's start as a user does (shared by the sign-in tests). */
final class LoginScreens {
    private LoginScreens() {
    }

    /** Launches the app without a stored token: the phone number screen. */
    static MS_Login_PhoneNumber_Activity phoneScreen() {
        // As in a new process: no code requested yet (the sandbox keeps statics between tests).
        MS_Login_PhoneNumber_Activity.lastCodeRequestTime = 0;
        return (MS_Login_PhoneNumber_Activity) Host.follow(Host.launch(), 5000);
    }

    /** Types the text one key at a time, as the keyboard does. */
    static void type(TextView field, String text) {
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Enters the number, commits and follows to the code screen once the stand-in answered. */
    static MS_Login_MSMCode_Activity codeScreen(MS_Login_PhoneNumber_Activity phone, String number) {
        type(field(phone, R.id.ms_login_edit_text), number);
        phone.findViewById(R.id.ms_commit_btn).performClick();
        return (MS_Login_MSMCode_Activity) Host.follow(phone, 10000);
    }

    /** The code screen's input (the VerificationCodeInputView's only child). */
    static EditText codeField(MS_Login_MSMCode_Activity code) {
        return (EditText) ((android.view.ViewGroup) code.findViewById(R.id.ms_login_code_edit_text)).getChildAt(0);
    }

    /** Types the code the stand-in sent and hands the code screen's result back to the phone screen. */
    static Activity signIn(MS_Login_PhoneNumber_Activity phone, MS_Login_MSMCode_Activity code, String number) {
        type(codeField(code), Backend.start().smsCode(number));
        Host.waitFor(code::isFinishing, 10000);
        returnResult(code, phone);
        return Host.follow(phone, 5000);
    }

    /** Delivers the finished activity's result to the activity that started it for a result. */
    static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
