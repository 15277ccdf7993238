/*
 * Asks the user for a start code, checks it with the server and, on success, moves on to the EULA
 * screen. A text watcher keeps the Next button enabled only for codes of 8 to 16 characters. Next
 * starts a ProviderTask, which makes the provider API call off the main thread and reports back
 * through ProviderCallback on the main thread. On success, the provider, the EULA link and the
 * code are saved to preferences, and the saved code prefills the field on later visits.
 */
package dk.alvivia.cirk.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import dk.alvivia.cirk.CIRKApplication;
import dk.alvivia.cirk.R;
import dk.alvivia.cirk.api.CIRKApi;
import dk.alvivia.cirk.api.CIRKProvider;
import dk.alvivia.cirk.api.RetroFitFactory;
import dk.alvivia.cirk.utils.Log;

import retrofit2.Call;
import retrofit2.Response;

import static dk.alvivia.cirk.constants.Constants.PREF_EULA_LINK;
import static dk.alvivia.cirk.constants.Constants.PREF_NAME;
import static dk.alvivia.cirk.constants.Constants.PREF_PROVIDER;
import static dk.alvivia.cirk.constants.Constants.PREF_START_CODE;

public class ChallengeFragment extends Fragment {

    private static final String TAG = "ChallengeFragment";
    private Fragment mFrag;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_challenge, container, false);

        // Hold on to this fragment state
        setRetainInstance(true);

        final SharedPreferences pref =
                getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        final TextView codeInput = rootView.findViewById(R.id.challengeCode);
        final Button nextButton = rootView.findViewById(R.id.challengeButton);
        final TextView statusText = rootView.findViewById(R.id.challengeStatus);
        final ProgressBar progress = rootView.findViewById(R.id.challengeProgress);

        // Rotates about its own centre (pivot 0.5, 0.5) once per second. It repeats forever,
        // and fillAfter keeps the last angle.
        Animation rotate = new RotateAnimation(0.0f, 360.0f,
                                               Animation.RELATIVE_TO_SELF, 0.5f,
                                               Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(1000);
        rotate.setFillAfter(true);
        rotate.setRepeatCount(Animation.INFINITE);
        progress.setAnimation(rotate);

        mFrag = this;

        // Starts disabled; the text watcher enables it once the length is valid.
        nextButton.setEnabled(false);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Bounds are inclusive: 7 characters is rejected with an error, 8 and 16 are
                // accepted, and 17 is rejected.
                if (charSequence.length() < 8 || charSequence.length() > 16) {
                    nextButton.setEnabled(false);
                    codeInput.setError(getString(R.string.uid_length_error));
                }
                else {
                    nextButton.setEnabled(true);
                    codeInput.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do nothing
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusText.setVisibility(View.VISIBLE);
                progress.setProgress(30);
                ProviderTask callProviderEndPoint = new ProviderTask(
                        codeInput.getText().toString(),
                        new ProviderCallback() {
                            @Override
                            public void onSuccess(int code, String provider, String eula) {
                                // Launch EULA fragment
                                Log.d(TAG, "Provider get OK : " + provider);
                                statusText.setVisibility(View.INVISIBLE);
                                progress.setProgress(0);
                                pref.edit().putString(PREF_PROVIDER, provider).apply();
                                pref.edit().putString(PREF_EULA_LINK, eula).apply();
                                // Reads the field again when the answer arrives, so the saved
                                // value is whatever the field holds then, even if it changed while
                                // the call ran.
                                pref.edit().putString(PREF_START_CODE, codeInput.getText().toString()).apply();

                                Fragment nextFragment = new EULAFragment();
                                FragmentTransaction ft =
                                        getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.in_left, R.anim.out_right,
                                                       R.anim.in_right, R.anim.out_left);
                                ft.replace(R.id.process_fragment_holder, nextFragment).
                                        addToBackStack(ChallengeFragment.class.getSimpleName());
                                // The answer may come after the user left the app and the
                                // activity saved its state.
                                ft.commitAllowingStateLoss();
                            }

                            @Override
                            public void onError(int code) {
                                Log.e(TAG, "Provider get Error : " + code);
                                // -1 is the value ProviderTask sends when no HTTP response arrived
                                // at all, so it is shown as a connection problem; every real
                                // status, including 200 with an empty body, is shown as an ID
                                // error.
                                if (code == -1) {
                                    statusText.setText(R.string.provider_error_internet);
                                }
                                else {
                                    statusText.setText(getString(R.string.provider_error_id));
                                }
                                progress.setProgress(0);
                            }
                        }
                );
                callProviderEndPoint.execute();
            }
        });

        // Prefill the start code that was accepted last time
        if (pref.contains(PREF_START_CODE)) {
            // setText fires the text watcher, so a prefilled code also sets the button state and
            // any length error.
            String startCode = pref.getString(PREF_START_CODE, "");
            Log.d(TAG, "Showing start code: " + startCode);
            codeInput.setText(startCode);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the watcher returned by CIRKApplication.getRefWatcher.
        CIRKApplication.getRefWatcher(getContext()).watch(this);
    }


    /**
     * Outcome of ProviderTask; both methods are called from onPostExecute on the main thread.
     */
    private interface ProviderCallback {
        void onSuccess(int code, String provider, String eula);

        void onError(int code);
    }

    /**
     * Returns the HTTP status from doInBackground, or null when the call threw. The response
     * itself is kept in a field so onPostExecute can read its body; AsyncTask runs onPostExecute
     * on the main thread after doInBackground finishes, so the field written there is visible.
     */
    private class ProviderTask extends AsyncTask<Void, Integer, Integer> {

        private final String TAG = ProviderTask.class.getSimpleName();
        private String mUID;
        private ProviderCallback mCallback;
        private Response<CIRKProvider> response;

        public ProviderTask(String uid, ProviderCallback callback) {
            mUID = uid;
            mCallback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Builds a fresh service for every call through RetroFitFactory.create(null) and
            // Retrofit's create.
            CIRKApi service = RetroFitFactory.create(null).create(CIRKApi.class);
            response = null;
            Call<CIRKProvider> call = service.getProvider(mUID);
            try {
                // execute is Retrofit's blocking call, which is allowed here because
                // doInBackground runs on a worker thread; a network failure throws and leaves
                // response null.
                response = call.execute();
            }
            catch (Exception e) {
                Log.e(TAG, "Could not execute API call : " + e.getMessage());
            }
            if (response != null) {
                return response.code();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Example: no network gives a null code and onError(-1); 200 with a body gives
            // onSuccess; 200 with an empty body, or 404, gives onError with that code.
            if (code == null) {
                mCallback.onError(-1);
            }
            else if (code == HttpURLConnection.HTTP_OK && response.body() != null) {
                mCallback.onSuccess(code, response.body().provider, response.body().eula);
            }
            else {
                mCallback.onError(code);
            }
        }
    }
}
