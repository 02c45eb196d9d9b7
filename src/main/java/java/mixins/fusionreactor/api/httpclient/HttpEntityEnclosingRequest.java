/*
 * Gives callers holding IFRHttpEntityEnclosingRequest the request's entity as a plain Object,
 * along with the header accessors inherited from IFRHttpMessage, so they need no compile-time link
 * to the library's entity type.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(implementz = "org/apache/http/HttpEntityEnclosingRequest",
		packageRestraint = "org/apache/http",
		interfaceType = HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest.class,
		systemKey = "fr.mixin.httpclient"
)
public abstract class HttpEntityEnclosingRequest
{
	private interface Proxy$HttpEntity
	{
	}

	public interface IFRHttpEntityEnclosingRequest extends HttpMessage.IFRHttpMessage
	{
		Object $fr$getEntity();
	}


	public Proxy$HttpEntity getEntity()
	{
		return null;
	}

	/**
	 * The mapping rewrites the Proxy$HttpEntity type inside this method to
	 * org.apache.http.HttpEntity.
	 */
	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpEntityEnclosingRequest$Proxy$HttpEntity", newName = "org/apache/http/HttpEntity")})
	public Object $fr$getEntity()
	{
		return getEntity();
	}
}
