/*
 * Declares the Retrofit calls to the upload service, each sending form-encoded fields or a GET and
 * parsing the JSON reply into a response class. A caller first gets an upload id from
 * requestUpload, passes it to requestUploadPart once per chunk, then sends completeUploadPart.
 */
package dk.alvivia.cirk.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CIRKApi {

    @FormUrlEncoded
    @POST("request-upload")
    Call<CIRKUpload> requestUpload(
            @Field("provider") String provider,
            @Field("cirk_id") String cirkId,
            @Field("filename") String filename,
            @Field("platform") String platform);

    /**
     * Each reply gives the URL to PUT the next chunk to, and its offset.
     */
    @FormUrlEncoded
    @POST("request-upload-part")
    Call<CIRKUploadPart> requestUploadPart(
            @Field("provider") String provider,
            @Field("cirk_id") String cirkId,
            @Field("filename") String filename,
            @Field("upload_id") String uploadId,
            @Field("platform") String platform);

    /**
     * Void body: only the HTTP status code of the reply is checked.
     */
    @FormUrlEncoded
    @POST("complete-upload-part")
    Call<Void> completeUploadPart(
            @Field("provider") String provider,
            @Field("cirk_id") String cirkId,
            @Field("filename") String filename,
            @Field("upload_id") String uploadId,
            @Field("platform") String platform);

    @FormUrlEncoded
    @POST("upload-status")
    Call<UploadStatusResponse> uploadStatus(
            @Field("provider") String provider,
            @Field("cirk_id") String cirkId,
            @Field("status") String status);

    /**
     * uid fills the {uid} path segment of the URL.
     */
    @GET("token/android/{uid}")
    Call<CIRKProvider> getProvider(@Path("uid") String uid);

    @GET("latest-version")
    Call<CIRKVersion> getVersion();


    /**
     * Values for the status field of uploadStatus.
     */
    final static public String UPLOADSTATUS_CANCELLED = "cancelled";
    final static public String UPLOADSTATUS_DONE = "done";

}
