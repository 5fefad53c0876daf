/*
 * Callback pair reporting a freemium check result and a close event.
 */
package app.blocklist;

public interface ResultListener {
    void onChecked(boolean hasFreemium);

    void onClose();
}
