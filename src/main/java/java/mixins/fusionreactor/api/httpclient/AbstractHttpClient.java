package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.List;

/*
* In order to track the cookies used by the client we mixin a cookie getter
* to the AbstractHttpClient in httpclient
 */
@ClassMatcher(value = {"org/apache/http/impl/client/AbstractHttpClient", "org/apache/http/impl/nio/client/AbstractHttpAsyncClient"},
				interfaceType = AbstractHttpClient.IFRAbstractHttpClient.class,
				systemKey = "fr.mixin.httpclient"
)
public class AbstractHttpClient
{

	/**
	 * Injected interface on the org.apache.http.client.CookieStore class
	 */
	private interface Proxy$CookieStore {
		List<Object> getCookies();
	}

	/**
	 * Copies the cookies of the client's cookie store.
	 * @return all the cookies in the cookie store, or an empty list if there is none
	 */
	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/AbstractHttpClient$Proxy$CookieStore", newName = "org/apache/http/client/CookieStore")
	})
	public List<Object> $fr$getCookiesOld() {
		// Callers get an empty list, never null, when the client has no cookie store.
		Proxy$CookieStore cp = getCookieStore();

		if (cp != null) {
			// The copy lets callers hold or change the list without touching the client's store.
			return new ArrayList<Object>(cp.getCookies());
		} else {
			return new ArrayList<Object>();
		}
	}

	/**
	 * mixed method wrapper of {@code org.apache.http.client.CookieStore} implemented by httpclient
	 * @return CookieStore
	 */
	public final synchronized Proxy$CookieStore getCookieStore() {
		return null;
	}


	/**
	 * Interface through which the mixed in cookie getter is called
	 */
	public interface IFRAbstractHttpClient {
		/**
		 * Called through this interface on the matched client classes, both sync and async.
		 */
		List<Object> $fr$getCookiesOld();
	}
}
