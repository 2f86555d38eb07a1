/*
 * Passes a popup menu choice to HomeFragment.onPopupItemSelected as the stored position and the
 * item's title. It returns true, so the click counts as handled.
 */
package tr.net.lorlabex.facebookanalyzer.fragment;

import android.view.MenuItem;
import android.widget.PopupMenu;

class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener{
    int position;
    HomeFragment home;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        home.onPopupItemSelected(position, item.getTitle().toString());
        return true;
    }
}
