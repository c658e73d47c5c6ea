/*
 * Runs the account screens end to end under Robolectric against TestBackend, then checks both the
 * UI and the backend's Store. Each test opens a screen from the landing activity, ticks the legal
 * documents through the WebView's JavaScript bridge, types into fields and clicks. It then waits
 * for a toast or a started activity. Replies arrive asynchronously, so checks follow
 * TestBackend.waitFor, and activities the app starts are rebuilt by hand from their intents. The
 * tests rely on accounts already seeded in the backend: a verified Maria as patient 1, an
 * unverified Jose as patient 3, and Carlos with password Carlos1234.
 */
package com.example.denteeth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the class; the helpers below call TestBackend.start() again only to
        // reach its store.
        TestBackend.start();
    }

    // Job 1: read and accept the Terms and the Privacy notice from Register.
    @Test
    public void acceptingBothDocumentsUnlocksCreateAccount() throws Exception {
        // acceptDocument returns the legal page it opened, so the URL that page loaded can be
        // checked here.
        Register register = openFromLanding(R.id.btnLandingRegister, Register.class);
        Activity termsPage = acceptDocument(register, R.id.cardTerms);
        assertEquals("file:///android_asset/legal/terms.html",
                shadowOf((WebView) termsPage.findViewById(R.id.webLegalDocument)).getLastLoadedUrl());

        // With only Terms accepted, the Privacy box stays clear and Create account stays disabled;
        // the button is enabled only once both are accepted.
        assertTrue(((MaterialCheckBox) register.findViewById(R.id.cbTerms)).isChecked());
        assertEquals("Accepted • Version 1.0", text(register, R.id.txtTermsStatus));
        assertFalse(((MaterialCheckBox) register.findViewById(R.id.cbPrivacy)).isChecked());
        assertFalse(register.findViewById(R.id.btnrcreate).isEnabled());

        acceptDocument(register, R.id.cardPrivacy);
        assertEquals("Accepted • Version 1.0", text(register, R.id.txtPrivacyStatus));
        assertTrue(register.findViewById(R.id.btnrcreate).isEnabled());
        assertEquals("Create account", text(register, R.id.btnrcreate));
        assertEquals("Terms and Privacy have been reviewed and accepted.", text(register, R.id.txtAgreementHint));
    }

    // Job 2: a good form creates an unverified patient, prints its code and opens verification.
    @Test
    public void registeringCreatesUnverifiedPatientAndOpensVerification() throws Exception {
        Intent verification = registerThroughScreens("ana.lim@example.com", "09205556666");

        assertEquals(EmailVerificationActivity.class.getName(), verification.getComponent().getClassName());
        JsonObject patient = patient("ana.lim@example.com");
        assertEquals("Ana", Store.text(patient, "firstname"));
        assertEquals("0", Store.text(patient, "email_verified"));
        assertEquals(Store.text(patient, "patient_id"), verification.getStringExtra("patient_id"));
        // The expected mask keeps the first and last letters of the local part: "ana.lim" becomes
        // "a***m".
        assertEquals("a***m@example.com", verification.getStringExtra("masked_email"));
        // activeCode also asserts that exactly one active verify code exists for this address.
        String code = activeCode("ana.lim@example.com", "verify");
        assertTrue(code.matches("[0-9]{6}"));
    }

    // Job 3: a wrong code shows the server's message, Resend issues a new code, the new code verifies.
    @Test
    public void verifyingWithPrintedCodeOpensPrefilledLogin() throws Exception {
        Intent intent = registerThroughScreens("ben.go@example.com", "09207778888");
        String firstCode = activeCode("ben.go@example.com", "verify");
        EmailVerificationActivity screen = Robolectric.buildActivity(EmailVerificationActivity.class, intent).setup().get();

        // The typed code must differ from the real one: if the real code is "000000", "111111" is
        // typed, otherwise "000000".
        type(screen, R.id.txtOtpCode, firstCode.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.btnVerifyEmail).performClick();
        TestBackend.waitFor("wrong-code reply", () -> "Invalid verification code.".equals(toast()));

        // Resend starts disabled on a countdown; advancing the paused main looper 61 seconds runs
        // it out, and the label returns to "Resend code".
        assertFalse(screen.findViewById(R.id.btnResendCode).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Resend code", text(screen, R.id.btnResendCode));
        screen.findViewById(R.id.btnResendCode).performClick();
        TestBackend.waitFor("resend reply", () -> String.valueOf(toast()).startsWith("A new code was sent"));
        String newCode = activeCode("ben.go@example.com", "verify");
        // A new code replaces the first, and Resend is disabled again for a new countdown.
        assertNotEquals(firstCode, newCode);
        assertFalse(screen.findViewById(R.id.btnResendCode).isEnabled());

        type(screen, R.id.txtOtpCode, newCode);
        screen.findViewById(R.id.btnVerifyEmail).performClick();
        Intent login = waitForStarted(screen, "verified reply");
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals("1", Store.text(patient("ben.go@example.com"), "email_verified"));
        Login loginScreen = Robolectric.buildActivity(Login.class, login).setup().get();
        // Login receives the verified e-mail through its intent and shows it in the sign-in field.
        assertEquals("ben.go@example.com", text(loginScreen, R.id.txtlemailorphone));
    }

    // Job 4: a wrong password shows the server's message; phone and password sign in and store the session.
    @Test
    public void signingInStoresSessionAndOpensMainview() throws Exception {
        Login login = openFromLanding(R.id.btnLandingSignIn, Login.class);
        type(login, R.id.txtlemailorphone, "maria.santos@example.com");
        type(login, R.id.txtlpass, "wrong-password");
        login.findViewById(R.id.btnlsignin).performClick();
        TestBackend.waitFor("rejected sign-in", () -> "Incorrect email/phone or password.".equals(toast()));
        // A refused sign-in starts no activity and stores no session.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session().getBoolean("is_logged_in", false));

        // The same account signs in by phone number instead of e-mail.
        type(login, R.id.txtlemailorphone, "09171234567");
        type(login, R.id.txtlpass, "Demo1234");
        login.findViewById(R.id.btnlsignin).performClick();
        Intent next = waitForStarted(login, "sign-in reply");
        assertEquals(Mainview.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(session().getBoolean("is_logged_in", false));
        // The patient id is stored as a string, "1", which is what the fragments read back with
        // getString.
        assertEquals("1", session().getString("patient_id", ""));
        assertEquals("Maria", session().getString("firstname", ""));
        assertEquals("maria.santos@example.com", session().getString("email", ""));
        assertEquals("Welcome Maria", toast());
    }

    // Job 4: an unverified account is sent to verification with a fresh code and no session.
    @Test
    public void unverifiedAccountIsSentToVerification() throws Exception {
        Login login = openFromLanding(R.id.btnLandingSignIn, Login.class);
        type(login, R.id.txtlemailorphone, "jose.reyes@example.com");
        type(login, R.id.txtlpass, "Jose1234");
        login.findViewById(R.id.btnlsignin).performClick();
        Intent next = waitForStarted(login, "sign-in reply");

        assertEquals(EmailVerificationActivity.class.getName(), next.getComponent().getClassName());
        // Jose is seeded as patient 3 with email_verified not set, so sign-in sends him to
        // verification instead of Mainview.
        assertEquals("3", next.getStringExtra("patient_id"));
        assertEquals("jose.reyes@example.com", next.getStringExtra("email"));
        assertTrue(activeCode("jose.reyes@example.com", "verify").matches("[0-9]{6}"));
        assertFalse(session().getBoolean("is_logged_in", false));
        // Login stays open, so backing out of verification returns to it.
        assertFalse(login.isFinishing());
    }

    // Job 5: Forgot password sends a code, Reset password sets the new password with it.
    @Test
    public void resettingPasswordWithPrintedCodeChangesSignIn() throws Exception {
        Login login = openFromLanding(R.id.btnLandingSignIn, Login.class);
        type(login, R.id.txtlemailorphone, "carlos.delacruz@example.com");
        // The e-mail typed on Login is carried to the forgot screen, which is checked next.
        login.findViewById(R.id.txtForgotPassword).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("carlos.delacruz@example.com", text(forgot, R.id.txtResetEmail));
        forgot.findViewById(R.id.btnSendResetCode).performClick();
        Intent resetIntent = waitForStarted(forgot, "reset-code reply");
        String code = activeCode("carlos.delacruz@example.com", "reset");

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetIntent).setup().get();
        // The same rule for picking a code that cannot be the real one.
        type(reset, R.id.txtResetCode, code.equals("000000") ? "111111" : "000000");
        type(reset, R.id.txtNewPassword, "NewSecret9");
        type(reset, R.id.txtConfirmNewPassword, "NewSecret9");
        reset.findViewById(R.id.btnResetPassword).performClick();
        TestBackend.waitFor("wrong-code reply", () -> "Invalid reset code.".equals(toast()));
        // The wrong code leaves the stored password unchanged.
        assertEquals("Carlos1234", Store.text(patient("carlos.delacruz@example.com"), "password"));

        type(reset, R.id.txtResetCode, code);
        reset.findViewById(R.id.btnResetPassword).performClick();
        Intent back = waitForStarted(reset, "reset reply");
        assertEquals(Login.class.getName(), back.getComponent().getClassName());
        // Login is reopened with the e-mail in the prefill_login extra.
        assertEquals("carlos.delacruz@example.com", back.getStringExtra("prefill_login"));
        assertEquals("NewSecret9", Store.text(patient("carlos.delacruz@example.com"), "password"));
    }

    // Register's own checks: a blank field or different passwords give their message and send nothing.
    @Test
    public void invalidRegisterFormsShowTheirMessageAndSendNothing() throws Exception {
        Register register = openFromLanding(R.id.btnLandingRegister, Register.class);
        acceptDocument(register, R.id.cardTerms);
        acceptDocument(register, R.id.cardPrivacy);

        fillRegister(register, "", "Tan", "li.tan@example.com", "09201231234", "Secret1", "Secret1");
        register.findViewById(R.id.btnrcreate).performClick();
        // A blank first name is refused on the device, before any request.
        assertEquals("All fields are required", toast());

        fillRegister(register, "Li", "Tan", "li.tan@example.com", "09201231234", "Secret1", "Secret2");
        register.findViewById(R.id.btnrcreate).performClick();
        // Mismatched passwords are also refused locally; Register keeps its label and starts
        // nothing.
        assertEquals("Passwords do not match", toast());

        assertEquals("Create account", text(register, R.id.btnrcreate));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    // The backend refuses a second account for an e-mail in use; Register stays open with its message.
    @Test
    public void registeringTakenEmailShowsServerMessage() throws Exception {
        Register register = openFromLanding(R.id.btnLandingRegister, Register.class);
        acceptDocument(register, R.id.cardTerms);
        acceptDocument(register, R.id.cardPrivacy);
        // The e-mail differs from the seeded one only in letter case, and the expected message
        // shows the backend still counts it as taken.
        fillRegister(register, "Maria", "Cruz", "Maria.Santos@example.com", "09209990000", "Secret1", "Secret1");
        register.findViewById(R.id.btnrcreate).performClick();
        TestBackend.waitFor("register reply", () -> "An account with this email already exists.".equals(toast()));
        assertFalse(register.isFinishing());
    }

    /**
     * Rebuilding the screen from the captured intent keeps any extras the landing screen set; the
     * assertion fails early if the button opened something else.
     */
    private static <T extends Activity> T openFromLanding(int button, Class<T> screen) {
        MainActivity landing = Robolectric.buildActivity(MainActivity.class).setup().get();
        landing.findViewById(button).performClick();
        Intent intent = shadowOf(landing).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a document from its card, ticks the page's accept box (what the page's script calls) and returns. */
    private static Activity acceptDocument(Register register, int card) throws Exception {
        // The card starts the legal page; Robolectric does not run it, so it is built by hand from
        // the started intent.
        register.findViewById(card).performClick();
        Intent started = shadowOf(register).getNextStartedActivity();
        LegalDocumentActivity page = Robolectric.buildActivity(LegalDocumentActivity.class, started).setup().get();
        WebView web = page.findViewById(R.id.webLegalDocument);
        // The page registers a JavaScript interface under "DeNTeethLegal"; calling its
        // acceptDocument here does what the page's script would do.
        Object bridge = shadowOf(web).getJavascriptInterface("DeNTeethLegal");
        Method accept = bridge.getClass().getMethod("acceptDocument");
        // Needed when the bridge class itself is not public, or invoking its public method fails
        // with IllegalAccessException.
        accept.setAccessible(true);
        // Before the page is laid out (content height 0), the box is refused.
        accept.invoke(bridge);
        // Lets posted work run; the page must still be open, which proves the early accept was
        // refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(page.isFinishing());

        // The WebView is given 3000 px of content and scrolled to the bottom: with an 800 px view
        // it scrolls to 2200, so the visible end meets the content end.
        layOutPage(web, 3000);
        web.scrollTo(0, 3000 - web.getHeight());
        accept.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(page.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself; this hands the
        // page's result code and intent to Register.
        shadowOf(register).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Runs Register's result handling so the checkbox and status text update before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** Robolectric's WebView lays out no page: from now on it reports a page of this height, at scale 1. */
    private static void layOutPage(WebView web, int height) throws Exception {
        // The WebView delegates to its hidden mProvider; swapping it for a proxy over the same
        // interfaces lets two calls be answered here while all others reach the real provider.
        Field field = WebView.class.getDeclaredField("mProvider");
        field.setAccessible(true);
        Object provider = field.get(web);
        field.set(web, Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(),
                (proxy, method, args) -> method.getName().equals("getContentHeight") ? height
                        : method.getName().equals("getScale") ? 1f : method.invoke(provider, args)));
    }

    /** Goes from the landing screen through Register with both documents accepted; returns what it opens. */
    private static Intent registerThroughScreens(String email, String phone) throws Exception {
        Register register = openFromLanding(R.id.btnLandingRegister, Register.class);
        acceptDocument(register, R.id.cardTerms);
        acceptDocument(register, R.id.cardPrivacy);
        fillRegister(register, email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('.')),
                "Lim", email, phone, "Secret1", "Secret1");
        register.findViewById(R.id.btnrcreate).performClick();
        Intent next = waitForStarted(register, "register reply");
        // Register closes itself once the account is created.
        assertTrue(register.isFinishing());
        return next;
    }

    private static void fillRegister(Activity register, String first, String last, String email, String phone,
                                     String password, String confirm) {
        type(register, R.id.txtrfirstname, first);
        type(register, R.id.txtrlastname, last);
        type(register, R.id.txtremail, email);
        type(register, R.id.txtrphone, phone);
        type(register, R.id.txtrpassword, password);
        type(register, R.id.txtrconpassword, confirm);
    }

    private static Intent waitForStarted(Activity activity, String what) {
        // A one-slot array because the lambda cannot assign a local; the intent is stored at once
        // because getNextStartedActivity removes it from the queue.
        Intent[] started = new Intent[1];
        TestBackend.waitFor(what, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String activeCode(String email, String purpose) throws Exception {
        List<JsonObject> rows = TestBackend.start().store.select("email_codes", row ->
                Store.text(row, "email").equals(email) && Store.text(row, "purpose").equals(purpose)
                        && Store.text(row, "status").equals("active"));
        // Exactly one active code is expected, so a resend must retire the earlier code.
        assertEquals(1, rows.size());
        return Store.text(rows.get(0), "code");
    }

    private static JsonObject patient(String email) throws Exception {
        return TestBackend.start().store.find("patients", "email", email);
    }

    private static SharedPreferences session() {
        // The same preferences file that the app's session code and AppointmentHistoryFragment
        // read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Only the latest toast is seen, so waits compare it to one exact message.
        return ShadowToast.getTextOfLatestToast();
    }
}
