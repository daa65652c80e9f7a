/*
 * Wraps every Gson adapter so that a response envelope carrying ok, status, code and message is
 * first handed to GateWayPSErrorCenter and then unwrapped to its data field before the real
 * adapter builds the target type. A null data value is replaced by an empty value of the target
 * type, so callers get "", false, 0, an empty array or an empty object instead of null.
 */
package com.talderia.core.base;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;

public class ItemPSTypeAdapterFactory implements TypeAdapterFactory {
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String CODE = "code";
    public static final String RESULTS = "data";
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        //此方法中全部用到的type参数与 上级调用的传参类型一致。
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                JsonElement jsonElement = elementAdapter.read(in);
                if (jsonElement.isJsonObject()) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    // All four keys must be present; because the factory answers for every type, a
                    // nested object with these keys is treated as an envelope too.
                    if (jsonObject.has("ok") && jsonObject.has(STATUS) && jsonObject.has(CODE) && jsonObject.has(MESSAGE)) {
                        GateWayPSErrorCenter.throwExceptionWhenNotSuccess(jsonObject);
                        // HttpPSResponse targets keep the whole envelope; an envelope without data
                        // is also passed through unchanged.
                        if (type.getRawType() != HttpPSResponse.class && jsonObject.has(RESULTS)) {
                            jsonElement = jsonObject.get(RESULTS);
                            if (jsonElement.isJsonNull()) {
                                // Example: target List<Item> with data null becomes an empty
                                // JsonArray and so an empty list.
                                jsonElement = getDefaultJsonElement(type.getRawType());
                            }

                        }
                    }
                }
                return delegate.fromJsonTree(jsonElement);
            }
        }.nullSafe();
    }

    private JsonElement getDefaultJsonElement(Class<?> rawType) {
        if (rawType == String.class) {
            return new JsonPrimitive("");
        } else if (rawType == Boolean.class || rawType == boolean.class) {
            return new JsonPrimitive(false);
        } else if (rawType == Character.class || rawType == char.class) {
            return new JsonPrimitive("");
        } else if (rawType.isPrimitive() || Number.class.isAssignableFrom(rawType)) {
            return new JsonPrimitive(0);
        }

        if (rawType.isArray() || Collection.class.isAssignableFrom(rawType)) {
            return new JsonArray();
        }

        return new JsonObject();
    }
}
