/*
 * Service-provider hook that returns a Guice module binding the given TrackersService key.
 */
package gs.envios.core.inject.spi;

import com.google.inject.Key;
import com.google.inject.Module;

import gs.envios.core.trackers.TrackersService;

public interface EntryPoint {
    public Module getTrackersModule(Key<TrackersService> key);
}
