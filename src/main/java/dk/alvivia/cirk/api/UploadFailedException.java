package dk.alvivia.cirk.api;

/**
 * Just a simple placeholder exception class to have something to throw on error and catch to show
 * on screen that the upload failed.
 *
 */
public class UploadFailedException extends Throwable {
}
