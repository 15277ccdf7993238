package dk.alvivia.cirk.api;

import android.content.Context;
import android.util.Base64;

import dk.alvivia.cirk.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import static dk.alvivia.cirk.constants.Constants.API_RETRY_MAX;

/**
 * Class to handle the upload of the file to S3 via the CIRK API - all upload calls blocking, so don't use in UI thread.
 *
 */
public class CirkUploader {
    final private static String TAG = CirkUploader.class.getSimpleName();
    final private String provider;
    final private String cirkId;
    /**
     * userToken is sent as the provider field on every API call, together with cirkId.
     */
    public CirkUploader(String userToken, String cirkId) {
        this.provider = userToken;
        this.cirkId = cirkId;
    }

    /**
     * Takes the file to be uploaded and encrypts it into a temp file, preceded by a Json header line and
     * followed by the HMAC signature.
     *
     * @param context : application context
     * @param inputFile : source file which will be encrypted
     * @param uploadInfo : contains information received from the API call request upload - including encryption keys
     * @return The temp file with the encrypted data.
     * @throws IOException
     * @throws UploadFailedException
     */
    private File encryptDataFile(Context context, File inputFile, CIRKUpload uploadInfo) throws IOException, UploadFailedException {
        // Length of the ciphertext after PKCS5 padding, which always adds 1 to 16 bytes: 100 bytes
        // gives (6+1)*16 = 112, and 32 bytes gives 48. The ciphertext written below has exactly
        // this length.
        long paddedLen = (inputFile.length() / Constant.ENC_BLOCK_SIZE + 1) * Constant.ENC_BLOCK_SIZE;
        // Create input stream to read the original file
        InputStream fin = new FileInputStream(inputFile);
        // A new 16-byte IV for each file, matching the AES block size. It travels in the header.
        byte[] iv = generateRandom(Constant.ENC_BLOCK_SIZE);

        // Create temp file for writing encrypted data to
        File encryptedTmpFile = new File(context.getFilesDir() + "tmp.enc");
        if(encryptedTmpFile.exists()) {
            encryptedTmpFile.delete();
            encryptedTmpFile.createNewFile();
        }
        FileOutputStream fout = new FileOutputStream(encryptedTmpFile);

        // Json cirkEncryption header. Should contain all information needed
        // for the server to be able to verify and finally decrypt the file
        // of data.
        JSONObject cirkEncryption = new JSONObject();
        try {
            cirkEncryption.put("encryption", "AES-CBC-128");
            cirkEncryption.put("mac", "HMAC-SHA1");
            cirkEncryption.put("version", 1);
            cirkEncryption.put("length", paddedLen);
            cirkEncryption.put("IV", Base64.encodeToString(iv, Base64.NO_WRAP));
        } catch (JSONException e) {
            throw new UploadFailedException();
        }
        byte[] header = cirkEncryption.toString().getBytes(Charset.forName("UTF-8"));
        byte[] lineFeed = {(byte) '\n'};
        fout.write(header); // write out file as verbatim Json text.
        fout.write(lineFeed); // write a byte to line-feed

        // A key length AES rejects makes c.init throw InvalidKeyException, which is turned into
        // UploadFailedException.
        byte[] key = Base64.decode(uploadInfo.encryptionKey, Base64.DEFAULT);
        byte[] mac = Base64.decode(uploadInfo.macKey, Base64.DEFAULT);
        Cipher c;

        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            Mac m = Mac.getInstance("HmacSHA1");
            IvParameterSpec ivPS = new IvParameterSpec(iv);
            SecretKeySpec sKey = new SecretKeySpec(key, "AES");
            SecretKeySpec macKeySpec = new SecretKeySpec(mac, "HmacSHA1");

            c.init(Cipher.ENCRYPT_MODE, sKey, ivPS);
            m.init(macKeySpec);

            // The HMAC covers the header line and all of the ciphertext
            m.update(header);
            m.update(lineFeed);

            byte[] buffer = new byte[1024];
            int i;
            while ((i = fin.read(buffer)) > 0) {
                // update may return null while less than one 16-byte block is buffered; those
                // bytes come out of a later update or doFinal.
                byte[] enc_block = c.update(buffer, 0, i);
                if (enc_block != null) {
                    fout.write(enc_block);
                    m.update(enc_block);
                }
            }

            // Flushes the buffered bytes plus padding. They must enter the MAC before m.doFinal
            // and be written before the tag, so the tag stays last.
            byte[] pad_block = c.doFinal();
            m.update(pad_block);
            // ... and append the HMAC signature
            byte sig_data[] = m.doFinal();

            fout.write(pad_block);
            fout.write(sig_data);

            return encryptedTmpFile;
        } catch (NoSuchAlgorithmException e) {
            Log.logException(TAG, e);
            throw new UploadFailedException();
        } catch (NoSuchPaddingException e) {
            Log.logException(TAG, e);
            throw new UploadFailedException();
        } catch (BadPaddingException e) {
            Log.logException(TAG, e);
            throw new UploadFailedException();
        } catch (IllegalBlockSizeException e) {
            Log.logException(TAG, e);
            throw new UploadFailedException();
        } catch (InvalidKeyException e) {
            Log.logException(TAG, e);
            throw new UploadFailedException();
        } catch (IllegalStateException e) {
            Log.logException(TAG, e);
            throw new UploadFailedException();
        } catch (InvalidAlgorithmParameterException e) {
            Log.logException(TAG, e);
            throw new UploadFailedException();
        } finally {
            fout.close();
            fin.close();
        }
    }

    /**
     * Generates random initialization vector. Used for CBC mode in block cypher encryption
     *
     * @param nLen : number of bytes the IV must have
     * @return : new random data usable for an IV
     */
    private byte[] generateRandom(int nLen) { // Initialization vector.
        // SecureRandom, since a CBC IV must be unpredictable.
        SecureRandom r = new SecureRandom();
        byte[] tmp = new byte[nLen];
        r.nextBytes(tmp);

        return tmp;
    }

    /**
     * The function to call when retrying a failed http request. Sleeps for a random time between the
     * minimum and maximum retry sleep time.
     *
     * Used to avoid spamming the API with failed requests.
     */
    private void sleepOnRetry() {
        Random r = new Random();
        // nextInt(29000) + 1000 gives 1000..29999 ms. The spread keeps retries from arriving in
        // step. MAX must exceed MIN, or nextInt throws IllegalArgumentException.
        int delayMillis = r.nextInt(Constant.RETRY_SLEEP_MAX_TIME - Constant.RETRY_SLEEP_MIN_TIME) + Constant.RETRY_SLEEP_MIN_TIME;
        try {
            Thread.sleep(delayMillis);
        }catch (Exception e){
            Log.e(TAG, "Could not sleep thread on API retry");
        }
    }

    /**
     * Upload file of just any extension to the server. Will be encrypted with server given key and uploaded.
     * NOTICE : This call is blocking - will not return until whole file has been successfully uploaded or until
     * given up!!!
     * @param context : application context
     * @param filename : name of the file to encrypt and upload. Sent with the upload requests
     * @param inputfile : the file to upload. Will be copied, encrypted and uploaded in parts to S3
     * @param fileEnd : not used
     * @param callback : callback to report progress on (optional)
     * @throws UploadFailedException
     * @throws IOException
     */
    public void uploadFile(Context context, String filename, File inputfile, String fileEnd, UploadCallback callback) throws UploadFailedException, IOException {
        File encryptedData = null;
        InputStream s;
        // A new client for each upload, with no logging interceptor.
        CIRKApi api = RetroFitFactory.create(null).create(CIRKApi.class);

        Log.i(TAG, "Uploading : " + filename);
        CIRKUpload upload = requestUpload(api, filename);

        if (upload == null) {
            throw new UploadFailedException();
        } else {
            CIRKUploadPart part = requestUploadPart(api, filename, upload.uploadId);

            if(part == null){
                Log.e(TAG, "Error requesting upload part for "+filename);
                throw new UploadFailedException();
            }

            // Only an upload starting at offset 0 is handled; there is no resume.
            if (part.offset == 0) {

                Log.d(TAG, "Uploading part : " + part.offset);

                // Encrypt file
                encryptedData = encryptDataFile(context, inputfile, upload);
                s = new FileInputStream(encryptedData);
                ByteArrayOutputStream bs = new ByteArrayOutputStream();  // we need some output

                byte[] buffer = new byte[1024];
                int i = 0, total = 0, sendBuffSize = 0, partNum = 1, status = 0;
                float sum = inputfile.length();
                while ((i = s.read(buffer)) > 0) {
                    // Update progress callback
                    total += i;
                    sendBuffSize += i;
                    bs.write(buffer, 0, i); // buffer everything until we're ready to upload data

                    // Upload chunk on max safe size has been reached
                    if (sendBuffSize > Constant.MAX_API_PART_SIZE) {
                        if (callback != null) {
                            int percent = (int) ((100.0f / sum) * total);
                            callback.onUploadProgress(percent);
                        }
                        // A non-200 after all retries aborts the whole upload.
                        status = uploadPart(bs.toByteArray(), part);
                        Log.w(TAG, "Response for part " + partNum + " = " + status);
                        if (status != 200) {
                            s.close();
                            throw new UploadFailedException();
                        }
                        partNum++;
                        bs.reset();
                        // A new part, with its own url, is requested after every stored part.
                        part = requestUploadPart(api, filename, upload.uploadId);
                        if (part == null) {
                            Log.e(TAG, "Error requesting upload part for " + filename);
                            s.close();
                            throw new UploadFailedException();
                        }
                        Log.i(TAG, "Next part offset : " + part.offset);
                        sendBuffSize = 0;
                    }
                }
                s.close();
                // Upload last little bit of file (only if data to upload)
                if(bs.toByteArray().length > 0)
                    status = uploadPart(bs.toByteArray(), part);
                // The temp file is removed before completion, whatever the status.
                if(encryptedData.delete()){
                    Log.d(TAG, encryptedData.getName() + " : deleted ok");
                }else{
                    Log.e(TAG, encryptedData.getName() + " : error removing");
                }

                // status comes from the tail PUT. If no tail was left, it still holds the 200 of
                // the last full part.
                if (status == 200) {
                    Log.d(TAG, "Complete S3 upload");
                    requestCompletePart(api, filename, upload.uploadId);
                } else {
                    Log.e(TAG, "Could not complete S3 upload");
                    throw new UploadFailedException();
                }
            } else {
                Log.d(TAG, "Wanted offset!? Can't continue! " + part.offset);
                throw new UploadFailedException();
            }
        }
    }

    /**
     * Upload a "part" - that is a chunk of a larger file. Note we don't validate if all part have been uploaded, only
     * if this specific chunk did upload successfully.
     *
     * @param contents : the data to upload
     * @param uploadPart : the upload part data. Will be used for the upload API call
     * @return the last http response code
     */
    private int uploadPart(byte[] contents, CIRKUploadPart uploadPart) {
        // Stays 0 if every attempt ended in IOException.
        int result = 0;
        S3Put upload = RetroFitFactory.create(null).create(S3Put.class);
        RequestBody body = RequestBody.create(null, contents);
        int retries = 0;

        // At most 10 attempts, with a random pause between them but none after the last. That is
        // up to 9 pauses of under 30 s each.
        while (result != 200 && retries < API_RETRY_MAX) {
            retries++;

            // A new Call for each attempt, because a Retrofit Call can be executed only once.
            Call<ResponseBody> resBody = upload.upload(uploadPart.url, body);
            try {
                Log.d(TAG, "Uploading to S3 : " + retries);
                Response<ResponseBody> response = resBody.execute();
                result = response.code();
                if (response.code() != 200) {
                    Log.e(TAG, "Error uploading part to S3:" + response.errorBody());
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception in S3 uploadPart");
                Log.logException(TAG, e);
            }
            if(result != 200 && retries < API_RETRY_MAX)
                sleepOnRetry();
        }
        return result;
    }

    /**
     * Request to complete the upload.
     * @param api  the retrofit CIRK api we're using
     * @param filename the name of the file to upload. Used for upload API end point
     * @param uploadID the upload id we got from the request upload API call
     */
    private void requestCompletePart(CIRKApi api, String filename, String uploadID) throws UploadFailedException {
        int responseCode = 0;
        int retries = 0;

        while (responseCode != 200 && retries < API_RETRY_MAX) {
            Call<Void> resBody = api.completeUploadPart(provider, cirkId, filename, uploadID, Constant.platform);
            Response<Void> response;
            retries++;
            try {
                Log.d(TAG, "requestCompletePart : " + retries);
                response = resBody.execute();
                responseCode = response.code();
                if (response.code() != 200) {
                    Log.e(TAG, "Error sending upload complete part : " + response.errorBody());
                }
            } catch (IOException ex) {
                Log.e(TAG, "Exception in S3 requestCompletePart");
                Log.logException(TAG, ex);
            }
            if(responseCode != 200 && retries < API_RETRY_MAX)
                sleepOnRetry();
        }
        // Unlike requestUpload and requestUploadPart, failure here throws instead of returning
        // null.
        if(responseCode != 200){
            throw new UploadFailedException();
        }
    }

    /**
     * Request upload part from the API
     *
     * @param api : the retrofit CIRK api we will use
     * @param filename : the filename of the file we want to upload
     * @param upload_id : the upload id of the current "slot" we have on the server side.
     * @return the upload part, or null on failure
     */
    private CIRKUploadPart requestUploadPart(CIRKApi api, String filename, String upload_id) { // get part id for upload
        int retries = 0;
        int responseCode = 0;
        Response<CIRKUploadPart> response = null;

        while (responseCode != 200 && retries < API_RETRY_MAX) {

            Call<CIRKUploadPart> resBody = api.requestUploadPart(provider, cirkId, filename, upload_id, Constant.platform);
            retries++;
            try {
                Log.d(TAG, "requestUploadPart : " + retries);
                response = resBody.execute();
                responseCode = response.code();
                if (response.code() != 200) {
                    Log.e(TAG, "Error sending upload request part : " + response.errorBody());
                }
            } catch (IOException ex) {
                Log.e(TAG, "Exception in S3 requestUploadPart");
                Log.logException(TAG, ex);
            }
            if(responseCode != 200 && retries < API_RETRY_MAX)
                sleepOnRetry();
        }
        // null after 10 failed attempts; uploadFile turns this into UploadFailedException.
        if(responseCode != 200) {
            return null;
        }
        else {
            return response.body();
        }
    }

    /**
     * Send the first API request with the file info we want, to get an upload id and the encryption keys.
     *
     * @param api : the retrofit CIRK api
     * @param filename : the name of the file we want to upload
     * @return the upload info, or null on failure
     */
    private CIRKUpload requestUpload(CIRKApi api, String filename) {
        int retries = 0;
        int responseCode = 0;
        Response<CIRKUpload> response = null;
        while (responseCode != 200 && retries < API_RETRY_MAX) {

            Call<CIRKUpload> resBody = api.requestUpload(provider, cirkId, filename, Constant.platform);
            retries++;
            try {
                Log.d(TAG, "requestUpload : " + retries);
                response = resBody.execute();
                responseCode = response.code();
                if (response.code() != 200) {
                    Log.e(TAG, "Error sending upload request: " + response.errorBody());
                }
            } catch (IOException ex) {
                Log.e(TAG, "Exception in S3 requestUpload");
                Log.logException(TAG, ex);
            }
            if(responseCode != 200 && retries < API_RETRY_MAX)
                sleepOnRetry();
        }
        if(responseCode != 200) {
            return null;
        }
        else {
            return response.body();
        }
    }

    /**
     * Update the server with the current upload status. Normally should be done when all data has been
     * uploaded.
     *
     * @param status
     * @throws UploadFailedException
     */
    public void completeUpload(String status) throws UploadFailedException {
        // status is sent as given; CIRKApi defines the cancelled and done values. Only the HTTP
        // code is checked, not the response body.
        CIRKApi api = RetroFitFactory.create(null).create(CIRKApi.class);
        int responseCode = 0;
        int retries = 0;
        Response<UploadStatusResponse> response;

        while (responseCode != 200 && retries < API_RETRY_MAX) {
            Call<UploadStatusResponse> resBody = api.uploadStatus(provider, cirkId, status);
            retries++;
            try {
                Log.d(TAG, "completeUpload : " + retries);
                response = resBody.execute();
                responseCode = response.code();
                if (response.code() != 200) {
                    Log.e(TAG, "Error sending status update request: " + response.errorBody());
                }
            } catch (IOException ex) {
                Log.e(TAG, "Exception in S3 completeUpload");
                Log.logException(TAG, ex);
            }
            if(responseCode != 200 && retries < API_RETRY_MAX)
                sleepOnRetry();
        }
        if(responseCode != 200){
            throw new UploadFailedException();
        }
    }
}
