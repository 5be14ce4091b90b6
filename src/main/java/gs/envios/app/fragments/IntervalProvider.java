package gs.envios.app.fragments;

/**
 * Supplies the id of the code a screen shows.
 */
public interface IntervalProvider {

    long getCodeId();
}
