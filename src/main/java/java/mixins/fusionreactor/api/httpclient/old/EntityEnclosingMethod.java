/*
 * Exposes the body and content type of an Apache Commons HttpClient EntityEnclosingMethod through
 * IFREntityEnclosingMethod. Both methods start from getRequestEntity. $fr$getContent copies a
 * repeatable entity into a byte array, and $fr$getContentType reads the entity's declared type.
 */
package java.mixins.fusionreactor.api.httpclient.old;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(
        value = "org/apache/commons/httpclient/methods/EntityEnclosingMethod",
        interfaceType = EntityEnclosingMethod.IFREntityEnclosingMethod.class,
        systemKey = "fr.mixin.httpclient"
)
public class EntityEnclosingMethod {
    @MixinMethod( mappings = @Mapping(
            oldName = "java/mixins/fusionreactor/api/httpclient/old/EntityEnclosingMethod$Proxy$RequestEntity",
            newName = "org/apache/commons/httpclient/methods/RequestEntity"
    ))
    public byte[] $fr$getContent() throws IOException {
        try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            final Proxy$RequestEntity requestEntity = getRequestEntity();

            // A missing or non-repeatable entity yields null and is not written, so an entity that
            // can be written only once is left for the actual send. An entity that writes zero
            // bytes yields an empty array, not null.
            if (requestEntity == null || !requestEntity.isRepeatable()) {
                return null;
            } else {
                // For example, an entity that writes an 11-byte body returns an 11-element array.
                // An IOException from writeRequest propagates to the caller.
                requestEntity.writeRequest(byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            }
        }
    }

    @MixinMethod( mappings = @Mapping(
            oldName = "java/mixins/fusionreactor/api/httpclient/old/EntityEnclosingMethod$Proxy$RequestEntity",
            newName = "org/apache/commons/httpclient/methods/RequestEntity"
    ))
    public String $fr$getContentType() {
        String contentType = null;
        final Proxy$RequestEntity e = getRequestEntity();

        if (e != null) {
            contentType = e.getContentType();
        }

        return contentType;
    }

    public Proxy$RequestEntity getRequestEntity() {
        return null;
    }

    private interface Proxy$RequestEntity {

        boolean isRepeatable();

        void writeRequest(OutputStream out) throws IOException;

        String getContentType();
    }

    public interface IFREntityEnclosingMethod {

        byte[] $fr$getContent() throws IOException;

        String $fr$getContentType();
    }
}
