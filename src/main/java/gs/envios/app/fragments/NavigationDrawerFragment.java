/*
 * Drives the app's navigation drawer. It builds a NavigationView from three menus, routes item
 * taps to the main activity or to other activities, and recolors its header and items when a
 * ColorChangeListener tint arrives. The navigationView and headerView fields are only set once the
 * view exists, so onTintChanged and menu checking depend on onViewCreated having run first.
 * Subclasses supply clearSelection.
 */
package gs.envios.app.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import gs.envios.app.AboutActivity;
import gs.envios.app.ConfigActivity;
import gs.envios.app.MainActivity;
import gs.envios.app.base.BaseDialogFragment;
import gs.envios.app.ww.R;
import gs.util.AppUtils;

/**
 * The fragment, loaded into the drawer navigation
 */
public abstract class NavigationDrawerFragment extends BaseDialogFragment
        implements NavigationView.OnNavigationItemSelectedListener, ColorChangeListener {

    protected NavigationView navigationView;
    private View headerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigationView v = (NavigationView) inflater.inflate(R.layout.drawer, container, false);

        // The three menus are appended in order into the same view: top, then middle, then bottom.
        v.inflateMenu(R.menu.drawer_top);
        v.inflateMenu(R.menu.drawer_middle);
        v.inflateMenu(R.menu.drawer_bottom);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigationView = (NavigationView) view.findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        // The first header view is the one that takes the tint as its background.
        headerView = navigationView.getHeaderView(0);
    }

    /**
     * headerView is set in onViewCreated(View, Bundle), so this must not run before the view exists. Pressed
     * items are white, checked ones take the tint, all others are black.
     */
    @Override
    public void onTintChanged(int themeResId, ColorStateList tint) {
        int color = tint.getDefaultColor();
        // The colors line up with tintStates by position.
        ColorStateList colors = new ColorStateList(tintStates,
                new int[]{Color.WHITE, color, Color.BLACK});
        headerView.setBackgroundColor(color);
        navigationView.setItemTextColor(colors);
        navigationView.setItemIconTintList(colors);
    }

    /**
     * A ColorStateList uses the first state set that matches, so pressed wins over checked. The
     * empty set matches everything and must stay last.
     */
    private static final int[][] tintStates = {
            {android.R.attr.state_pressed}, // pressed
            {android.R.attr.state_checked}, // checked
            {}, // default
    };

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Assumes the host activity is a MainActivity.
        final MainActivity main = (MainActivity) getActivity();

        switch (item.getItemId()) {
            case R.id.drawer_codes:
                main.showCodesList(false);
                closeDrawer();
                break;
            case R.id.drawer_archived:
                main.showCodesList(true);
                closeDrawer();
                break;
            case R.id.drawer_feedback:
                AboutActivity.sendFeedback(main);
                closeDrawer();
                break;
            case R.id.drawer_rate:
                AppUtils.rateApp(main);
                closeDrawer();
                break;
            case R.id.drawer_service_status:
                main.showFragment(ServiceStatusFragment.newInstance());
                closeDrawer();
                break;
            case R.id.drawer_config:
                startActivity(new Intent(main, ConfigActivity.class));
                closeDrawer();
                break;
            // Unlike the other items, About leaves the drawer open.
            case R.id.drawer_about:
                startActivity(new Intent(main, AboutActivity.class));
                break;
            default:
                throw new IllegalArgumentException("unknown item: " + item);
        }
        // Returning false tells NavigationView not to mark the tapped item as selected.
        return false;
    }

    public void closeDrawer() {
        // Looks up the DrawerLayout in the activity's view tree, not in this fragment's view.
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer);
        drawer.closeDrawers();
    }

    public void setCheckedMenuItem(int itemId) {
        // Calls made before the view is created are ignored.
        if (navigationView != null) {
            navigationView.setCheckedItem(itemId);
        }
    }

    public abstract void clearSelection();
}
