/*
 * Mixes tracking state into Apache HTTP entity implementations. $fr$wrapContent attaches an input
 * stream, a content type and a transaction, and marks the body as request or response. After that,
 * getContent returns the attached stream in preference to the entity's own. writeTo buffers the
 * written body so it can be handed to the JSON data tracker under the transaction held for the
 * current thread. $fr$init must run first to create the thread-local: before it, wrapContent
 * stores no transaction and writeTo tracks nothing. The transaction is removed after one tracked
 * write, so each wrap yields at most one tracking call per thread.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.management.fusionreactor.IJsonDataTracker;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.MixinUtils;

@ClassMatcher(implementz = "org/apache/http/HttpEntity",
		packageRestraint = "org/apache/http/",
		interfaceType = HttpEntity.IFRHttpEntity.class,
		systemKey = "fr.mixin.httpclient"
)
public abstract class HttpEntity
{
	/**
	 * Set by $fr$wrapContent; while non-null, getContent returns it instead of the entity's own
	 * content.
	 */
	@FieldMixin
	public InputStream $fr$inputStream;

	@FieldMixin
	public ThreadLocal<ITransaction> $fr$transaction;

	/**
	 * True when the wrapped entity is a request body, which makes writeTo call trackJsonInput
	 * rather than trackJsonOutput.
	 */
	@FieldMixin
	public boolean $fr$request;

	/**
	 * Fallback content type, used only when the entity's own Content-Type header is absent.
	 */
	@FieldMixin
	public String $fr$contentType;

	public interface Proxy$Header {
		String getValue();
	}

	public interface IFRHttpEntity
	{
		@SuppressWarnings("unused")
		InputStream getContent();
		@SuppressWarnings("unused")
		String $fr$getContentType();
		@SuppressWarnings("unused")
		void $fr$wrapContent(InputStream content, String type, ITransaction request, boolean isRequest);
		@SuppressWarnings("unused")
		void $fr$init();
	}

	@MethodReplacer
	public InputStream getContent()
	{
		try
		{
			InputStream is = $fr$getInputStream();
			if (is != null)
			{
				return is;
			}
		}
		catch (Throwable e)
		{
			// Do nothing, FR Mixin Failure
		}

		// Reached when no stream was attached or reading the attached one threw.
		return $fr$getContent();
	}

	@MethodReplacer
	public void writeTo(OutputStream outstream) throws IOException
	{
		// The whole body is held in memory so the same bytes can go to the caller's stream and to
		// the tracker. An IOException from either write propagates and skips tracking.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		$fr$writeTo(bos);

		bos.writeTo(outstream);

		try
		{
			String content = $fr$getContentType();

			final IJsonDataTracker tracker = Management.getJsonDataTracker();

			// $fr$transaction stays null until $fr$init has run. Until then, nothing is tracked;
			// nor is a write whose wrap was already tracked.
			final ITransaction transaction = $fr$transaction != null ? $fr$transaction.get() : null;
			if(tracker != null && transaction != null) {
				if ($fr$request) {
					tracker.trackJsonInput(bos.toByteArray(), content, transaction);
				} else {
					tracker.trackJsonOutput(bos.toByteArray(), content, transaction);
				}
				$fr$transaction.remove();
			}
		}
		catch (Throwable t) {
			MixinUtils.debugLogError("Error tracking JSON data via writeTo", t);
		}
	}

	@SuppressWarnings("unused")
	@MixinMethod
	public InputStream $fr$getInputStream()
	{
		return $fr$inputStream;
	}

	@MixinMethod(mappings = {
			@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpEntity$Proxy$Header", newName = "org/apache/http/Header")
	})
	public String $fr$getContentType()
	{
		Proxy$Header hp = getContentType();
		// The entity's own header wins: a header of application/json overrides a wrapped type of
		// text/plain.
		return hp != null ? hp.getValue() : $fr$contentType;
	}

	@SuppressWarnings("unused")
	@MixinMethod
	public void $fr$wrapContent(InputStream content, String type, ITransaction request, boolean isRequest)
	{
		$fr$inputStream = content;
		$fr$contentType = type;
		if($fr$transaction != null) {
			$fr$transaction.set(request);
		}
		$fr$request = isRequest;
	}

	@SuppressWarnings("unused")
	@MixinMethod
	public void $fr$init()
	{
		$fr$transaction = new ThreadLocal<ITransaction>();
	}

	public void $fr$writeTo(OutputStream outstream) throws IOException
	{
	}

	public Proxy$Header getContentType()
	{
		return null;
	}

	public InputStream $fr$getContent()
	{
		return null;
	}
}
