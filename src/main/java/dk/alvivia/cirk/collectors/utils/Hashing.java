package dk.alvivia.cirk.collectors.utils;

import dk.alvivia.cirk.utils.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class handles creating the hash hex values
 */

public class Hashing {

    /**
     * Upper-case digits indexed by nibble value 0 to 15.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Hashes a string (UTF-8 encoded) using SHA-256.
     *
     * @param string String to be hashed
     * @return The hash hex value or null if input == null
     */
    public static String shaHash(String string) {

        // Returning early keeps null away from the charset overload, which would dereference it.
        if (string == null) {
            return null;
        }

        return shaHash(string, "UTF-8");
    }

    /**
     * Hashes a string using SHA-256. yields 32 byte hash values
     *
     * @param string  String to be hashed
     * @param charset String parameter identifying the character encoding
     * @return The hash hex value of the decoded string
     */

    public static String shaHash(String string, String charset) {

        try {
            // An unknown charset name is logged and yields null.
            return shaHash(string.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            Log.logException(Hashing.class.getCanonicalName(), e);
        }
        return null;
    }

    /**
     * Hashes a byte array using the SHA-256 algorithm
     *
     * @param data The byte array to hash
     * @return a hex representation of the hashed data
     */

    public static String shaHash(byte[] data) {

        if (data == null)
            return null;

        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA256");
            digest.update(data);
        } catch (NoSuchAlgorithmException e) {
            Log.logException(Hashing.class.getCanonicalName(), e);
        }

        return bytesToHex(digest.digest());
    }


    /**
     * A simple utility method that converts a byte array into a hex representation. Each byte will be represented by
     * two hex digits.
     * @param bytes raw byte array
     * @return String containing hex representation of the byte array
     */

    public static String bytesToHex(byte[] bytes) {

        // Two characters per byte, so a 32-byte digest becomes 64 characters.
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // The 0xFF mask turns a signed byte such as -85 into 171 (0xAB), so the high nibble
            // gives 'A' and the low nibble gives 'B'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }


    /**
     * Calculate hash values of each data chunk read from stream using the passed hash algorithms.
     * This can be used for example to calculate both SHA1 and MD5 hash values of the same
     * data in one pass.
     *
     * @param data   InputStream with binary data
     * @param types  One or more hash algorithm strings as input to MessageDigest.getInstance();
     * @return array containing a hex encoded digest for each Hash type passed to the function.
     * @throws NoSuchAlgorithmException If the specified hash algorithm is not supported
     * @throws IOException In case an error occurs reading the data stream.
     */
    public static String[] hash(InputStream data, String... types) throws NoSuchAlgorithmException, IOException {

        // One digest per requested type, all fed the same chunks, so a single pass yields every
        // hash. Results follow the order of types.
        MessageDigest[] digest = new MessageDigest[types.length];
        byte[] buffer = new byte[1024];

        for (int i = 0; i < digest.length; i++) {
            digest[i] = MessageDigest.getInstance(types[i]);
        }

        // The wrapper is never closed here. The caller owns and closes the underlying stream.
        BufferedInputStream stream = new BufferedInputStream(data);
        int j = 0;

        while ((j = stream.read(buffer, 0, buffer.length)) > 0) {
            for (MessageDigest messageDigest : digest) {
                // Only the j bytes just read are fed, so a short final chunk adds no stale bytes
                // from the previous read.
                messageDigest.update(buffer, 0, j);
            }
        }

        String[] digestString = new String[types.length];

        for (int i = 0; i < digest.length; i++) {
            digestString[i] = bytesToHex(digest[i].digest());
        }

        return digestString;
    }

}
