/*
 * Keeps an editable copy of spawn rule lines of the form id;codes, which may carry more text after
 * a further semicolon, and rebuilds the line list from it on demand. The constructor parses rule
 * lines into a per-id map, where a later line for an id replaces an earlier one. setBlocked and
 * remove change that map and record which ids were edited or removed. lines merges these changes
 * back into the initial lines, and invalid checks the merged result.
 */
package dev.dorbetro.realmcontrol.beacon.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class BeaconSpawnRuleDraft {
    static final String CODES = "ABCDEFGH";

    private final List<String> initial;
    /**
     * Maps each id to everything after its first semicolon, so text beyond the code field survives
     * edits.
     */
    private final Map<String, String> rules = new LinkedHashMap<>();
    private final Set<String> edited = new LinkedHashSet<>();
    private final Set<String> removed = new HashSet<>();

    BeaconSpawnRuleDraft(List<String> initial) {
        this.initial = List.copyOf(initial);
        for (String line : initial) {
            String id = ruleId(line);
            if (id != null) rules.put(id, line.substring(line.indexOf(';') + 1));
        }
    }

    /**
     * Order is ids from the initial lines, then registered ids sorted case-insensitively, then
     * newly edited ids; the set drops duplicates and keeps each id's first position.
     */
    List<String> entityIds(Collection<String> registered) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String line : initial) ids.add(lineId(line));
        registered.stream().sorted(String::compareToIgnoreCase).forEach(ids::add);
        ids.addAll(edited);
        return List.copyOf(ids);
    }

    boolean hasRule(String id) {
        return !removed.contains(id) && (rules.containsKey(id)
                || initial.stream().anyMatch(line -> lineId(line).equals(id)));
    }

    boolean configured(String id) {
        return hasRule(id) || edited.contains(id);
    }

    String storedCodes(String id) {
        return rules.getOrDefault(id, "");
    }

    String codes(String id) {
        String stored = storedCodes(id);
        return stored.isEmpty() ? "A" : ruleCodes(stored).toUpperCase(Locale.ROOT);
    }

    /**
     * Drops every copy of the code from the code field regardless of case, appends it again when
     * blocked, then reattaches the rest of the field; e.g. stored "ab;x" with B unblocked becomes
     * "a;x".
     */
    void setBlocked(String id, char code, boolean blocked) {
        String current = storedCodes(id);
        if (current.isEmpty()) current = "A";
        String codes = ruleCodes(current);
        StringBuilder updated = new StringBuilder();
        for (char stored : codes.toCharArray()) {
            if (Character.toUpperCase(stored) != code) updated.append(stored);
        }
        if (blocked) updated.append(code);
        updated.append(current.substring(codes.length()));
        rules.put(id, updated.toString());
        edited.add(id);
        removed.remove(id);
    }

    void remove(String id) {
        rules.remove(id);
        edited.add(id);
        // The id is also marked edited, so configured still reports it after removal.
        removed.add(id);
    }

    boolean invalid(String id) {
        for (String line : lines()) {
            if (!lineId(line).equals(id)) continue;
            // A line naming this id that does not parse as a rule counts as invalid, as does any
            // code character outside A to H after trimming and uppercasing.
            if (ruleId(line) == null) return true;
            String codes = ruleCodes(line.substring(line.indexOf(';') + 1)).trim().toUpperCase(Locale.ROOT);
            for (char code : codes.toCharArray()) {
                if (CODES.indexOf(code) < 0) return true;
            }
        }
        return false;
    }

    List<String> lines() {
        ArrayList<String> result = new ArrayList<>();
        LinkedHashMap<String, String> remaining = new LinkedHashMap<>(rules);
        LinkedHashMap<String, Integer> lastLine = new LinkedHashMap<>();
        for (int index = 0; index < initial.size(); index++) {
            String id = ruleId(initial.get(index));
            if (id != null) lastLine.put(id, index);
        }
        HashSet<String> earlier = new HashSet<>();
        for (int index = 0; index < initial.size(); index++) {
            String line = initial.get(index);
            if (removed.contains(lineId(line))) continue;
            String id = ruleId(line);
            if (id == null) {
                result.add(line);
            } else if (rules.containsKey(id)) {
                // Only the id's last line, the one the constructor kept, is replaced, so earlier
                // lines stay as they were. If every code was cleared, id;A is written when an
                // earlier line exists so that it still overrides that line; otherwise the id is
                // left out. E.g. "zombie;B" then "zombie;C" with C cleared gives "zombie;B" then
                // "zombie;A".
                if (edited.contains(id) && lastLine.get(id) == index) {
                    String codes = remaining.remove(id);
                    if (!codes.isEmpty()) result.add(id + ";" + codes);
                    else if (earlier.contains(id)) result.add(id + ";A");
                } else {
                    result.add(line);
                    if (lastLine.get(id) == index) remaining.remove(id);
                }
                earlier.add(id);
            }
        }
        // The ids left here have no rule line in the initial list; they are appended in map order,
        // skipping empty code fields.
        remaining.forEach((id, codes) -> {
            if (!codes.isEmpty()) result.add(id + ";" + codes);
        });
        return result;
    }

    private static String lineId(String line) {
        int separator = line.indexOf(';');
        return (separator < 0 ? line : line.substring(0, separator)).trim();
    }

    private static String ruleId(String line) {
        // split drops trailing empty parts, so a line such as "zombie;" has only one part and is
        // not a rule.
        return line.indexOf(';') >= 0 && line.split(";").length >= 2
                && !lineId(line).isEmpty() ? lineId(line) : null;
    }

    static String ruleCodes(String stored) {
        int separator = stored.indexOf(';');
        return separator < 0 ? stored : stored.substring(0, separator);
    }
}
