/*
 * Declares the host-name accessor of the matched HttpHost class for typed calls.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(value = "org/apache/http/HttpHost", systemKey="fr.mixin.httpclient")
public interface HttpHost {
	String getHostName();
}
