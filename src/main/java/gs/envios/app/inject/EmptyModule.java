/*
 * A Guice module that adds no bindings; installing it changes nothing.
 */
package gs.envios.app.inject;

import com.google.inject.AbstractModule;

public class EmptyModule extends AbstractModule {
	
	@Override
	protected void configure() {
		
	}
	
}
