/*
 * Walks ProcessActivity's setup flow one fragment at a time: about, start code, EULA, permissions
 * and user details, ending with the collector service and the run screen. The helpers build the
 * activity, drain the main looper, read the fragment in process_fragment_holder and click buttons.
 * openChallenge and openEula reach the later steps as a user would, so every later test depends on
 * the earlier steps working. The start-code check talks to the stub server started in setUp and
 * answers asynchronously, so those tests poll with waitFor. Results are read back from the
 * Constants.PREF_NAME preferences.
 */
package dk.alvivia.cirk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import dk.alvivia.cirk.constants.Constants;
import dk.alvivia.cirk.fragments.AboutFragment;
import dk.alvivia.cirk.fragments.ChallengeFragment;
import dk.alvivia.cirk.fragments.EULAFragment;
import dk.alvivia.cirk.fragments.UserInfoFragment;
import dk.alvivia.cirk.service.CollectorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about step, the start code, the EULA and the user's details. */
@RunWith(RobolectricTestRunner.class)
public class SetupStepsTest {
    /**
     * Set by open() or by a test's own controller; the view helpers read fragments from it.
     */
    private ProcessActivity activity;
    /**
     * The preferences file the fragments write, kept so each step's stored values can be checked.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The start-code step checks codes against this server, which accepts TestSupport.CODE.
        TestSupport.startStub();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    private void open() {
        activity = Robolectric.buildActivity(ProcessActivity.class).setup().get();
    }

    private Fragment shown() {
        // Fragment transactions and posted work run on the main looper, so it is idled before the
        // current fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.process_fragment_holder);
    }

    /**
     * Unchecked cast to whatever type the caller assigns; a wrong type fails with
     * ClassCastException at the call site.
     */
    private <T> T view(int id) {
        return (T) shown().getView().findViewById(id);
    }

