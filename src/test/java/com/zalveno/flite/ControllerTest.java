/*
 * Tests the controller list shown after login, and the config and trend screens that open from a
 * card, in gallons, Fahrenheit and PSI as well as liters, Celsius and kPa. Most tests begin with
 * loggedInWithController, which has a controller reported, links it to a new user both ways, logs
 * in and waits for its card, keeping the ids in fields for the server checks that follow.
 * Conversions are checked with 3.7854 liters per gallon, F = C × 1.8 + 32 and 6.895 kPa per PSI.
 * Open screens are found by fragment type, and loaded waits for the latest dialog to close.
 */
package com.zalveno.flite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The controller list and its cards: add, remove, config and trend, in both unit systems. */
public class ControllerTest extends FliteTestBase {

    /**
     * Set by loggedInWithController or by the test itself, and read by serverController and the
     * relation checks.
     */
    String[] user;
    String guid;
    String controllerId;

    /** A user with one reported controller, linked both ways, logged in with its card shown. */
    MainActivity loggedInWithController() throws Exception {
        user = verifiedUser();
        guid = "G" + System.nanoTime();
        controllerId = controller(guid);
        link(user[0], controllerId);
        MainActivity activity = logIn(user);
        waitFor(() -> cards(activity) == 1);
        return activity;
    }

    /**
     * Gives 0 until an adapter is set, so waitFor can poll before the list has loaded.
     */
    static int cards(MainActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.recyclerViewProfile);
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    static View card(MainActivity activity, int id) {
        // Looks only in the first card, so it is used where one card is shown or where the top
        // card is meant.
        return ((RecyclerView) activity.findViewById(R.id.recyclerViewProfile)).getChildAt(0).findViewById(id);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /** Waits for the last progress dialog to close. */
    static void loaded() {
        // Checks only the most recently shown dialog, so it must be called right after the action
        // that opened the progress dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    JSONObject serverController() throws Exception {
        // Reads the saved row straight from the server to compare it with what the app showed or
        // saved.
        return rest("GET", "/classes/FliteController/" + controllerId, null);
    }

    /**
     * Counts the objects of className in the owner's relation key; for example related("_User",
     * "FliteController", controllerId, "userRelations") counts the users linked from the
     * controller, and users are read from the /users route rather than /classes.
     */
    int related(String className, String ownerClass, String ownerId, String key) throws Exception {
        String relatedTo = "{\"$relatedTo\":{\"object\":{\"__type\":\"Pointer\",\"className\":\"" + ownerClass + "\",\"objectId\":\"" + ownerId + "\"},\"key\":\"" + key + "\"}}";
        return rest("GET", (className.equals("_User") ? "/users" : "/classes/" + className) + where(relatedTo), null).getJSONArray("results").length();
    }

    @Test
    public void listShowsEachLinkedControllerAndRefreshes() throws Exception {
        MainActivity activity = loggedInWithController();
        // The newest controller comes first.
        guid = "G" + System.nanoTime();
        // guid now names the second controller, while controllerId still holds the first.
        String newest = controller(guid);
        rest("PUT", "/classes/FliteController/" + newest, "{\"blackLastLevel\":2.5,\"blackLastTemp\":38.25,\"blackLastPSI\":12}");
        link(user[0], newest);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.simpleSwipeRefreshLayout);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a swipe would call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> cards(activity) == 2);

