package menu;

/**
 * Told by the side menu when a choice is done and the menu should close.
 */
public interface ToggleListener {

    /**
     * @param animate true to slide the menu shut, false to close it at once
     */
    void onToggle(boolean animate);
}
