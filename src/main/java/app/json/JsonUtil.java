package app.json;

import b.a.a.c.j;
import b.a.a.c.s;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonUtil implements Serializable {
    private static final s mapper = new s();

    public static String toJson(Object obj) {
        try {
            // Returns null when serialization fails, so callers must check for it.
            return mapper.p(obj);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any failure yields an empty list, so bad JSON looks the same as an empty array.
     */
    public static <T> List<T> parseList(String json, Class<T> clazz) {
        j type = mapper.n().x(List.class, clazz);
        try {
            return mapper.o(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
