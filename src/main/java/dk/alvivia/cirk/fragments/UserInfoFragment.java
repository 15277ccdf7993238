/*
 * Start first saves the four text fields to the app's private preferences, then starts
 * CollectorService and RunActivity. A field left empty is stored as an empty string, not left out.
 */
package dk.alvivia.cirk.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import dk.alvivia.cirk.CIRKApplication;
import dk.alvivia.cirk.R;
import dk.alvivia.cirk.RunActivity;
import dk.alvivia.cirk.service.CollectorService;

import static dk.alvivia.cirk.constants.Constants.PREF_NAME;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_COMMENT;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_EMAIL;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_NAME;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_REF;

/**
 * Last setup screen. Start stores the user's details for MetaCollector, starts CollectorService
 * and opens RunActivity.
 */
public class UserInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes; the view and its listeners
        // are still rebuilt here each time.
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.fragment_user_info, container, false);

        final EditText name = rootView.findViewById(R.id.userName);
        final EditText email = rootView.findViewById(R.id.userEmail);
        final EditText ref = rootView.findViewById(R.id.userRef);
        final EditText comment = rootView.findViewById(R.id.userComment);

        Button button = rootView.findViewById(R.id.startButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences =
                        getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so later reads of these preferences see the new values right away.
                preferences.edit()
                        .putString(PREF_USER_NAME, name.getText().toString())
                        .putString(PREF_USER_EMAIL, email.getText().toString())
                        .putString(PREF_USER_REF, ref.getText().toString())
                        .putString(PREF_USER_COMMENT, comment.getText().toString())
                        .apply();

                // A press while a run's service is still alive starts no second run, because
                // CollectorService ignores starts once its worker exists.
                getActivity().startService(new Intent(getActivity(), CollectorService.class));
                startActivity(new Intent(getActivity(), RunActivity.class));
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CIRKApplication.getRefWatcher(getContext()).watch(this);
    }
}
