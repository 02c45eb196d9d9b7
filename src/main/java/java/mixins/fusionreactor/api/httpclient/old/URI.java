/*
 * Declares host, scheme, query, authority, path and port accessors for the class matched as
 * org/apache/commons/httpclient/URI.
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(value = "org/apache/commons/httpclient/URI", systemKey = "fr.mixin.httpclient")
public interface URI {

    String getHost();

    String getScheme();

    String getQuery();

    String getAuthority();

    String getPath();

    int getPort();
}
