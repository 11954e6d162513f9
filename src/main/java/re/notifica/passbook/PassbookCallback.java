/*
 * Receives requests for the front or back view, and reported errors.
 */
package re.notifica.passbook;

public interface PassbookCallback {

    public void onFrontViewRequested();
    public void onBackViewRequested();
    public void onError(Exception exception);
}
