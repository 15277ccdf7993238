/*
 * Shows the about text with tappable links and a single OK button. Pressing OK records in
 * preferences that the about screen was seen. It then replaces this fragment with
 * ChallengeFragment in process_fragment_holder and keeps the step on the back stack, so Back
 * returns here.
 */
package dk.alvivia.cirk.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.alvivia.cirk.CIRKApplication;
import dk.alvivia.cirk.R;

import static dk.alvivia.cirk.constants.Constants.PREF_ABOUT_SEEN;
import static dk.alvivia.cirk.constants.Constants.PREF_NAME;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the fragment instance across configuration changes such as rotation.
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView aboutText = rootView.findViewById(R.id.aboutText);

        aboutText.setLinksClickable(true);
        aboutText.setClickable(true);
        // LinkMovementMethod is what makes links in the text respond to taps; without it they
        // render but do nothing.
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());

        Button button = rootView.findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences =
                        getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // apply writes asynchronously, so the flag is in memory at once but may reach disk
                // after the transition has started.
                preferences.edit().putBoolean(PREF_ABOUT_SEEN, true).apply();

                Fragment nextFragment = new ChallengeFragment();
                FragmentTransaction ft =
                        getFragmentManager().beginTransaction();
                // The four animations cover entering and leaving, and the reverse pair when the
                // back stack is popped.
                ft.setCustomAnimations(R.anim.in_left, R.anim.out_right,
                                       R.anim.in_right, R.anim.out_left);
                ft.replace(R.id.process_fragment_holder, nextFragment).
                        addToBackStack(ChallengeFragment.class.getSimpleName());
                ft.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the watcher returned by CIRKApplication.getRefWatcher.
        CIRKApplication.getRefWatcher(getContext()).watch(this);
    }
}
