/*
 * Adds the trackers and decryption service bindings to the core ones. It also builds the API
 * endpoint URL from two values this module does not bind itself, @EndpointServer and
 * @ProtocolVersion, which another module must supply.
 */
package gs.envios.core.inject;

import com.google.inject.Provides;
import com.google.inject.Singleton;

import gs.envios.core.APIEndpoint;
import gs.envios.core.EndpointServer;
import gs.envios.core.ProtocolVersion;
import gs.envios.core.Remote;
import gs.envios.core.decrypt.DecryptionService;
import gs.envios.core.decrypt.RemoteDecryptionService;
import gs.envios.core.trackers.HttpTrackersService;
import gs.envios.core.trackers.TrackersService;

public abstract class ApiModule extends CoreModule
{
    private final Class<? extends TrackersService> trackersClass;


    public ApiModule()
    {
        // With this default, both the plain and the @Remote TrackersService resolve to
        // HttpTrackersService.
        this(HttpTrackersService.class);
    }

    public ApiModule(Class<? extends TrackersService> trackersClass)
    {
        super();
        this.trackersClass = trackersClass;
    }

    @Override
    protected void configureModule()
    {
        // Only this plain binding is singleton-scoped; the @Remote binding below carries no scope
        // of its own.
        bind(TrackersService.class).to(trackersClass).in(Singleton.class);
        bind(TrackersService.class).annotatedWith(Remote.class).to(HttpTrackersService.class);
        bind(DecryptionService.class).to(RemoteDecryptionService.class).in(Singleton.class);
    }

    /**
     * @param endpointServer something like https://api.server.example
     * @param protocolVersion something like 1
     * @return something like https://api.server.example/api/v1/1
     */
    @Provides @APIEndpoint
    public String provideApiEndpoint(@EndpointServer String endpointServer, @ProtocolVersion int protocolVersion)
    {
        return endpointServer + "/api/v1/" + protocolVersion;
    }

}
