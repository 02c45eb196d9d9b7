/*
 * Mixes a cookie getter into Apache's internal sync and async clients. It reads the client's
 * cookieStore field and returns a new list to callers that use IFRInternalHttpClient.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.List;

/*
Mixes a cookie getter into the InternalHttpClient so that the cookies
held by the client's cookie store can be read.
 */
@ClassMatcher(value = {"org/apache/http/impl/client/InternalHttpClient", "org/apache/http/impl/nio/client/InternalHttpAsyncClient"},
			  interfaceType = InternalHttpClient.IFRInternalHttpClient.class,
			  systemKey = "fr.mixin.httpclient"
)
public class InternalHttpClient
{
	private interface Proxy$CookieStore
	{
		List<Object> getCookies();
	}

	// Typed with Proxy$CookieStore, which the getter's mapping renames to
	// org.apache.http.client.CookieStore.
	private Proxy$CookieStore cookieStore;

	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/InternalHttpClient$Proxy$CookieStore", newName = "org/apache/http/client/CookieStore")
	})
	public List<Object> $fr$getCookies()
	{
		List<Object> cookies;

		// Read once into a local so the null check and the copy see the same store. With no store
		// an empty list is returned, never null, and later changes to the store leave the returned
		// copy unchanged.
		Proxy$CookieStore csp = cookieStore;
		if (csp != null)
		{
			cookies = new ArrayList<Object>(csp.getCookies());
		}
		else
		{
			cookies = new ArrayList<Object>();
		}

		return cookies;
	}

	public interface IFRInternalHttpClient
	{
		List<Object> $fr$getCookies();
	}
}
