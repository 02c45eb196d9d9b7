package java.mixins.fusionreactor.api.grizzly;

import java.io.InputStream;
import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;

/**
 * Interposes the grizzly {@code Request} class to manage input tracking.
 * <p>
 *     The {@code #getInputStream} is replaced with a pass through. If an interposer factory is
 *     available, the NIO input stream is wrapped by it, otherwise it is returned unchanged.
 * </p>
 */
@ClassMatcher(value = "org/glassfish/grizzly/http/server/Request", systemKey = "grizzly.interposers.enabled", interfaceType = Request.IRequest.class)
public class Request
{
	/**
	 * Interposer interface exposing the header accessors of the grizzly request.
	 */
	public interface IRequest {
		/**
		 * Gets a header value.
		 * @param name the name of the header.
		 * @return The value of the header, or null if it was missing.
		 */
		@SuppressWarnings("unused")
		String getHeader(String name);
		/**
		 * Gets a list of all available headers
		 * @return an iterator to all the headers.
		 */
		@SuppressWarnings("unused")
		Iterable<String> getHeaderNames();
	}

	/**
	 * Stands in for grizzly's {@code NIOInputStream}. Only the type matters, so it is
	 * an empty abstract; its binary name is remapped by the mapping below.
	 */
	private abstract class Proxy$NIOInputStream extends InputStream {}

	/**
	 * Retrieves the input stream of the http request.
	 * @return input stream.
	 */
	@MethodReplacer(mappings = { @Mapping(oldName = "java/mixins/fusionreactor/api/grizzly/Request$Proxy$NIOInputStream", newName = "org/glassfish/grizzly/http/io/NIOInputStream")})
	public InputStream getInputStream() {
		// Grizzly's NIO input stream, typed through Proxy$NIOInputStream so the mapping on this
		// method can retarget it.
		Proxy$NIOInputStream stream = getNIOInputStream();
		IInterposerFactory factory = Management.getInterposerFactory();
		// A null stream fails the instanceof test, so null is returned unwrapped. The stream is
		// wrapped only when a factory is registered.
		if (factory != null && stream instanceof InputStream) {
			// The request's content type goes with the stream so the wrapper receives it alongside
			// the body.
			return factory.wrapInputStream(stream, getContentType());
		}

		return stream;
	}

	public Proxy$NIOInputStream getNIOInputStream() {
		return null;
	}

	public String getContentType() {
		return null;
	}
}
