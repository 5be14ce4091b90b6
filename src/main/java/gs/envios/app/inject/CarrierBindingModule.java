/*
 * Base Guice module for declaring carriers. configure sets up a map from carrier name to resource
 * id and a named set of carriers excluded from the server, then calls the subclass hook, whose
 * addCarrier calls fill both. Each name and each alias also gets its own @Named String binding
 * whose value is the name itself.
 */
package gs.envios.app.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import java.util.HashSet;
import java.util.Set;

public abstract class CarrierBindingModule extends AbstractModule {

	private MapBinder<String, Integer> carrierNames;
	private Set<String> notAllowedOnServer;

	@Override
	public void configure() {
		carrierNames = MapBinder.newMapBinder(binder(), String.class, Integer.class);
		// Must exist before configureCarriers runs, because CarrierOption writes into it; the
		// binding on the next line hands out this same object.
		notAllowedOnServer = new HashSet<>();
		bind(Key.get(new TypeLiteral<Set<String>>(){}, Names.named("notAllowedOnServer"))).toInstance(notAllowedOnServer);
		configureCarriers();
	}

	protected CarrierOptionSetter addCarrier(String name, int titleResId) {
		bindCarrierName(name);
		// Reusing a name, or giving an alias equal to another carrier's name, creates two bindings
		// for one key, which Guice rejects when the injector is built.
		carrierNames.addBinding(name).toInstance(titleResId);
		return new CarrierOption(name);
	}

	protected CarrierOptionSetter addCarrierWithAliases(String name, int titleResId, String... aliases) {
		if (aliases != null) {
			for (String alias : aliases) {
				bindCarrierName(alias);
			}
		}
		return addCarrier(name, titleResId);
	}
	
	private void bindCarrierName(String name) {
		bind(Key.get(String.class, Names.named(name))).toInstance(name);
	}
	
	protected abstract void configureCarriers();

	public interface CarrierOptionSetter {
		CarrierOptionSetter markNotAllowedOnServer();
	}

	class CarrierOption implements CarrierOptionSetter {

		private final String carrierName;

		CarrierOption(String carrierName) {
			this.carrierName = carrierName;
		}

		@Override
		public CarrierOptionSetter markNotAllowedOnServer() {
			notAllowedOnServer.add(carrierName);
			return this;
		}

	}

}
