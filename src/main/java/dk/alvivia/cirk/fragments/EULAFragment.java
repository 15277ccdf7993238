/*
 * Shows the EULA text with the provider's link filled in, and a checkbox that gates the OK button.
 * Toggling the checkbox saves the acceptance flag. OK checks which required permissions are still
 * missing. If none are missing, it goes straight to UserInfoFragment. Otherwise a dialog lists
 * them, its Yes button requests them, and the permission result callback then moves on.
 */
package dk.alvivia.cirk.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import dk.alvivia.cirk.CIRKApplication;
import dk.alvivia.cirk.R;
import dk.alvivia.cirk.constants.Constants;
import dk.alvivia.cirk.utils.Links;
import dk.alvivia.cirk.utils.Log;
import dk.alvivia.cirk.utils.Permissions;

import static dk.alvivia.cirk.constants.Constants.PREF_EULA_ACCEPT;
import static dk.alvivia.cirk.constants.Constants.PREF_NAME;

public class EULAFragment extends Fragment {

    private static final String TAG = "EULAFragment";
    /**
     * Passed with the permission request; the result callback does not check it.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private SharedPreferences mPref;
    private Fragment mFrag;
    private AlertDialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_eula, container, false);
        setRetainInstance(true);

        mPref = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mFrag = this;

        TextView eulaText = rootView.findViewById(R.id.eulaText);
        // The string resource holds a "_link" placeholder, which is replaced by the value from
        // Links.getEulaLink before the HTML is parsed.
        String text = getString(R.string.eula_text).replace("_link", Links.getEulaLink(getContext()));
        // The two-argument fromHtml exists only from API 24 (N); older devices use the deprecated
        // one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            eulaText.setText(Html.fromHtml(text));
        }
        else {
            eulaText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        }
        eulaText.setLinksClickable(true);
        eulaText.setClickable(true);
        eulaText.setMovementMethod(LinkMovementMethod.getInstance());

        final Button okButton = rootView.findViewById(R.id.okButton);
        final CheckBox checkBox = rootView.findViewById(R.id.checkBox);
        // Matches the button to the checkbox's initial state; the listener below handles later
        // changes.
        if (!checkBox.isChecked()) {
            okButton.setEnabled(false);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The flag is written on every toggle, so unticking after ticking stores false
                // again.
                if (b) {
                    mPref.edit().putBoolean(PREF_EULA_ACCEPT, true).apply();
                    Log.d(TAG, "EULA Accept Checked : " + b);
                    okButton.setEnabled(true);
                }
                else {
                    mPref.edit().putBoolean(PREF_EULA_ACCEPT, false).apply();
                    okButton.setEnabled(false);
                    Log.d(TAG, "EULA Accept Checked : " + b);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check permissions
                String[] requiredPermissions =
                        Permissions.listNeededPermissions(getContext(),
                                                          Constants.getRequiredPermissions());

                // Request the missing permissions?
                if (requiredPermissions.length > 0) {
                    String message = getString(R.string.permission_request_text);
                    // Fills the [PERMISSIONS] placeholder with one line per missing permission,
                    // with the platform prefix cut; e.g. "android.permission.READ_PHONE_STATE"
                    // becomes "- READ_PHONE_STATE".
                    StringBuilder permissionsText = new StringBuilder();
                    for (String perm : requiredPermissions) {
                        permissionsText.append(String.format(
                                "- %s\n", perm.replace("android.permission.", "")
                        ));
                    }
                    message = message.replace("[PERMISSIONS]", permissionsText.toString());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // Dismissing the dialog without pressing Yes leaves the user on this screen,
                    // and no request is made.
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.permission_request_title));
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.yes,
                                              new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialogInterface,
                                                                      int i) {
                                                      // Requests the full required list, not only the
                                                      // missing entries; permissions that are already held
                                                      // come back as granted without a prompt.
                                                      requestPermissions(Constants.getRequiredPermissions(),
                                                                         REQUEST_CODE_ASK_PERMISSIONS);
                                                      dialogInterface.dismiss();
                                                  }
                                              });
                    mDialog = builder.create();
                    mDialog.show();
                }
                else {
                    launchNextFragment();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Moves on whatever the request code or the grant results are.
        launchNextFragment();
    }

    /**
     * Replaces this fragment with UserInfoFragment in process_fragment_holder and keeps the step
     * on the back stack. Unlike commitAllowingStateLoss, commit throws if the activity has already
     * saved its state.
     */
    private void launchNextFragment() {
        Fragment nextFragment = new UserInfoFragment();
        FragmentTransaction ft =
                getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_left, R.anim.out_right,
                               R.anim.in_right, R.anim.out_left);
        ft.replace(R.id.process_fragment_holder, nextFragment).
                addToBackStack(EULAFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the watcher returned by CIRKApplication.getRefWatcher.
        CIRKApplication.getRefWatcher(getContext()).watch(this);
    }

}
