package gs.envios.app.fragments;

/**
 * Single method returning a long interval. Its name gives milliseconds as the unit.
 */
public interface IntervalProvider {

    long getIntervalMillis();
}
