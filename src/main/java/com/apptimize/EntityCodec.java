/*
 * Converts entities to and from JSON by checking the concrete class on the way out and the "type"
 * string on the way in. Bitmaps become URIs through the image handler and back. Colors go through
 * ColorConverter. State lists go to a lazily made StateListDrawableConverter, which writes its own
 * keys. Entities read back carry no metadata. Every failure, checked or not, leaves both methods
 * unwrapped, in its original type.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * The JSON codec of every kind of drawable entity: {"type": "bitmap", "uri": ...}, {"type": "color", "color":
 * {@link ColorConverter color}}, {"type": "stateList", ...{@link StateListDrawableConverter state list}} and
 * {"type": "empty"}. Images are turned into URIs and back by an {@link ImageHandler}.
 */
class EntityCodec implements Codec<JSONObject, Entity> {
    private static final String TYPE = "type";
    private static final String URI_KEY = "uri";
    private static final String COLOR_KEY = "color";
    private static final String BITMAP = "bitmap";
    /**
     * The same string serves as the color type and as its key, giving {"type": "color", "color":
     * {...}}.
     */
    private static final String COLOR = "color";
    private static final String STATE_LIST = "stateList";
    private static final String EMPTY = "empty";

    /**
     * May be null; only bitmap conversion needs it, and it then fails with ImageException.
     */
    private final ImageHandler handler;
    private final ColorConverter colors = new ColorConverter();
    private StateListDrawableConverter stateLists;

    EntityCodec(ImageHandler handler) {
        this.handler = handler;
    }

    static CacheFactory<?, ?> create(ImageHandler handler) {
        return CacheFactory.create(handler);
    }

    // Made on first use: the converter makes a factory of its own for the drawables of its states.
    private synchronized StateListDrawableConverter stateLists() {
        // Synchronized, so concurrent first calls share one converter.
        if (stateLists == null) {
            stateLists = new StateListDrawableConverter(handler);
        }
        return stateLists;
    }

    private ImageHandler handler() throws ImageException {
        if (handler == null) {
            throw new ImageException("no image handler to convert images");
        }
        return handler;
    }

    private URI uriOf(Drawable drawable) throws ImageException {
        try {
            return handler().toUri(drawable);
        } catch (URISyntaxException e) {
            throw new ImageException("no URI for the image: " + e.getMessage());
        }
    }

    private static URI toUri(String uri) throws ImageException {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new ImageException("bad image URI: " + e.getMessage());
        }
    }

    @Override
    public JSONObject toJson(Entity entity) {
        try {
            JSONObject json;
            String type;
            if (entity instanceof BitmapEntity) {
                // A bitmap is stored only by URI; the handler must be able to turn that URI back
                // into a drawable for fromJson.
                json = new JSONObject().put(URI_KEY, uriOf(((BitmapEntity) entity).getDrawable()).toString());
                type = BITMAP;
            } else if (entity instanceof ColorEntity) {
                json = new JSONObject().put(COLOR_KEY, colors.toJson(((ColorEntity) entity).getColor()));
                type = COLOR;
            } else if (entity instanceof StateListEntity) {
                json = stateLists().toJson((StateListEntity) entity);
                type = STATE_LIST;
            } else {
                json = new JSONObject();
                type = EMPTY;
            }
            // "type" is added last, over whatever the state-list converter put in.
            return json.put(TYPE, type);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Entity fromJson(JSONObject json) {
        try {
            // A missing "type" throws JSONException, rethrown unchecked.
            String type = json.getString(TYPE);
            if (BITMAP.equals(type)) {
                URI uri = toUri(json.getString(URI_KEY));
                Drawable drawable = handler().toDrawable(uri);
                // A URI the handler cannot load is an error here, not an empty entity.
                if (drawable == null) {
                    throw new ImageException("image not loaded: " + uri);
                }
                return new BitmapEntity(null, drawable);
            }
            if (COLOR.equals(type)) {
                return new ColorEntity(null, colors.fromJson(json.getJSONObject(COLOR_KEY)));
            }
            if (STATE_LIST.equals(type)) {
                return stateLists().fromJson(json);
            }
            if (EMPTY.equals(type)) {
                return new EmptyEntity();
            }
            // Unknown type names fail instead of falling back to empty.
            throw new ImageException("unknown drawable type: " + type);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<Entity> getValueClass() {
        return Entity.class;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
