/*
 * Mixes status-code and entity getters into Apache HTTP response implementations. IFRHttpResponse
 * extends the entity-enclosing request interface, so through one type a caller gets header access,
 * the entity as an Object and the status code.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(implementz = "org/apache/http/HttpResponse",
		packageRestraint = "org/apache/http",
		interfaceType = HttpResponse.IFRHttpResponse.class,
		systemKey = "fr.mixin.httpclient"
)
public abstract class HttpResponse
{
	public interface Proxy$StatusLine
	{
		@SuppressWarnings("unused")
		int getStatusCode();
	}

	private interface Proxy$HttpEntity
	{
	}

	public interface IFRHttpResponse extends HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest
	{
		@SuppressWarnings("unused")
		Integer $fr$getStatusCode();
	}

	public Proxy$StatusLine getStatusLine()
	{
		return null;
	}

	public Proxy$HttpEntity getEntity()
	{
		return null;
	}

	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$HttpEntity", newName = "org/apache/http/HttpEntity"),
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$StatusLine", newName = "org/apache/http/StatusLine")
	})
	public Integer $fr$getStatusCode()
	{
		// Boxed so that a missing status line is reported as null rather than a code such as 0; a
		// present line with code 404 autoboxes to 404.
		Integer statusCode = null;
		Proxy$StatusLine slp = getStatusLine();
		if (slp != null)
		{
			statusCode = slp.getStatusCode();
		}
		return statusCode;
	}

	/**
	 * Returned as Object so callers need no link to the library's HttpEntity type.
	 */
	@MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$HttpEntity", newName = "org/apache/http/HttpEntity")})
	public Object $fr$getEntity()
	{
		return getEntity();
	}
}
