/*
 * Drives the account screens in Robolectric the way a user would, using the shared helpers to
 * type, click and answer dialogs, then checks the outcome on screen and on the server through
 * master-key REST calls. Tests that reach the server launch with keys saved, while the splash, key
 * and missing-key tests launch without them. Each server test makes its own user named from
 * System.nanoTime, so accounts left by earlier runs never collide. Mail links are read back with
 * mailLink to follow verification and reset.
 */
package com.zalveno.flite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Start, keys, sign-up, login, reset, privacy policy, log-out and account deletion. */
public class AccountTest extends FliteTestBase {

    @Test
    public void splashOpensTheLoginFormAfterFiveSeconds() {
        // Saves only the server address, because the splash needs no keys.
        settings(false);
        Splash splash = Robolectric.setupActivity(Splash.class);
        // Idling 4900 ms starts nothing, and the next 100 ms reaches exactly 5000 ms, so the delay
        // is neither shorter nor longer than five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Builds the main screen from the intent the splash fired, so the login button is checked
        // on the screen the user would really see.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.btn_login));
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        settings(false);
        org.robolectric.android.controller.ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Back, then destroying the activity and idling the full five seconds, proves the delayed
        // start is dropped once the splash is gone.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void keysAreSavedThroughTheirDialogs() {
        MainActivity activity = launch(false);
        click(activity.findViewById(R.id.apiKeyImage));
        // Both prompts come in this order, the application ID before the API key, and answer waits
        // for each title in turn.
        answer("Application ID", "flite");
        answer("API Key", "flite-client-key");
        dialog("Restart Required");
        SharedPreferences prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Stored under the same names that settings writes, so a test that saves keys through the
        // dialogs gets the same launch as launch(true).
        assertEquals("flite", prefs.getString("appID", ""));
        assertEquals("flite-client-key", prefs.getString("APIKey", ""));
    }

    @Test
    public void missingKeysStopLoginResetAndSignUp() {
        MainActivity activity = launch(false);
        // Login, reset and sign-up must each refuse with this same text, each under its own title.
        String missing = "API keys missing, tap the key to set API keys";
        click(activity.findViewById(R.id.btn_login));
        assertEquals(missing, alert("Error Logging In"));
        click(activity.findViewById(R.id.btn_forgot));
        assertEquals(missing, alert("Error Retrieving Credentials"));
        click(activity.findViewById(R.id.btn_signup));
        assertEquals(missing, alert("Error Signing Up"));
    }

    @Test
    public void signUpCreatesTheUserAndSendsTheVerificationMail() throws Exception {
        MainActivity activity = launch(true);
        String name = "user" + System.nanoTime();
        // The mixed-case domain is expected back lower-cased in the stored email.
        signUp(activity, name + "@Flite.Example", name, "secret", "secret");
        assertEquals("A user account has been created for " + name + ". Please check your email for verification.", alert("Success!"));
        // The name is unique, so result 0 is the only match.
        JSONObject user = rest("GET", "/users" + where("{\"username\":\"" + name + "\"}"), null).getJSONArray("results").getJSONObject(0);
        assertEquals(name + "@flite.example", user.getString("email"));
        assertTrue(user.has("joinDate"));
        assertFalse(user.getBoolean("emailVerified"));
        // Sign-up leaves nobody logged in; the user has to verify first.
        assertNull(ParseUser.getCurrentUser());

        // The user opens the mailed link, and the email counts as verified.
        java.net.HttpURLConnection link = (java.net.HttpURLConnection) new java.net.URL(mailLink(name + "@flite.example", "Verify")).openConnection();
        // Any status below 400 counts as the link being accepted.
        assertTrue(link.getResponseCode() < 400);
        assertTrue(rest("GET", "/users/" + user.getString("objectId"), null).getBoolean("emailVerified"));
    }

    @Test
    public void signUpRefusesMismatchedPasswordsAndATakenName() throws Exception {
        MainActivity activity = launch(true);
        String name = "user" + System.nanoTime();
        // Only the letter case differs, so the comparison must be case-sensitive, and no account
        // may reach the server.
        signUp(activity, name + "@flite.example", name, "secret", "Secret");
        assertEquals("Passwords don't match!", alert("Error"));
        assertEquals(0, rest("GET", "/users" + where("{\"username\":\"" + name + "\"}"), null).getJSONArray("results").length());

        String[] taken = verifiedUser();
        // A fresh email with a name already taken, so only the name clashes.
        signUp(activity, name + "@flite.example", taken[1], "secret", "secret");
        assertTrue(alert("Error Creating Account").startsWith("Your account could not be created"));
    }

