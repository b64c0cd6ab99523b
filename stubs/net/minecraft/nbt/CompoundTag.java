// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag (host stand-in: only the members the mod calls).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Values are kept as Byte/Short/Integer/Long/Float/Double, String, int[] (UUIDs) or a child Tag. */
public class CompoundTag implements Tag {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public CompoundTag() {
    }

    static int typeOf(Object v) {
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof String || v instanceof StringTag) return 8;
        if (v instanceof ListTag) return 9;
        if (v instanceof CompoundTag) return 10;
        if (v instanceof int[]) return 11;
        return 0;
    }

    public boolean m_128441_(String key) {
        return map.containsKey(key);
    }

    /** Key present with this NBT type id (99 = any number). */
    public boolean m_128425_(String key, int type) {
        int t = typeOf(map.get(key));
        if (t == type) return true;
        return type == 99 && t >= 1 && t <= 6;
    }

    public void m_128473_(String key) {
        map.remove(key);
    }

    public void m_128379_(String key, boolean v) {
        map.put(key, (byte) (v ? 1 : 0));
    }

    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    public void m_128405_(String key, int v) {
        map.put(key, v);
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public void m_128356_(String key, long v) {
        map.put(key, v);
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public void m_128350_(String key, float v) {
        map.put(key, v);
    }

    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    public void m_128347_(String key, double v) {
        map.put(key, v);
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public void m_128359_(String key, String v) {
        map.put(key, java.util.Objects.requireNonNull(v));
    }

    public String m_128461_(String key) {
        Object v = map.get(key);
        if (v instanceof String s) return s;
        if (v instanceof StringTag s) return s.value;
        return "";
    }

    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        map.put(key, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public UUID m_128342_(String key) {
        if (!(map.get(key) instanceof int[] a) || a.length != 4) {
            throw new IllegalArgumentException("No UUID stored under '" + key + "'");
        }
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public boolean m_128403_(String key) {
        return map.get(key) instanceof int[] a && a.length == 4;
    }

    public Tag m_128365_(String key, Tag tag) {
        Object old = map.put(key, java.util.Objects.requireNonNull(tag));
        // Numbers, strings put by m_128359_ and UUIDs are not kept as Tags, so replacing one
        // returns null here, while Minecraft returns the old tag.
        return old instanceof Tag t ? t : null;
    }

    /** The stored child compound (live), or a new unattached empty one. */
    public CompoundTag m_128469_(String key) {
        return map.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The stored list (live) when its elements have this type (or it is empty), else a new unattached empty list. */
    public ListTag m_128437_(String key, int elementType) {
        if (map.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == elementType)) return l;
        return new ListTag();
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Tag t) v = t.m_6426_();
            else if (v instanceof int[] a) v = a.clone();
            copy.map.put(e.getKey(), v);
        }
        return copy;
    }

    private Number number(String key) {
        return map.get(key) instanceof Number n ? n : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || c.map.size() != map.size()) return false;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object a = e.getValue(), b = c.map.get(e.getKey());
            if (a instanceof int[] x ? !(b instanceof int[] y && java.util.Arrays.equals(x, y)) : !a.equals(b)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the keys are hashed, while Minecraft's CompoundTag hashes its whole map, values
        // included; this still agrees with equals.
        return map.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            sb.append(e.getKey()).append(':');
            // The text is SNBT-like but not Minecraft's. Int arrays print as [a, b, c, d] instead
            // of [I;a,b,c,d], shorts get no s suffix and keys are never quoted.
            if (v instanceof String s) sb.append(StringTag.m_129297_(s));
            else if (v instanceof int[] a) sb.append(java.util.Arrays.toString(a));
            else if (v instanceof Byte b) sb.append(b).append('b');
            else if (v instanceof Long l) sb.append(l).append('L');
            else if (v instanceof Float f) sb.append(f).append('f');
            else if (v instanceof Double d) sb.append(d).append('d');
            else sb.append(v);
        }
        return sb.append('}').toString();
    }
}
