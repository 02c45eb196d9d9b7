/*
 * Records the request an Apache HttpAsyncRequestProducer generates, along with an ITransaction,
 * and exposes both through IFRHttpAsyncRequestProducer. generateRequest gets the request from
 * $fr$generateRequest, stores it in $fr$request, then returns it unchanged, and the getters read
 * the fields back. Matching covers implementors of
 * org/apache/http/nio/protocol/HttpAsyncRequestProducer under the org/apache/http/ prefix.
 */
package java.mixins.fusionreactor.api.httpclient.async;

import java.io.IOException;
import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
        implementz = "org/apache/http/nio/protocol/HttpAsyncRequestProducer",
        packageRestraint = "org/apache/http/",
        interfaceType = HttpAsyncRequestProducer.IFRHttpAsyncRequestProducer.class,
        systemKey = "fr.mixin.httpclient")
public class HttpAsyncRequestProducer {

    /**
     * Set by generateRequest or by $fr$setRequest; each call overwrites the previous value.
     */
    @FieldMixin
    private Object $fr$request;
    @FieldMixin
    private ITransaction $fr$transaction;

    /**
     * Returns Object so the public interface needs no reference to the private Proxy$HttpHost
     * type, which the mapping pairs with org/apache/http/HttpHost.
     */
    @MixinMethod(mappings = @Mapping(
            oldName = "java/mixins/fusionreactor/api/httpclient/async/HttpAsyncRequestProducer$Proxy$HttpHost",
            newName = "org/apache/http/HttpHost"
    ))
    public Object $fr$getTarget() {
        return getTarget();
    }

    public Proxy$HttpHost getTarget() {
        return null;
    }

    @MethodReplacer( mappings = { @Mapping(
            oldName = "java/mixins/fusionreactor/api/httpclient/async/HttpAsyncRequestProducer$Proxy$HttpRequest",
            newName = "org/apache/http/HttpRequest"
    ),
                                  @Mapping(
                                          oldName = "java/mixins/fusionreactor/api/httpclient/async/HttpAsyncRequestProducer$Proxy$HttpException",
                                          newName = "org/apache/http/HttpException"
                                  )
            }
    )
    public HttpAsyncRequestProducer.Proxy$HttpRequest generateRequest() throws IOException, Proxy$HttpException {
        // If producing the request throws, nothing is stored and the previous $fr$request stays in
        // place.
        Proxy$HttpRequest request = $fr$generateRequest();

        // Any Throwable from storing is discarded, so recording never keeps the request from
        // reaching the caller.
        try {

            $fr$setRequest(request);
        } catch (Throwable ignore) {
        }

        return request;
    }

    @MixinMethod
    public Object $fr$getRequest() {
        return $fr$request;
    }

    @MixinMethod
    public void $fr$setRequest(Object request) {
        $fr$request = request;
    }

    @MixinMethod
    public ITransaction $fr$getTransaction() {
        return $fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(ITransaction transaction) {
        $fr$transaction = transaction;
    }

    public HttpAsyncRequestProducer.Proxy$HttpRequest $fr$generateRequest() throws IOException, Proxy$HttpException {
        return null;
    }

    private interface Proxy$HttpRequest {

    }

    private static class Proxy$HttpException extends Exception {

    }

    private static class Proxy$HttpHost {

    }

    /**
     * Uses only Object and ITransaction in its signatures, so callers need none of the private
     * Proxy types.
     */
    public interface IFRHttpAsyncRequestProducer {

        Object $fr$getRequest();

        Object $fr$getTarget();

        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);
    }
}
