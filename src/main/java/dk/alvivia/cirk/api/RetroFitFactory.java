package dk.alvivia.cirk.api;

import dk.alvivia.cirk.utils.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A factory for creating the retrofit2 instance with or without an interceptor
 *
 */
public class RetroFitFactory {
    private static String TAG = RetroFitFactory.class.getSimpleName();
    /**
     * Creating a OKhttpClient based retrofit call
     * @param logging : if set, added as interceptor to the okHttp client
     * @return the retrofit object
     */
    public static Retrofit create(Interceptor logging){
        Retrofit.Builder retrofit = new Retrofit.Builder()
                .baseUrl(Constant.BASE_API_URL)
                .addConverterFactory(GsonConverterFactory.create());

        OkHttpClient.Builder httpClient = null;

        try {
            httpClient = getOkHttpClient();
        } catch (NoSuchAlgorithmException e) {
            Log.logException(TAG, e);
        } catch (KeyManagementException e) {
            Log.logException(TAG, e);
        }

        if(logging != null)
            httpClient.addInterceptor(logging);

        try {
            // Values in seconds: 60 to write, 30 to connect, 60 to read. OkHttp applies them per
            // operation, so a whole part may take longer than 60 s.
            httpClient.writeTimeout(Constant.HTTP_WRITE_TIMEOUT, TimeUnit.SECONDS);
            httpClient.connectTimeout(Constant.HTTP_CONNECT_TIMEOUT, TimeUnit.SECONDS);
            httpClient.readTimeout(Constant.HTTP_READ_TIMEOUT, TimeUnit.SECONDS);
        }catch(NullPointerException e){
            Log.e(TAG, "Error setting okHttp timeout settings");
        }

        return retrofit.client(httpClient.build()).build();
    }

    /**
     * Creates the okHttp builder used for the retrofit client
     * @return the okHttp builder pr. reference
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private static OkHttpClient.Builder getOkHttpClient() throws NoSuchAlgorithmException, KeyManagementException {
        return new OkHttpClient.Builder();
    }
}
