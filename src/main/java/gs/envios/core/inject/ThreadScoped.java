package gs.envios.core.inject;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Thread-scoped providers are treated as singletons within the thread in which they are constructed.
 * They're constructed once on first use, and used that way for the lifetime of the thread.
 */
@ScopeAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface ThreadScoped {}
