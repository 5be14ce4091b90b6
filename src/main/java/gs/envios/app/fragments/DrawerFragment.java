/*
 * Navigation drawer fragment whose clearSelection() leaves the selection unchanged.
 */
package gs.envios.app.fragments;

public class DrawerFragment extends NavigationDrawerFragment {

    @Override
    public void clearSelection() {
        // intentionally does nothing
    }
}
