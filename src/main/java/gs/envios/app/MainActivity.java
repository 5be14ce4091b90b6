package gs.envios.app;

/**
 * The launcher activity; everything it does lives in MainActivityBase.
 */
public class MainActivity extends MainActivityBase {
}