    /**
     * Fills the four fields and taps sign-up without waiting, so each caller follows with alert to
     * collect the result.
     */
    private static void signUp(MainActivity activity, String email, String name, String password, String retype) {
        type(activity.findViewById(R.id.txt_email), email);
        type(activity.findViewById(R.id.txt_signup_username), name);
        type(activity.findViewById(R.id.txt_signup_password), password);
        type(activity.findViewById(R.id.txt_signup_repassword), retype);
        click(activity.findViewById(R.id.btn_signup));
    }

    @Test
    public void verifiedUserLogsInToTheControllerList() throws Exception {
        String[] user = verifiedUser();
        // logIn has already checked the welcome alert and waited for the profile view.
        MainActivity activity = logIn(user);
        assertEquals(user[1], text(activity.findViewById(R.id.text_profileName)));
        String installation = where("{\"userId\":\"" + user[0] + "\"}");
        // The installation is saved in the background, so waitFor polls for up to 20 s until
        // exactly one row carries this user's objectId.
        waitFor(() -> installations(installation) == 1);
    }

    @Test
    public void loginRefusesAnUnverifiedEmailAndAWrongPassword() throws Exception {
        String[] user = verifiedUser();
        // The password stays right; only verification is switched off with the master key.
        rest("PUT", "/users/" + user[0], "{\"emailVerified\":false}");
        MainActivity activity = launch(true);
        type(activity.findViewById(R.id.txt_signin_username), user[1]);
        type(activity.findViewById(R.id.txt_signin_password), user[2]);
        click(activity.findViewById(R.id.btn_login));
        assertEquals("Email has not been verified!", alert("Error Logging In"));

        // The username is still in its field from the first try.
        type(activity.findViewById(R.id.txt_signin_password), "wrong");
        click(activity.findViewById(R.id.btn_login));
        assertTrue(alert("Error Logging In").startsWith("We could not log into your account"));
        // No profile view means the app stayed on the login form.
        assertNull(activity.findViewById(R.id.text_profileName));
    }

    @Test
    public void forgotPasswordSendsTheResetMailOrShowsTheRefusal() throws Exception {
        String[] user = verifiedUser();
        MainActivity activity = launch(true);
        // The success text echoes the address as typed, upper case included, while the mail is
        // looked up under the lower-case address.
        String typed = user[1] + "@FLITE.example";
        click(activity.findViewById(R.id.btn_forgot));
        answer("Enter email to send password reset", typed);
        assertEquals("Password reset email sent to " + typed, alert("Success!"));
        assertNotNull(mailLink(user[1] + "@flite.example", "Password reset"));

        click(activity.findViewById(R.id.btn_forgot));
        answer("Enter email to send password reset", "");
        // An empty answer still reaches the server, and its empty address ends the message as "to
        // .".
        assertTrue(alert("Error").startsWith("We could not send password reset email to ."));
    }

    @Test
    public void privacyPolicyOpensInTheBrowser() {
        MainActivity activity = launch(false);
        click(activity.findViewById(R.id.txt_viewPrivacyPolicy));
        // No browser opens under Robolectric; the started intent is recorded instead.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.app-vendor.example/privacy-policy", intent.getDataString());
    }

    @Test
    public void logOutReturnsToTheLoginForm() throws Exception {
        MainActivity activity = logIn(verifiedUser());
        // Built before log-out: after it, exactly one installation row with this device's id must
        // have userId "0".
        String installation = where("{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\",\"userId\":\"0\"}");
        click(activity.findViewById(R.id.btn_logOut));
        // null because the confirmation has no field; only its positive button is tapped.
        answer("Are you sure you want to log out?", null);
        waitFor(() -> activity.findViewById(R.id.btn_login) != null);
        assertNull(ParseUser.getCurrentUser());
        waitFor(() -> installations(installation) == 1);
    }

    @Test
    public void deleteAccountRemovesTheUserFromTheServer() throws Exception {
        String[] user = verifiedUser();
        MainActivity activity = logIn(user);
        click(activity.findViewById(R.id.txt_deleteAccount));
        answer("Confirm account delete?", null);
        assertEquals("Your account has been deleted", alert("Success!"));
        assertNull(ParseUser.getCurrentUser());
        // rest adds the HTTP status to the body, so a deleted user comes back as 404 rather than
        // as an exception.
        assertEquals(404, rest("GET", "/users/" + user[0], null).getInt("status"));
    }

    /**
     * Rethrows unchecked so it can be used inside the BooleanSupplier that waitFor polls.
     */
    private static int installations(String where) {
        try {
            return rest("GET", "/classes/_Installation" + where, null).getJSONArray("results").length();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
