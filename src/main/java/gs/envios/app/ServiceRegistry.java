/*
 * Builds a ServiceInfo for every entry of an injected map from service key to style resource,
 * reading each service's label, icon, color, category, code pattern and examples from that style.
 * The registry keeps a sorted list, a lookup by key and a lookup by style id. Key lookups use only
 * the text before the first dash and fall back to a default service built from the app theme.
 */
package gs.envios.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import gs.envios.app.ww.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Loads all available trackers
 */
@Singleton
public final class ServiceRegistry {
    /**
     * Returns the text before the first dash, the whole key when there is no dash, or null for
     * null; for example "abc-x-y" gives "abc".
     */
    public static String extractPrefix(String key) {
        return key == null? null : key.split("-", 2)[0];
    }

    /**
     * Stores information about a parcel tracking service
     */
    public static class ServiceInfo implements Comparable {
        public final String key;
        public final String sortName;
        public final String searchText;

        public final int styleResId;
        public final int categoryResId;
        public final String label;

        public final int iconResId;
        public final int color;

        public final boolean hidden;

        public final Pattern codePattern;
        public final String[] examples;
        public final String[] suggestions;
        public final boolean[] optionalFlags;
        public final boolean[] secureFlags;

        /**
         * Kept so loadIcon can resolve the icon later.
         */
        private final Context context;

        public ServiceInfo(Context context, String key, int styleResId) {
            this.key = key;
            this.context = context;

            this.styleResId = styleResId;
            // Attributes are read by position in the TrackerService array and recycled in finally.
            TypedArray a = context.obtainStyledAttributes(styleResId, AppResources.Styleable.TrackerService);
            try {
                categoryResId = a.getResourceId(5, 0);
                label = a.getString(4);
                sortName = a.getString(9);
                searchText = a.getString(10);

                iconResId = a.getResourceId(8, 0);
                color = a.getColor(6, 0);

                hidden = a.getBoolean(7, false);
                
                final Resources res = context.getResources();

                //Optional code pattern, matched case-insensitively
                String clazz = a.getString(2);
                // Without a pattern attribute codePattern stays null.
                codePattern = clazz != null? Pattern.compile(clazz, Pattern.CASE_INSENSITIVE) : null;

                //Look for code examples
                int examplesId = a.getResourceId(3, 0);
                examples = examplesId == 0? null : res.getStringArray(examplesId);

                //Look for suggestions
                int hashesId = a.getResourceId(1, 0);
                suggestions = hashesId == 0? null : res.getStringArray(hashesId);

                // Flag arrays match the examples in length and default to false; in each integer
                // bit value 1 marks its example optional and 2 marks it secure, so 3 sets both.
                // Without examples both arrays are null.
                if(examples != null) {
                    optionalFlags = new boolean[examples.length];
                    secureFlags = new boolean[examples.length];

                    //Look for resource indicating which examples are optional
                    int bits = a.getResourceId(0, 0);
                    if(bits != 0) {
                        int[] bitIds = res.getIntArray(bits);
                        for(int i = 0; i < bitIds.length; i++) {
                            optionalFlags[i] = (bitIds[i] & 1) != 0;
                            secureFlags[i] = (bitIds[i] & 2) != 0;
                        }
                    }
                } else {
                    optionalFlags = secureFlags = null;
                }
            } finally {
                a.recycle();
            }
        }

        /**
         * Suggestions count only when examples exist as well.
         */
        public boolean hasSuggestions() {
            return examples != null && suggestions != null;
        }

        @Override
        public int compareTo(Object another) {
            return compareServices((ServiceInfo)another);
        }

        public Drawable loadIcon() {
            return android.support.v7.content.res.AppCompatResources.getDrawable(context, iconResId);
        }

        /**
         * Default-category services sort after all others, then categories order by resource id,
         * then names ignoring case; for example a default-category service compared with one in
         * another category returns 1.
         */
        public int compareServices(ServiceInfo another) {
            int rc = 0;

            // Compare categories
            if (categoryResId == R.string.service_category_default) {
                if (another.categoryResId != R.string.service_category_default)
                    rc = 1;
            } else if (another.categoryResId == R.string.service_category_default) {
                rc = -1;
            }

            if (rc == 0)
                rc = categoryResId - another.categoryResId;

            if (rc == 0)
                rc = sortName.compareToIgnoreCase(another.sortName);

            return rc;
        }
    }

    private final List<ServiceInfo> services;
    private final Map<String, ServiceInfo> servicesByKey;
    private final SparseArray<ServiceInfo> servicesById;
    private final ServiceInfo defaultService;

    @Inject
    public ServiceRegistry(Context context, Map<String, Integer> factories) {
        services = new ArrayList<>(factories.size());
        servicesByKey = new HashMap<>();
        servicesById = new SparseArray<>(factories.size());
        // The default service has a null key and the app theme, and is kept out of the list and
        // both lookups.
        defaultService = new ServiceInfo(context, null, getAppThemeResId());

        for(Map.Entry<String, Integer> e : factories.entrySet()) {
            ServiceInfo info = new ServiceInfo(context, e.getKey(), e.getValue());
            services.add(info);
            servicesByKey.put(e.getKey(), info);
            // If two keys share a style, the one iterated last stays in the id lookup.
            servicesById.put(info.styleResId, info);
        }

        // Map iteration order is unspecified, so the list is sorted with compareServices.
        Collections.sort(services);
    }

    public ServiceInfo findService(String key) {
        // Null keys and unknown prefixes both resolve to the default service, so this never
        // returns null.
        ServiceInfo s = key != null? servicesByKey.get(extractPrefix(key)) : null;
        return s == null? defaultService : s;
    }

    public List<ServiceInfo> getServices() {
        // Returns the registry's own sorted list.
        return services;
    }

    public ServiceInfo getServiceById(int styleResId) {
        // Returns null for an unknown style id.
        return servicesById.get(styleResId);
    }

    public int getThemeResId(String providerKey) {
        // Unknown or null keys yield the app theme through the default service.
        return findService(providerKey).styleResId;
    }

    public int getAppThemeResId() {
        return R.style.AppTheme;
    }
}
