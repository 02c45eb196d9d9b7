/*
 * Reads the matched async future wrapper's field named future through the abstract getter bound by
 * FieldGetter, and exposes it to callers that hold IFRFutureWrapper.
 */
package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.util.concurrent.Future;

@ClassMatcher(value = "org/apache/http/impl/nio/client/FutureWrapper",
              interfaceType = FutureWrapper.IFRFutureWrapper.class,
		systemKey="fr.mixin.httpclient")
public abstract class FutureWrapper<T>
{
	@SuppressWarnings("unused")
	public interface IFRFutureWrapper {
		<T> Future<T> $fr$getFuture();
	}

	@SuppressWarnings("unused")
	@FieldGetter("future")
	public abstract Future<T> $fr$getFuture();
}
