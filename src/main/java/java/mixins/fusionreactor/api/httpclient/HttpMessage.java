/*
 * Mixes header getters into Apache HTTP message implementations and returns headers as Object
 * values. Through IFRHttpMessage, callers can read all headers or the first header of a name, or
 * add a header, without using the library's Header type.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(implementz = "org/apache/http/HttpMessage",
		packageRestraint = "org/apache/http/",
		systemKey = "fr.mixin.httpclient",
		interfaceType = HttpMessage.IFRHttpMessage.class)
public class HttpMessage
{
	private interface Proxy$Header
	{
	}

	private Proxy$Header[] getAllHeaders()
	{
		return null;
	}

	private Proxy$Header getFirstHeader(String name)
	{
		return null;
	}

	/**
	 * Both getters carry the same mapping, which renames Proxy$Header to org.apache.http.Header
	 * inside each body; the results are widened to Object.
	 */
	@MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpMessage$Proxy$Header", newName = "org/apache/http/Header")})
	public Object[] $fr$getAllHeaders()
	{
		return getAllHeaders();
	}

	@MixinMethod(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpMessage$Proxy$Header", newName = "org/apache/http/Header")})
	public Object $fr$getFirstHeader(String name)
	{
		return getFirstHeader(name);
	}


	public interface IFRHttpMessage
	{
		Object[] $fr$getAllHeaders();

		@SuppressWarnings("unused")
		void addHeader(String name, String value);

		Object $fr$getFirstHeader(String name);
	}
}
