// Stand-in for Forge 1.20.1's net.minecraftforge.common.ForgeConfigSpec (host stand-in: only the members the mod calls).
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Host hook: bind to a .toml file, read the values it holds (invalid or missing ones fall back to the default), and write it back. */
    public void hostLoad(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                CommentedConfig read = new TomlParser().parse(r);
                for (ConfigValue<?> v : values) {
                    v.load(read.get(v.path));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        hostSave();
    }

    /** Host hook: write the current values to the bound file (no-op while unbound). */
    public void hostSave() {
        if (file == null) {
            return;
        }
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            out.set(v.path, v.get());
            String c = v.fullComment();
            if (c != null) {
                out.setComment(v.path, c);
            }
        }
        sectionComments.forEach(out::setComment);
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(out, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host.Host.print("[config] wrote " + file);
    }

    public Path hostFile() {
        return file;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        public Builder() {
        }

        public Builder comment(String comment) {
            pendingComment = pendingComment == null ? comment : pendingComment + "\n" + comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(pathOf(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(path), defaultValue, min, max, takeComment()));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("build() with unclosed sections " + currentPath);
            }
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), sectionComments);
            for (ConfigValue<?> v : values) {
                v.spec = spec;
            }
            return spec;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(currentPath);
            for (String part : name.split("\\.")) {
                p.add(part);
            }
            return List.copyOf(p);
        }

        private String takeComment() {
            String c = pendingComment;
            pendingComment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> v : values) {
                if (v.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value " + String.join(".", value.path) + " defined twice");
                }
            }
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        /**
         * Before hostLoad this returns the default; Forge throws IllegalStateException when a
         * value is read before its config is loaded.
         */
        public T get() {
            return value;
        }

        /** Sets the value; a spec bound to a file writes it back right away. */
        public void set(T newValue) {
            // Unlike Forge, set rejects invalid values here and writes the file at once; Forge
            // stores any value in memory and writes it only on save().
            if (!valid(newValue)) {
                throw new IllegalArgumentException("Invalid value " + newValue + " for " + String.join(".", path));
            }
            value = newValue;
            if (spec != null) {
                spec.hostSave();
            }
        }

        boolean valid(Object o) {
            return o != null && defaultValue.getClass().isInstance(o);
        }

        @SuppressWarnings("unchecked")
        void load(Object raw) {
            Object o = convert(raw);
            // An out-of-range integer falls back to the default here, where Forge's range
            // correction clamps it to the nearest bound, so 150 against a 0 to 100 range becomes
            // 100 there.
            value = valid(o) ? (T) o : defaultValue;
        }

        Object convert(Object raw) {
            return raw;
        }

        String fullComment() {
            return comment;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment);
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Bad range for " + String.join(".", path));
            }
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Object o) {
            return o instanceof Integer i && i >= min && i <= max;
        }

        @Override
        Object convert(Object raw) {
            if (raw instanceof Number n && n.longValue() == n.intValue() && !(raw instanceof Double) && !(raw instanceof Float)) {
                return n.intValue();
            }
            return raw;
        }

        @Override
        String fullComment() {
            String range = "Range: " + min + " ~ " + max;
            return comment == null ? range : comment + "\n" + range;
        }
    }
}
