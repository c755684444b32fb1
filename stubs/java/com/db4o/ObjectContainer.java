// Stand-in for db4o's ObjectContainer: a small object store. Stored top-level objects live in memory
// and commit writes them to the file as a JSON list of {"class": name, "object": fields} (Gson).
package com.db4o;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ObjectContainer {
    private final Gson gson = new Gson();
    private final File file;
    private final List<Object> objects = new ArrayList<>();

    ObjectContainer(String path) {
        file = new File(path);
        if (!file.exists()) {
            return;
        }
        try (Reader in = new FileReader(file)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
                JsonObject entry = e.getAsJsonObject();
                objects.add(gson.fromJson(entry.get("object"), Class.forName(entry.get("class").getAsString())));
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
    }

    public synchronized void store(Object obj) {
        // Stored once: storing the same instance again keeps one copy
        if (objects.stream().noneMatch(o -> o == obj)) {
            objects.add(obj);
        }
    }

    /** The stored instances of the class, the same objects while the container is open. */
    public synchronized <T> List<T> query(Class<T> cls) {
        List<T> found = new ArrayList<>();
        for (Object o : objects) {
            if (cls.isInstance(o)) {
                found.add(cls.cast(o));
            }
        }
        return found;
    }

    public synchronized void delete(Object obj) {
        // By identity; an object that was never stored is ignored
        objects.removeIf(o -> o == obj);
    }

    public synchronized void commit() {
        JsonArray all = new JsonArray();
        for (Object o : objects) {
            JsonObject entry = new JsonObject();
            entry.addProperty("class", o.getClass().getName());
            entry.add("object", gson.toJsonTree(o));
            all.add(entry);
        }
        try (Writer out = new FileWriter(file)) {
            gson.toJson(all, out);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + file, e);
        }
    }

    public synchronized void close() {
        // Closing commits what is pending, as db4o does
        commit();
    }
}
