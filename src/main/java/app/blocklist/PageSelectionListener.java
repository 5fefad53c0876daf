package app.blocklist;

/**
 * Receives the selected page position together with a contact id.
 */
public interface PageSelectionListener {
    void onPageSelected(int position, String contactId);
}
