/*
 * Checks off the main thread whether the device can reach the app's server, which needs an active
 * connected network and then a 200 answer from the version endpoint. The background step saves the
 * network type in mIsMobile and hands it to the listener in onPostExecute, which AsyncTask runs on
 * the main thread afterwards.
 */
package dk.alvivia.cirk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import dk.alvivia.cirk.api.CIRKApi;
import dk.alvivia.cirk.api.CIRKVersion;
import dk.alvivia.cirk.api.RetroFitFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NetworkTestTask extends AsyncTask<Void, Void, Boolean> {

    private static int HTTP_OK = 200;
    private static int TIMEOUT = 1000;
    private static String TAG = "NetworkTestTask";
    private Context mCtx;
    /**
     * Left null when no network is active, but it is only read when the check succeeded, so the
     * listener then gets true or false.
     */
    private Boolean mIsMobile;
    private NetworkTestListener mCallback;

    public NetworkTestTask(Context ctx, NetworkTestListener callback) {
        this.mCtx = ctx;
        this.mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... empty) {
        ConnectivityManager cm = (ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        Boolean isOk = false;
        if(info != null) {
            if (cm.getActiveNetworkInfo().isConnected()) {

                mIsMobile = false;
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mIsMobile = true;
                }

                final Retrofit retrofit = RetroFitFactory.create(null);
                final CIRKApi api = retrofit.create(CIRKApi.class);

                Call<CIRKVersion> call = api.getVersion();

                try {
                    // execute blocks this background thread until the server answers or the call
                    // fails, and a thrown error counts as disconnected.
                    Response<CIRKVersion> response = call.execute();

                    // Any other status, for example 404 or 500, leaves isOk false.
                    if (response.code() == HTTP_OK) {
                        CIRKVersion version = response.body();
                        Log.d(TAG, "API Version : " + version.version);
                        isOk = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not check version endpoint :" + e.getMessage());
                }


            }
        }
        Log.i(TAG, "isConnected : " + isOk);
        return isOk;
    }

    @Override
    protected void onPostExecute(Boolean isOk) {

        if (isOk) {
            mCallback.onConnected(mIsMobile);
        } else {
            mCallback.onDisconnected();
        }

    }
}
