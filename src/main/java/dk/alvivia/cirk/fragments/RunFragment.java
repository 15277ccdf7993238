/*
 * Shows the run's progress from CollectorService's status broadcasts. The view registers a local
 * receiver for ACTION_STATUS when it is built and drops it when the view goes. The receiver
 * rewrites the status text and the progress bar from each broadcast's extras. Collecting and
 * uploading leave Cancel shown, while done, cancelled or any other state ends the run on screen by
 * hiding it. Cancel sends a local ACTION_CANCEL, which the service's own receiver turns into a
 * flag.
 */
package dk.alvivia.cirk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.alvivia.cirk.CIRKApplication;
import dk.alvivia.cirk.R;
import dk.alvivia.cirk.service.CollectorService;

/**
 * Shows the progress of the run that CollectorService reports, and its outcome. Cancel, shown
 * while the run goes on, asks the service to stop at its next step.
 */
public class RunFragment extends Fragment {

    private TextView mStatus;
    private ProgressBar mProgress;
    private Button mCancel;

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stage = intent.getStringExtra(CollectorService.EXTRA_STAGE);
            mProgress.setProgress(intent.getIntExtra(CollectorService.EXTRA_PROGRESS, 0));
            // A broadcast without a state counts as failed.
            switch (intent.getIntExtra(CollectorService.EXTRA_STATE, CollectorService.STATE_FAILED)) {
                case CollectorService.STATE_COLLECTING:
                    mStatus.setText(getString(R.string.run_collecting, stage));
                    // Returning here keeps Cancel visible while the run goes on; the end states
                    // break instead and reach the line that hides it.
                    return;
                case CollectorService.STATE_UPLOADING:
                    mStatus.setText(getString(R.string.run_uploading, stage));
                    return;
                case CollectorService.STATE_DONE:
                    mStatus.setText(getString(R.string.run_done,
                            intent.getStringExtra(CollectorService.EXTRA_CIRK_ID)));
                    break;
                case CollectorService.STATE_CANCELLED:
                    mStatus.setText(R.string.run_cancelled);
                    break;
                default:
                    mStatus.setText(R.string.run_failed);
                    break;
            }
            // The run has ended
            mCancel.setVisibility(View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_run, container, false);

        mStatus = rootView.findViewById(R.id.runStatus);
        mProgress = rootView.findViewById(R.id.runProgress);
        mCancel = rootView.findViewById(R.id.cancelButton);
        mStatus.setText(R.string.run_started);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled after one press, so each view sends one cancel broadcast. The service
                // then stops before its next collector or upload, not in the middle of one.
                mCancel.setEnabled(false);
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent(CollectorService.ACTION_CANCEL));
            }
        });

        // Only broadcasts sent while this view exists are shown, because LocalBroadcastManager
        // keeps none for a receiver that registers later.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mStatusReceiver, new IntentFilter(CollectorService.ACTION_STATUS));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes, so the receiver stops touching views that no longer
        // exist.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mStatusReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CIRKApplication.getRefWatcher(getContext()).watch(this);
    }
}
