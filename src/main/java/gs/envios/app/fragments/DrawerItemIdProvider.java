/*
 * Lets a screen report which navigation drawer item it belongs to.
 */
package gs.envios.app.fragments;

public interface DrawerItemIdProvider {

    int getDrawerItemId();

}
