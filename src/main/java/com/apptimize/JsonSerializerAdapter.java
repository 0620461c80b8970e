package com.apptimize;

import org.json.JSONObject;

/**
 * Wrap a Codec producing entity metadata on the json side, to
 * - Copy metadata from the entity to the serialized json
 * - Read metadata from serialized json and store it on the entity
 * @param <E> entity type
 */
public class JsonSerializerAdapter<E extends Entity> implements Codec<JSONObject, E> {

    /** Wrapped codec that produces metadata entities */
    private Codec<JSONObject, E> delegate;

    public static <E extends Entity> JsonSerializerAdapter wrap(Codec<JSONObject, E> delegate) {
        return new JsonSerializerAdapter<>(delegate);
    }

    private JsonSerializerAdapter(Codec<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject toJson(E entity) {
        JSONObject json = delegate.toJson(entity);
        entity.writeMetadata(json);
        return json;
    }

    @Override
    public E fromJson(JSONObject json) {
        E entity = delegate.fromJson(json);
        entity.setMetadata(DrawableMetadata.parse(json));
        return entity;
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getValueClass() {
        return delegate.getValueClass();
    }
}
