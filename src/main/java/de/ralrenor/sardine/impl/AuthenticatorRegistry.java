package de.ralrenor.sardine.impl;

import com.burgstaller.okhttp.DispatchingAuthenticator;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Authenticator;

/**
 * Collects the authenticators of a client by the scheme of the challenge they answer ("bearer",
 * "digest", "basic"). The built authenticator answers each challenge with the one registered for
 * its scheme.
 */
public class AuthenticatorRegistry {

    public static final class Builder {
        final Map<String, Authenticator> authenticators = new LinkedHashMap<>();

        public Builder register(String scheme, Authenticator authenticator) {
            authenticators.put(scheme, authenticator);
            return this;
        }

        public DispatchingAuthenticator build() {
            final DispatchingAuthenticator.Builder builder = new DispatchingAuthenticator.Builder();
            for (Map.Entry<String, Authenticator> entry : authenticators.entrySet()) {
                builder.with(entry.getKey(), entry.getValue());
            }
            return builder.build();
        }
    }
}
