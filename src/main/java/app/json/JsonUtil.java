/*
 * Converts objects to JSON and JSON arrays to typed lists through one static Jackson ObjectMapper,
 * returning fallbacks instead of throwing.
 */
package app.json;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonUtil implements Serializable {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String toJson(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        // Builds a List type for clazz so Jackson creates elements of that class rather than
        // generic maps.
        JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, clazz);
        try {
            return mapper.readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            // Callers cannot tell a parse failure from an empty JSON array.
            return new ArrayList<>();
        }
    }
}
