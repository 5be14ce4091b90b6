package gs.envios.app.fragments;

/**
 * Supplies a fragment of type android.support.v4.app.Fragment to its caller.
 */
public interface FragmentProvider {

    android.support.v4.app.Fragment getFragment();

}
