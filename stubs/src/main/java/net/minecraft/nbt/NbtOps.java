// Stand-in for the game's NBT ops: the members this project calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes NBT {@link Tag} values. Numbers keep their tag type: {@code createInt} gives an
 * {@link IntTag}, {@code createByte} and {@code createBoolean} a {@link ByteTag}, and so on. A non-empty
 * list whose elements are all bytes, all ints or all longs becomes a byte, int or long array tag.
 */
public final class NbtOps implements DynamicOps<Tag> {
    /** The shared instance. */
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    /** An empty compound: these stand-ins have no end tag. */
    @Override
    public Tag empty() {
        // The game's ops give the end tag here; this stub gives a new empty compound each time
        // instead.
        return new CompoundTag();
    }

    /** The tag of the number's own type; numbers of other classes become a {@link DoubleTag}. */
    @Override
    public Tag createNumeric(Number value) {
        // The game's createNumeric turns every number into a double tag; this stub keeps the
        // number's own type, so an Integer gives an int tag.
        if (value instanceof Byte b) {
            return ByteTag.valueOf(b);
        }
        if (value instanceof Short s) {
            return ShortTag.valueOf(s);
        }
        if (value instanceof Integer i) {
            return IntTag.valueOf(i);
        }
        if (value instanceof Long l) {
            return LongTag.valueOf(l);
        }
        if (value instanceof Float f) {
            return FloatTag.valueOf(f);
        }
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(List<Tag> elements) {
        if (!elements.isEmpty() && elements.stream().allMatch(ByteTag.class::isInstance)) {
            byte[] data = new byte[elements.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = ((ByteTag) elements.get(i)).byteValue();
            }
            return new ByteArrayTag(data);
        }
        if (!elements.isEmpty() && elements.stream().allMatch(IntTag.class::isInstance)) {
            return new IntArrayTag(elements.stream().mapToInt(tag -> ((IntTag) tag).intValue()).toArray());
        }
        if (!elements.isEmpty() && elements.stream().allMatch(LongTag.class::isInstance)) {
            return new LongArrayTag(elements.stream().mapToLong(tag -> ((LongTag) tag).longValue()).toArray());
        }
        ListTag list = new ListTag();
        list.addAll(elements);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input.asNumber().map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input.asString().map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
    }

    /** The elements of a list tag, or of a byte, int or long array tag as numeric tags. */
    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        List<Tag> elements = new ArrayList<>();
        if (input instanceof ListTag list) {
            elements.addAll(list);
        } else if (input instanceof ByteArrayTag array) {
            for (byte value : array.getAsByteArray()) {
                elements.add(ByteTag.valueOf(value));
            }
        } else if (input instanceof IntArrayTag array) {
            for (int value : array.getAsIntArray()) {
                elements.add(IntTag.valueOf(value));
            }
        } else if (input instanceof LongArrayTag array) {
            for (long value : array.getAsLongArray()) {
                elements.add(LongTag.valueOf(value));
            }
        } else {
            return DataResult.error(() -> "Not a list: " + input);
        }
        return DataResult.success(elements);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag compound) {
            Map<String, Tag> entries = new LinkedHashMap<>();
            for (String key : compound.keySet()) {
                entries.put(key, compound.get(key));
            }
            return DataResult.success(entries);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            return (U) input;
        }
        return switch (input) {
            case ByteTag tag -> outOps.createByte(tag.byteValue());
            case ShortTag tag -> outOps.createShort(tag.shortValue());
            case IntTag tag -> outOps.createInt(tag.intValue());
            case LongTag tag -> outOps.createLong(tag.longValue());
            case FloatTag tag -> outOps.createFloat(tag.floatValue());
            case DoubleTag tag -> outOps.createDouble(tag.doubleValue());
            case StringTag tag -> outOps.createString(tag.value());
            case CompoundTag compound -> {
                Map<String, U> entries = new LinkedHashMap<>();
                for (String key : compound.keySet()) {
                    entries.put(key, convertTo(outOps, compound.get(key)));
                }
                yield outOps.createMap(entries);
            }
            case ListTag list -> outOps.createList(list.stream().map(tag -> convertTo(outOps, tag)).toList());
            case ByteArrayTag array -> outOps.createList(getList(array).result().orElseThrow().stream()
                    .map(tag -> convertTo(outOps, tag)).toList());
            case IntArrayTag array -> outOps.createList(getList(array).result().orElseThrow().stream()
                    .map(tag -> convertTo(outOps, tag)).toList());
            case LongArrayTag array -> outOps.createList(getList(array).result().orElseThrow().stream()
                    .map(tag -> convertTo(outOps, tag)).toList());
            default -> throw new IllegalArgumentException("Unknown tag type: " + input.getClass().getName());
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
