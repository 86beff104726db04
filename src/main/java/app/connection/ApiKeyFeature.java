/*
 * Pairs an ApiKey with a Feature as a value object whose equality, hash and text form all depend
 * on both fields, so it can serve as a map key or set element.
 */
package app.connection;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class ApiKeyFeature {
    public final ApiKey key;
    public final Feature feature;

    public ApiKeyFeature(ApiKey key, Feature feature) {
        this.key = key;
        this.feature = feature;
    }

    @Override
    public final boolean equals(Object o) {
        // Objects.equal treats two nulls as equal, so pairs whose key or feature is null on both
        // sides still compare equal.
        if (o != null && (o instanceof ApiKeyFeature)) {
            ApiKeyFeature other = (ApiKeyFeature) o;
            if (Objects.equal(key, other.key) && Objects.equal(feature, other.feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal pairs always share a hash
        // code.
        return Arrays.hashCode(new Object[]{key, feature});
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("key", key);
        helper.add("feature", feature);
        return helper.toString();
    }
}
