package com.zalveno.flite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.Parse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Steps shared by the tests: the app driven as a user drives it, against the back end that
 * stubs/parse-server/start.sh runs on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FliteTestBase {

    static final String SERVER = "http://127.0.0.1:1337/parse";
    static final File MAIL = new File(System.getenv().getOrDefault("FLITE_RUN", "/tmp/flite-backend"), "mail.jsonl");

    @After
    public void endProcess() throws Exception {
        // Each test is a new process of the app: the Parse SDK keeps its initialization in statics.
        // Its offline queue, never started here, would fail to stop.
        java.lang.reflect.Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** The settings a user makes: the server on this machine and, if asked, the keys. */
    static void settings(boolean keys) {
        android.content.SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("server", SERVER);
        if (keys) {
            prefs.putString("appID", "flite").putString("APIKey", "flite-client-key");
        }
        prefs.commit();
    }

    static MainActivity launch(boolean keys) {
        settings(keys);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void type(View field, String text) {
        field.requestFocus();
        // Robolectric's activity reports the focus that it is told, not the window's.
        shadowOf((android.app.Activity) field.getContext()).setCurrentFocus(field);
        ((EditText) field).setText(text);
    }

    static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Waits for a showing dialog with this title. */
    static AlertDialog dialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for an alert with this title, gives its message and closes it. */
    static String alert(String title) {
        AlertDialog alert = dialog(title);
        alert.dismiss();
        return String.valueOf(shadowOf(alert).getMessage());
    }

    /** Types into the dialog's field, if given, and taps its positive button. */
    static void answer(String title, String input) {
        AlertDialog dialog = dialog(title);
        if (input != null) {
            ((EditText) shadowOf(dialog).getView()).setText(input);
        }
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The server's answer to a master-key request. */
    static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "flite");
        c.setRequestProperty("X-Parse-Master-Key", "flite-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean ok = c.getResponseCode() < 400;
        try (Scanner in = new Scanner(ok ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.hasNext() ? in.next() : "{}").put("status", c.getResponseCode());
        }
    }

    static String where(String json) {
        return "?where=" + java.net.URLEncoder.encode(json);
    }

    /** A user of the server with a verified email: {objectId, username, password}. */
    static String[] verifiedUser() throws Exception {
        String name = "user" + System.nanoTime();
        String id = rest("POST", "/users", "{\"username\":\"" + name + "\",\"password\":\"pw\",\"email\":\"" + name + "@flite.example\"}").getString("objectId");
        rest("PUT", "/users/" + id, "{\"emailVerified\":true}");
        return new String[]{id, name, "pw"};
    }

    /** Logs the user in through the login form and waits for the controller list. */
    static MainActivity logIn(String[] user) {
        MainActivity activity = launch(true);
        type(activity.findViewById(R.id.txt_signin_username), user[1]);
        type(activity.findViewById(R.id.txt_signin_password), user[2]);
        click(activity.findViewById(R.id.btn_login));
        assertEquals("Welcome to Flite!", alert("Success!"));
        waitFor(() -> activity.findViewById(R.id.text_profileName) != null);
        return activity;
    }

    /** Has the controller stand-in report a controller; gives its objectId. */
    static String controller(String guid) throws Exception {
        Process p = new ProcessBuilder("node", "stubs/parse-server/controller.js", guid, "Keg " + guid).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertTrue(out, p.waitFor() == 0);
        return out;
    }

    /** Links the controller and the user both ways, as the add job does. */
    static void link(String userId, String controllerId) throws Exception {
        rest("PUT", "/classes/FliteController/" + controllerId, "{\"userRelations\":{\"__op\":\"AddRelation\",\"objects\":[{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId + "\"}]}}");
        rest("PUT", "/users/" + userId, "{\"controllerRelations\":{\"__op\":\"AddRelation\",\"objects\":[{\"__type\":\"Pointer\",\"className\":\"FliteController\",\"objectId\":\"" + controllerId + "\"}]}}");
    }

    /** The link of the last mail to this address whose subject starts so. */
    static String mailLink(String to, String subject) throws Exception {
        String link = null;
        for (String line : Files.readAllLines(MAIL.toPath())) {
            JSONObject mail = new JSONObject(line);
            if (mail.getString("to").equals(to) && mail.getString("subject").startsWith(subject)) {
                link = mail.getString("link");
            }
        }
        return link;
    }
}
