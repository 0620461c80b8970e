/*
 * Pairs one codec with encode, decode and apply.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Converts drawable entities to their serialized form S and back, through a codec.
 *
 * @param <S> serialized form
 * @param <T> entity type
 */
class CacheFactory<S, T extends Entity> {
    /** Converts colors, state lists and empty drawables; it has no {@link ImageHandler}, so no images. */
    static final CacheFactory<JSONObject, Entity> defaultInstance = create(null);

    private final Codec<S, T> codec;

    private CacheFactory(Codec<S, T> codec) {
        this.codec = codec;
    }

    /** @return the factory for every kind of entity (see {@link EntityCodec}), with metadata; images resolve through the handler */
    @SuppressWarnings("unchecked")
    static CacheFactory<JSONObject, Entity> create(ImageHandler handler) {
        // Wraps an EntityCodec in JsonSerializerAdapter; the unchecked warning comes from that
        // generic wrapping.
        return new CacheFactory<JSONObject, Entity>(JsonSerializerAdapter.wrap(new EntityCodec(handler)));
    }

    Class<S> getType() {
        return codec.getType();
    }

    S encode(T entity) {
        return codec.toJson(entity);
    }

    T decode(S json) {
        return codec.fromJson(json);
    }

    /** Builds the drawable of a serialized entity, so that the handler is asked for every image it uses. */
    void apply(S json) {
        // Decodes the entity and builds its drawable with a null original, then discards the
        // drawable. The only effect kept is the handler lookups made while building.
        decode(json).createDrawable(null);
    }
}
