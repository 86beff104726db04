// Stand-in for the WebView Flutter plugin's instance manager (not served): native instances known to
// Dart, each under an identifier.
package webview;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class ProxyInstanceRegistry {

    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    private final Map<Long, Object> instances = new HashMap<>();

    public synchronized boolean contains(Object instance) {
        return this.identifiers.containsKey(instance);
    }

    public synchronized long add(Object instance) {
        Long identifier = this.identifiers.get(instance);
        if (identifier == null) {
            // Counts from 0 and holds instances strongly in this stub, unlike the plugin's
            // manager, which holds them weakly.
            identifier = (long) this.identifiers.size();
            this.identifiers.put(instance, identifier);
            this.instances.put(identifier, instance);
        }
        return identifier;
    }

    public synchronized Object get(long identifier) {
        return this.instances.get(identifier);
    }
}
