/*
 * Presents a name and value from commons NameValuePair instances and from implementors of the http
 * Cookie or Header interfaces, limited to the listed package prefixes.
 */
package java.mixins.fusionreactor.api.httpclient.shared;

import java.mixins.fusionreactor.annotations.ClassMatcher;

@ClassMatcher(
        implementz = {"org/apache/http/cookie/Cookie", "org/apache/http/Header"},
        packageRestraint = {"org/apache/http/", "org/apache/commons/httpclient/"},
        value = "org/apache/commons/httpclient/NameValuePair",
        systemKey = "fr.mixin.httpclient")
public interface NameValuePair {

    String getName();

    String getValue();
}