    private void click(int id) {
        ((Button) view(id)).performClick();
        // Idling after the click ensures any fragment change the button starts is done before the
        // next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the start-code step the way the user does, through the about step. */
    private void openChallenge() {
        open();
        click(R.id.okButton);
    }

    /** Opens the EULA step with a start code that the stand-in issued. */
    private void openEula() throws Exception {
        openChallenge();
        ((EditText) view(R.id.challengeCode)).setText(TestSupport.CODE);
        click(R.id.challengeButton);
        // The code check answers asynchronously, so this polls with a 20000 ms limit until the
        // EULA step is showing.
        TestSupport.waitFor(() -> shown() instanceof EULAFragment, 20000);
    }

    private void grant(String... permissions) {
        // The grant applies to the whole application, so every permission check in the test sees
        // it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void aboutOkStoresSeenAndOpensTheStartCode() {
        open();
        assertTrue(shown() instanceof AboutFragment);
        click(R.id.okButton);
        // OK records that the about step was seen before moving to the start code.
        assertTrue(prefs.getBoolean(Constants.PREF_ABOUT_SEEN, false));
        assertTrue(shown() instanceof ChallengeFragment);
    }

    @Test
    public void issuedCodeStoresProviderAndOpensTheEula() throws Exception {
        openEula();
        // The provider is stored as the token for the code, and the code itself is kept as well so
        // it can be prefilled later.
        assertEquals(TestSupport.token(TestSupport.CODE), prefs.getString(Constants.PREF_PROVIDER, null));
        assertEquals(TestSupport.CODE, prefs.getString(Constants.PREF_START_CODE, null));
        String link = prefs.getString(Constants.PREF_EULA_LINK, null);
        // The link comes from the local server, so it points to the loopback address with a port.
        assertTrue(link.startsWith("http://127.0.0.1:"));
        assertTrue(((TextView) view(R.id.eulaText)).getText().toString()
                .contains("EULA"));
    }

    @Test
    public void codeLengthRuleGatesNext() {
        openChallenge();
        EditText code = view(R.id.challengeCode);
        Button next = view(R.id.challengeButton);
        assertFalse(next.isEnabled());
        // Seven characters is one too few: Next stays disabled and the field shows the length
        // error.
        code.setText("1234567");
        assertFalse(next.isEnabled());
        assertEquals(activity.getString(R.string.uid_length_error), code.getError().toString());
        // Eight to sixteen characters enable Next and clear the error; seventeen disables Next
        // again.
        code.setText("12345678");
        assertTrue(next.isEnabled());
        assertNull(code.getError());
        code.setText("1234567890123456");
        assertTrue(next.isEnabled());
        code.setText("12345678901234567");
        assertFalse(next.isEnabled());
    }

    @Test
    public void answerAfterTheAppWasLeftOpensTheEulaOnReturn() throws Exception {
        // The controller is kept so the lifecycle can be driven by hand.
        ActivityController<ProcessActivity> controller = Robolectric.buildActivity(ProcessActivity.class).setup();
        activity = controller.get();
        click(R.id.okButton);
        ((EditText) view(R.id.challengeCode)).setText(TestSupport.CODE);
        ((Button) view(R.id.challengeButton)).performClick();
        // The activity is paused and stopped while the code check is still running, as if the user
        // had left the app.
        controller.pause().stop();
        // Waits until the answer has been stored while the activity is in the background.
        TestSupport.waitFor(() -> prefs.contains(Constants.PREF_PROVIDER), 20000);
        // On return the EULA step must show, even though the answer arrived while the activity was
        // stopped.
        controller.restart().resume();
        assertTrue(shown() instanceof EULAFragment);
    }

    @Test
    public void unknownCodeShowsTheCodeError() throws Exception {
        openChallenge();
        ((EditText) view(R.id.challengeCode)).setText("NOTISSUED1");
        click(R.id.challengeButton);
        final TextView status = view(R.id.challengeStatus);
        // A rejected code keeps the user on the start-code step with the error text and stores no
        // provider.
        TestSupport.waitFor(() -> status.getText().toString()
                .equals(activity.getString(R.string.provider_error_id)), 20000);
        assertTrue(shown() instanceof ChallengeFragment);
        assertFalse(prefs.contains(Constants.PREF_PROVIDER));
    }

    @Test
    public void storedCodeIsPrefilled() {
        // A code stored the way the start-code link stores it fills the field, and at ten
        // characters it enables Next at once.
        prefs.edit().putString(Constants.PREF_START_CODE, "LINKCODE99").apply();
        openChallenge();
        assertEquals("LINKCODE99", ((EditText) view(R.id.challengeCode)).getText().toString());
        assertTrue(((Button) view(R.id.challengeButton)).isEnabled());
    }

    @Test
    public void eulaBoxGatesOk() throws Exception {
        openEula();
        CheckBox box = view(R.id.checkBox);
        Button ok = view(R.id.okButton);
        assertFalse(ok.isEnabled());
        // Ticking the box both enables OK and saves acceptance; unticking undoes both.
        box.setChecked(true);
        assertTrue(ok.isEnabled());
        // A default of false here proves that true was actually written.
        assertTrue(prefs.getBoolean(Constants.PREF_EULA_ACCEPT, false));
        box.setChecked(false);
        assertFalse(ok.isEnabled());
        // A default of true proves that false was written, rather than the key being removed.
        assertFalse(prefs.getBoolean(Constants.PREF_EULA_ACCEPT, true));
    }

    @Test
    public void eulaOkAsksForMissingPermissionsThenOpensUserDetails() throws Exception {
        // Write storage is granted first, so the dialog must list only the other two required
        // permissions.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openEula();
        ((CheckBox) view(R.id.checkBox)).setChecked(true);
        click(R.id.okButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Each missing permission appears by its short name on a "- " line, and the [PERMISSIONS]
        // placeholder must not remain in the message.
        assertTrue(message, message.contains("- READ_PHONE_STATE\n"));
        assertTrue(message, message.contains("- READ_EXTERNAL_STORAGE\n"));
        assertFalse(message, message.contains("WRITE_EXTERNAL_STORAGE"));
        assertFalse(message, message.contains("[PERMISSIONS]"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request covers the whole required set, not only the missing permissions.
        assertArrayEquals(Constants.getRequiredPermissions(), request.requestedPermissions);
        // new int[3] holds three zeros, meaning every permission is granted, which moves the flow
        // on to the user details step.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        assertTrue(shown() instanceof UserInfoFragment);
    }

    @Test
    public void userDetailsStartTheServiceAndTheRunScreen() throws Exception {
        // With every required permission granted, OK on the EULA goes straight to the user details
        // step with no dialog.
        grant(Constants.getRequiredPermissions());
        openEula();
        ((CheckBox) view(R.id.checkBox)).setChecked(true);
        click(R.id.okButton);
        assertTrue(shown() instanceof UserInfoFragment);
        ((EditText) view(R.id.userName)).setText("Ada Lovelace");
        ((EditText) view(R.id.userEmail)).setText("ada@example.org");
        ((EditText) view(R.id.userRef)).setText("REF-42");
        ((EditText) view(R.id.userComment)).setText("odd battery drain");
        // Start saves the four fields, starts CollectorService and opens RunActivity.
        click(R.id.startButton);
        assertEquals("Ada Lovelace", prefs.getString(Constants.PREF_USER_NAME, null));
        assertEquals("ada@example.org", prefs.getString(Constants.PREF_USER_EMAIL, null));
        assertEquals("REF-42", prefs.getString(Constants.PREF_USER_REF, null));
        assertEquals("odd battery drain", prefs.getString(Constants.PREF_USER_COMMENT, null));
        // The recorded service intent is consumed, so the component check applies to the one just
        // started.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(CollectorService.class.getName(), service.getComponent().getClassName());
        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
    }
}
