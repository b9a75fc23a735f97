/*
 * Robolectric tests that run the app's activities against the local StubServer and check both the
 * screens and the forms the app posts. Before each test the server is started, and start returns
 * at once if it is already running. Every recorded form list is also emptied in place, so counts
 * start from zero. received waits for at least one form at a path, while dialog, click and title
 * read and press the latest AlertDialog. Lookups go through Start.search, which types both parts,
 * taps Search and waits for a Result intent or a dialog.
 */
package com.prilador.uprtovehicleownerdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
        for (List<Map<String, String>> forms : StubServer.RECEIVED.values())
            forms.clear();
    }

    /**
     * Waits through Start.idleUntil for about 15 seconds at most. If nothing arrives it still
     * returns the empty list, so a caller's get(0) then fails with IndexOutOfBoundsException. Only
     * the four paths the server registers have a list; any other path gives null and a
     * NullPointerException inside the wait.
     */
    private static List<Map<String, String>> received(final String path) throws Exception {
        Start.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StubServer.RECEIVED.get(path).isEmpty();
            }
        });
        return StubServer.RECEIVED.get(path);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper after the click runs whatever the button's handler posted, such as a
     * started activity or finish(), before the test asserts.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void startShowsTheFormAndPostsTheInstallOnce() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("Vehicle Owner Details", main.getSupportActionBar().getTitle());
        EditText reg1 = main.findViewById(R.id.reg1);
        EditText reg2 = main.findViewById(R.id.reg2);
        // The assertions expect reg1 to be upper-cased and cut to six characters, and reg2 cut to
        // four. For example, up32abc becomes UP32AB and 12345 becomes 1234.
        reg1.setText("up32abc");
        reg2.setText("12345");
        assertEquals("UP32AB", reg1.getText().toString());
        assertEquals("1234", reg2.getText().toString());
        assertEquals("Search", ((Button) main.findViewById(R.id.btn_search)).getText().toString());
        assertEquals("Ad", ((TextView) main.findViewById(R.id.ma_top_ad)).getText().toString());
        assertEquals("com.prilador.uprtovehicleownerdetails", received("/install").get(0).get("pkg"));

        // A second launch after the first one is destroyed must not post /install again. The
        // one-second sleep gives such a post time to arrive before the count is checked. The list
        // still holds the first post because it is cleared only before each test.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(1000);
        assertEquals(1, StubServer.RECEIVED.get("/install").size());
    }

    @Test
    public void offlineStartShowsNoConnectionAndOkCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before setup() because the test expects the dialog as soon as the
        // activity is created, with no further idling.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No Internet Connection", title(dialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyPartsPutAnErrorOnTheirField() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText reg1 = main.findViewById(R.id.reg1);
        EditText reg2 = main.findViewById(R.id.reg2);
        // With both fields empty, only reg1 is expected to get an error. After reg1 is filled, the
        // next tap flags reg2. No dialog at all means neither tap started a lookup.
        main.findViewById(R.id.btn_search).performClick();
        assertNotNull(reg1.getError());
        reg1.setText("UP32AB");
        main.findViewById(R.id.btn_search).performClick();
        assertNotNull(reg2.getError());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void knownNumberIsReportedAndShownThenRateUsOpensTheStore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.search(main, "UP14CD", "5678");
        // The /cache form joins both parts into reg_no and carries the state, not the registering
        // office, as reg_loc.
        Map<String, String> cached = received("/cache").get(0);
        assertEquals("SITA DEVI", cached.get("reg_name"));
        assertEquals("UP14CD5678", cached.get("reg_no"));
        assertEquals("Uttar Pradesh", cached.get("reg_loc"));

        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(Result.class.getName(), result.getComponent().getClassName());
        // REG_AGE is the one label that Result shows but this test does not check.
        String[][] expected = {{Helper.REG_NAM, "SITA DEVI"}, {Helper.REG_NUM, "UP14CD5678"},
                {Helper.REG_DAT, "05-Jul-2019"}, {Helper.REG_CHA, "ME4JF502KK8765432"},
                {Helper.REG_ENG, "JF50E8765432"}, {Helper.REG_CLS, "M-Cycle/Scooter(2WN)"},
                {Helper.REG_FUL, "PETROL"}, {Helper.REG_MAK, "HONDA / ACTIVA 5G"},
                {Helper.REG_FIT, "04-Jul-2034"}, {Helper.REG_INS, "03-Jul-2027"},
                {Helper.REG_RTO, "GHAZIABAD"}, {Helper.REG_STA, "Uttar Pradesh"}};
        for (String[] detail : expected)
            assertEquals(detail[0], detail[1], result.getStringExtra(detail[0]));

        // Here the exit dialog's neutral button opens the store page. In
        // exitDialogClosesOrOpensFeedback, where no search has been done, that button is expected
        // to be hidden.
        main.onBackPressed();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=com.prilador.uprtovehicleownerdetails",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownNumberEndsInDataNotFound() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.search(main, "XX99ZZ", "0000");
        // The stub server answers with its does-not-exist message. The app is expected to turn
        // that into this dialog without starting Result or posting to /cache.
        assertEquals("Data Not Found", title(dialog()));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(StubServer.RECEIVED.get("/cache").isEmpty());
    }

    @Test
    public void resultShowsEachDetailAndTheInterstitialOnBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Result.class)
                .putExtra(Helper.REG_NAM, "RAM KUMAR").putExtra(Helper.REG_STA, "Delhi");
        ActivityController<Result> controller = Robolectric.buildActivity(Result.class, intent).setup();
        String details = ((TextView) controller.get().findViewById(R.id.details)).getText().toString();
        assertTrue(details, details.contains(Helper.REG_NAM + "\nRAM KUMAR"));
        assertTrue(details, details.contains(Helper.REG_STA + "\nDelhi"));
        // shown is a static field of the stub InterstitialAd and keeps its value across tests, so
        // it is reset right before the back press.
        InterstitialAd.shown = false;
        controller.get().onBackPressed();
        assertTrue(InterstitialAd.shown);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void exitDialogClosesOrOpensFeedback() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Fe.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedbackNeedsAMessageThenPostsItWithTheEmail() throws Exception {
        Activity fe = Robolectric.buildActivity(Fe.class).setup().get();
        EditText message = fe.findViewById(R.id.fe_message);
        fe.findViewById(R.id.fe_send).performClick();
        assertNotNull(message.getError());
        message.setText("Works well");
        ((EditText) fe.findViewById(R.id.fe_email)).setText("a@b.example");
        fe.findViewById(R.id.fe_send).performClick();
        Map<String, String> form = received("/feedback").get(0);
        assertEquals("Works well", form.get("fb"));
        assertEquals("a@b.example", form.get("em"));
        // The post and its reply run off the main thread, so the test idles until the callback's
        // toast appears before checking that the success path finished the activity.
        Start.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertTrue(fe.isFinishing());
    }

    @Test
    public void heartbeatPostsTheUid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A Helper is built directly so the heartbeat can be sent without going through any
        // screen. The form must carry the uid, and 1.0 under vn.
        new Helper(main, main).SendHeartBeat("u-42");
        Map<String, String> form = received("/heartbeat").get(0);
        assertEquals("u-42", form.get("uid"));
        assertEquals("1.0", form.get("vn"));
    }
}
