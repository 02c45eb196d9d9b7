/*
 * Mixes method and URI getters into Apache HTTP request implementations and reads both from the
 * request line, so callers using IFRHttpRequest get plain strings.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
		implementz = "org/apache/http/HttpRequest",
		packageRestraint = "org/apache/http/",
		systemKey = "fr.mixin.httpclient",
		interfaceType = HttpRequest.IFRHttpRequest.class
)
public class HttpRequest
{
	public interface IFRHttpRequest
	{
		@SuppressWarnings("unused")
		String $fr$getMethod();
		@SuppressWarnings("unused")
		String $fr$getUri();
	}

	/**
	 * Declares only the two request-line accessors these getters call; the mapping on each getter
	 * renames it to org.apache.http.RequestLine.
	 */
	private interface Proxy$RequestLine
	{
		String getMethod();

		String getUri();
	}

	public Proxy$RequestLine getRequestLine()
	{
		return null;
	}

	@MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$RequestLine", newName = "org/apache/http/RequestLine")})
	public String $fr$getMethod()
	{
		String method = null;

		Proxy$RequestLine rlp = getRequestLine();
		// A missing request line yields null rather than an exception; $fr$getUri below follows
		// the same rule.
		if (rlp != null)
		{
			method = rlp.getMethod();
		}
		return method;
	}

	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$RequestLine", newName = "org/apache/http/RequestLine")})
	public String $fr$getUri()
	{
		String uri = null;

		Proxy$RequestLine rlp = getRequestLine();
		if (rlp != null)
		{
			uri = rlp.getUri();
		}
		return uri;
	}
}
