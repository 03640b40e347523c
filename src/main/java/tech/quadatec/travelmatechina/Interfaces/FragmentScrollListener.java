package tech.quadatec.travelmatechina.Interfaces;

/**
 * A fragment that follows the scrolling of the main screen.
 */
public interface FragmentScrollListener {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);
}