        View first = ((RecyclerView) activity.findViewById(R.id.recyclerViewProfile)).getChildAt(0);
        assertEquals("Keg " + guid, text(first.findViewById(R.id.txt_controllerListName)));
        assertEquals("Controller ID: " + guid, text(first.findViewById(R.id.txt_controllerListID)));
        assertTrue(text(first.findViewById(R.id.txt_controllerDate)).startsWith("Last Update: "));
        // Readings of 2.5 gal, 38.25 °F and 12 PSI show with one decimal for level and temperature
        // (38.25 as 38.2) and none for pressure.
        assertEquals("Level: 2.5 Gallons", text(first.findViewById(R.id.txt_controllerBlackLevel)));
        assertEquals("Temperature: 38.2 Deg.F", text(first.findViewById(R.id.txt_controllerBlackTemp)));
        assertEquals("Pressure: 12 PSI", text(first.findViewById(R.id.txt_controllerBlackPSI)));
        // Half of the 5 gallon keg: 85 of 170 dp.
        float density = activity.getResources().getDisplayMetrics().density;
        // The fill bar's height is 85 dp in pixels: 85 × density, rounded.
        assertEquals(Math.round(85 * density), first.findViewById(R.id.cv_kegFillLevel).getLayoutParams().height);
    }

    @Test
    public void emptyListHidesTheCardAndOfflineShowsAToast() throws Exception {
        MainActivity activity = logIn(verifiedUser());
        // With no controllers the list card stays hidden once loading has finished.
        loaded();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cv_profileList).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline, so the relaunch shows the toast and loads no
        // cards.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No network connection!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cards(relaunched));
    }

    @Test
    public void addControllerLinksItBothWays() throws Exception {
        user = verifiedUser();
        guid = "G" + System.nanoTime();
        // The controller exists but is not linked, so only the add dialog can link it.
        controllerId = controller(guid);
        MainActivity activity = logIn(user);
        click(activity.findViewById(R.id.btn_addController));
        answer("Add Controller", guid);
        waitFor(() -> cards(activity) == 1);
        assertEquals("Keg " + guid, text(card(activity, R.id.txt_controllerListName)));
        // Both sides of the link are checked: the controller's userRelations and the user's
        // controllerRelations.
        assertEquals(1, related("_User", "FliteController", controllerId, "userRelations"));
        assertEquals(1, related("FliteController", "_User", user[0], "controllerRelations"));
    }

    @Test
    public void addingAnUnknownControllerShowsAToast() throws Exception {
        MainActivity activity = logIn(verifiedUser());
        click(activity.findViewById(R.id.btn_addController));
        answer("Add Controller", "no-such-controller");
        // String.valueOf keeps the check from failing on a null toast text before any toast has
        // appeared.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error retrieving controller from server"));
        assertEquals(0, cards(activity));
    }

    @Test
    public void removeControllerUnlinksItBothWays() throws Exception {
        MainActivity activity = loggedInWithController();
        click(card(activity, R.id.btn_deleteController));
        // null because the confirmation has no field.
        answer("Remove this Flite controller from your controllers?", null);
        waitFor(() -> "Removed Flite controller from your controllers.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, cards(activity));
        assertEquals(0, related("_User", "FliteController", controllerId, "userRelations"));
        assertEquals(0, related("FliteController", "_User", user[0], "controllerRelations"));
    }

    @Test
    public void configLoadsConvertsAndSavesInImperial() throws Exception {
        MainActivity activity = loggedInWithController();
        click(card(activity, R.id.btn_configController));
        loaded();
        assertEquals("Keg " + guid, text(activity.findViewById(R.id.txt_configName)));
        // The stored setpoints show as saved: high level 5.0 gal, low temperature 33.0 °F, and the
        // switches match the stored flags.
        assertEquals("5.0", text(activity.findViewById(R.id.txt_configHiLevel)));
        assertEquals("33.0", text(activity.findViewById(R.id.txt_configLoTemp)));
        assertTrue(((Switch) activity.findViewById(R.id.switch_configLoLevel)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switch_configHiLevel)).isChecked());

        click(activity.findViewById(R.id.metric));
        assertEquals("Level (Liters)", text(activity.findViewById(R.id.levelText)));
        // 5 gal × 3.7854 = 18.927 L shows as 18.9; (45 − 32) / 1.8 = 7.22 °C shows as 7.2; 103.4
        // kPa is about 15 PSI × 6.895.
        assertEquals("18.9", text(activity.findViewById(R.id.txt_configHiLevel)));
        assertEquals("7.2", text(activity.findViewById(R.id.txt_configHiTemp)));
        assertEquals("103.4", text(activity.findViewById(R.id.txt_configHiPSI)));
        // Tapping the unit already shown converts nothing.
        click(activity.findViewById(R.id.metric));
        assertEquals("18.9", text(activity.findViewById(R.id.txt_configHiLevel)));
        // Typing after the switch to metric means the metric values are what get saved.
        type(activity.findViewById(R.id.txt_configName), "Cellar");
        ((Switch) activity.findViewById(R.id.switch_configHiLevel)).toggle();
        click(activity.findViewById(R.id.btn_configSave));
        assertEquals("Updated Flite Controller Configuration", alert("Success!"));

        JSONObject saved = serverController();
        assertEquals("Cellar", saved.getString("name"));
        assertTrue(saved.getBoolean("metricEnabled"));
        assertTrue(saved.getBoolean("blackFliteHiLevelEnable"));
        // The rounded field value is converted back, so 18.9 / 3.7854 ≈ 4.9929 is saved instead of
        // 5, and 7.2 × 1.8 + 32 = 44.96 instead of 45.
        assertEquals(18.9 / 3.7854, saved.getDouble("blackFliteHiLevelSP"), 1e-9);
        assertEquals(7.2 * 1.8 + 32, saved.getDouble("blackFliteHiTempSP"), 1e-9);

        click(activity.findViewById(R.id.btn_configClose));
        assertNull(shown(activity, configFragment.class));
    }

    @Test
    public void configRefusesSetpointsThatAreNotNumbers() throws Exception {
        MainActivity activity = loggedInWithController();
        click(card(activity, R.id.btn_configController));
        loaded();
        // An empty high temperature must block the switch to metric: imperial stays checked and
        // nothing is converted.
        type(activity.findViewById(R.id.txt_configHiTemp), "");
        click(activity.findViewById(R.id.metric));
        assertEquals("Every setpoint must be a number.", alert("Error"));
        assertTrue(((RadioButton) activity.findViewById(R.id.imperial)).isChecked());
        assertEquals("5.0", text(activity.findViewById(R.id.txt_configHiLevel)));

        click(activity.findViewById(R.id.btn_configSave));
        // The app's title for this error ends in a comma and a space.
        assertEquals("Every setpoint must be a number.", alert("Error Saving Flite Controller Configuration, "));
        // The latest dialog has closed, so no progress dialog is left behind the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The refused save leaves the server value at 45.
        assertEquals(45, serverController().getDouble("blackFliteHiTempSP"), 0);
    }

    @Test
    public void trendChartsTheReadingsInTheChosenRange() throws Exception {
        MainActivity activity = loggedInWithController();
        click(card(activity, R.id.btn_trendController));
        loaded();
        trendFragment trend = shown(activity, trendFragment.class);
        assertEquals("Keg " + guid, text(activity.findViewById(R.id.txt_trendName)));
        assertEquals("Controller ID: " + guid, text(activity.findViewById(R.id.txt_trendID)));
        SimpleDateFormat day = new SimpleDateFormat("EEE, MMM dd, yyyy");
        // The range shown runs from seven days before today (cal + 1 − 8) to tomorrow, formatted
        // in the default locale.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        assertEquals(day.format(cal.getTime()), text(activity.findViewById(R.id.txt_trendEnd)));
        cal.add(Calendar.DATE, -8);
        assertEquals(day.format(cal.getTime()), text(activity.findViewById(R.id.txt_trendStart)));

        // The stand-in's twelve readings, the level falling a quarter gallon each.
        assertEquals(12, trend.blackLevelEntries.size());
        // The level falls by 0.25 each step, from 5 at index 0 to 5 − 11 × 0.25 = 2.25 at index
        // 11.
        assertEquals(5f, trend.blackLevelEntries.get(0).y, 0);
        assertEquals(2.25f, trend.blackLevelEntries.get(11).y, 0);
        assertEquals(37.5f, trend.blackTempEntries.get(11).y, 0);
        assertEquals(13f, trend.blackPSIEntries.get(11).y, 0);
        // Only the MM/dd part of the last reading's x-axis label is compared, so the time of the
        // run doesn't matter.
        assertEquals(new SimpleDateFormat("MM/dd HH:mm").format(new Date()).substring(0, 5), trend.levelChart.getXAxis().valueFormatter.getFormattedValue(11).substring(0, 5));

        // An end date before today leaves every reading out.
        click(activity.findViewById(R.id.txt_trendEnd));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // cal is now seven days before today.
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(Dialog.BUTTON_POSITIVE));
        // After a pick, the end label is compared in US English.
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US).format(cal.getTime()), text(activity.findViewById(R.id.txt_trendEnd)));
        click(activity.findViewById(R.id.btn_trendRefresh));
        loaded();
        assertEquals(0, trend.blackLevelEntries.size());

        click(activity.findViewById(R.id.btn_trendClose));
        assertNull(shown(activity, trendFragment.class));
    }

    @Test
    public void metricControllerShowsMetricOnCardConfigAndTrend() throws Exception {
        MainActivity activity = loggedInWithController();
        // The server keeps imperial values; with the metric flag set, the card shows 5 gal ×
        // 3.7854 ≈ 18.9 L, (212 − 32) / 1.8 = 100 °C and 10 × 6.895 = 68.95, shown as 68.9 kPa.
        rest("PUT", "/classes/FliteController/" + controllerId, "{\"metricEnabled\":true,\"blackLastLevel\":5,\"blackLastTemp\":212,\"blackLastPSI\":10}");
        // A new launch reloads the list with the changed row.
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> cards(relaunched) == 1);
        assertEquals("Level: 18.9 Liters", text(card(relaunched, R.id.txt_controllerBlackLevel)));
        assertEquals("Temperature: 100 Deg.C", text(card(relaunched, R.id.txt_controllerBlackTemp)));
        assertEquals("Pressure: 68.9 kPa", text(card(relaunched, R.id.txt_controllerBlackPSI)));

        // A decimal comma in the device's language must not reach the fields.
        Locale.setDefault(Locale.GERMANY);
        // With a German default locale the field must still read 18.9 with a dot.
        click(card(relaunched, R.id.btn_configController));
        loaded();
        assertEquals("Temperature (Deg.C)", text(relaunched.findViewById(R.id.temperatureText)));
        assertEquals("18.9", text(relaunched.findViewById(R.id.txt_configHiLevel)));
        click(relaunched.findViewById(R.id.imperial));
        assertEquals("Level (Gallons)", text(relaunched.findViewById(R.id.levelText)));
        // Back in imperial the fields read 5 and 45, with no decimal place.
        assertEquals("5", text(relaunched.findViewById(R.id.txt_configHiLevel)));
        assertEquals("45", text(relaunched.findViewById(R.id.txt_configHiTemp)));
        click(relaunched.findViewById(R.id.btn_configClose));

        click(card(relaunched, R.id.btn_trendController));
        loaded();
        trendFragment trend = shown(relaunched, trendFragment.class);
        // The first trend entries convert 5 gal, 36 °F and 12 PSI to metric; the float entries
        // need a tolerance.
        assertEquals(5 * 3.7854, trend.blackLevelEntries.get(0).y, 1e-4);
        assertEquals((36 - 32) / 1.8, trend.blackTempEntries.get(0).y, 1e-4);
        assertEquals(12 * 6.895, trend.blackPSIEntries.get(0).y, 1e-3);
    }

    @Test
    public void backClosesConfigAndTrend() throws Exception {
        MainActivity activity = loggedInWithController();
        click(card(activity, R.id.btn_configController));
        loaded();
        // System back goes through the dispatcher, and removing the fragment may be posted, so the
        // check waits.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> shown(activity, configFragment.class) == null);
        click(card(activity, R.id.btn_trendController));
        loaded();
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> shown(activity, trendFragment.class) == null);
    }

    @Test
    public void parcelCarriesOnlyNameAndId() {
        // Every field is set so that the copy shows which ones the parcel drops.
        FliteController controller = new FliteController("Keg", "id1", "G1", new Date(), true, false, false, false, 1.0, 2.0, 3.0, true);
        Parcel parcel = Parcel.obtain();
        controller.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        FliteController copy = FliteController.CREATOR.createFromParcel(parcel);
        assertEquals("Keg", copy.name);
        assertEquals("id1", copy.ID);
        // GUID, the unit flag and the readings come back null; only name and ID are carried.
        assertNull(copy.GUID);
        assertNull(copy.metricEnabled);
        assertNull(copy.blackLastLevel);
    }

    @Test
    public void valueFormatterGroupsThousandsWithOneDecimal() {
        // 1234.56 gets a thousands separator and one decimal, "1,234.6", and zero still shows its
        // decimal as "0.0".
        assertEquals("1,234.6", new MyYAxisValueFormatter().getFormattedValue(1234.56f));
        assertEquals("0.0", new MyYAxisValueFormatter().getFormattedValue(0));
    }
}
