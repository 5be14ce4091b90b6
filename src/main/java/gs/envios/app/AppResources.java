/*
 * Gives the generated styleable arrays a fixed home under gs.envios.app through a holder class;
 * neither class can be instantiated.
 */
package gs.envios.app;

import gs.envios.app.ww.R;

/**
 * Attribute arrays read by index; the indexes follow R's (sorted) attribute order.
 */
public final class AppResources {

    public static final class Styleable {
        public static final int[] TrackerService = R.styleable.TrackerService;
        public static final int[] ToolbarTheme = R.styleable.ToolbarTheme;

        private Styleable() {
        }
    }

    private AppResources() {
    }
}
