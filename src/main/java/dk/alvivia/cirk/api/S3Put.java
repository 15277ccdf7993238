package dk.alvivia.cirk.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * A dummy interface to make retrofit2 happy on S3 upload
 */

public interface S3Put {
    @PUT
    Call<ResponseBody> upload(@Url String url, @Body RequestBody data);
}
