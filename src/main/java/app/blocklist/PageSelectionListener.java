package app.blocklist;

/**
 * Receives the item id and name of the row chosen for removal.
 */
public interface PageSelectionListener {
    void onPageSelected(int itemId, String name);
}
