/*
 * Checks BeaconSpawnRuleDraft: parsing "id;codes;rest" lines, the entity id list, per-id codes and
 * validity, and how setBlocked and remove rewrite lines. An unedited draft must write its lines
 * back unchanged. Edits touch only the last line of an id, or append a new line when the id's last
 * line is malformed or absent.
 */
package dev.dorbetro.realmcontrol.beacon.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BeaconSpawnRuleDraftTest {
    /**
     * Covers a rule with a trailing part, an id padded with spaces and a lower-case code, an empty
     * code list, a line with no separator, a second line for pig, and empty codes followed by a
     * trailing part.
     */
    private static final List<String> CONFIG =
            List.of("a:pig;AB;x=1", " a:cow ;c", "a:zombie;", "garbage", "a:pig;AZ", "a:bee;;y");

    @Test
    void parsesLinesAndWritesAnUneditedDraftBackUnchanged() {
        BeaconSpawnRuleDraft draft = new BeaconSpawnRuleDraft(CONFIG);
        assertEquals(CONFIG, draft.lines());
        // Config ids come first, trimmed and in first-appearance order with no repeats. Known ids
        // not yet present follow in natural string order: "B:ant" before "c:cat", and "a:cow" is
        // skipped because it is already there.
        assertEquals(List.of("a:pig", "a:cow", "a:zombie", "garbage", "a:bee", "B:ant", "c:cat"),
                draft.entityIds(List.of("c:cat", "a:cow", "B:ant")));
        // The last line of an id wins; lower-case codes show upper-case; no stored codes show A.
        assertEquals(List.of("AZ", "C", "A", "A", ""), List.of(draft.codes("a:pig"), draft.codes("a:cow"),
                draft.codes("a:zombie"), draft.codes("c:cat"), draft.codes("a:bee")));
        // Pig is invalid by its last line "AZ", zombie by its empty codes, and garbage by having
        // no separator. Bee's empty codes with a trailing part count as valid, and cat has no line
        // at all.
        assertEquals(List.of(true, false, true, true, false, false), List.of(draft.invalid("a:pig"),
                draft.invalid("a:cow"), draft.invalid("a:zombie"), draft.invalid("garbage"),
                draft.invalid("a:bee"), draft.invalid("c:cat")));
        // Malformed lines still count as rules; configured is false for an id with no line.
        assertTrue(draft.hasRule("garbage") && draft.hasRule("a:zombie"));
        assertFalse(draft.configured("c:cat"));
    }

    @Test
    void editsReplaceTheLastLineOfAnIdAndNewRulesGoLast() {
        BeaconSpawnRuleDraft draft = new BeaconSpawnRuleDraft(CONFIG);
        // Pig's last line "AZ" becomes "AH" and its first line is left alone. Cow's padding is
        // dropped and A is appended after the stored "c". Bee keeps its trailing ";y". Zombie's
        // malformed line stays and a new line starting from A is appended, as is cat's.
        draft.setBlocked("a:pig", 'Z', false);
        draft.setBlocked("a:pig", 'H', true);
        draft.setBlocked("a:cow", 'A', true);
        draft.setBlocked("a:bee", 'B', true);
        draft.setBlocked("a:zombie", 'D', true);
        draft.setBlocked("c:cat", 'C', true);
        assertEquals(List.of("a:pig;AB;x=1", "a:cow;cA", "a:zombie;", "garbage", "a:pig;AH", "a:bee;B;y",
                "a:zombie;AD", "c:cat;AC"), draft.lines());
        // Dropping Z makes pig valid; the kept malformed zombie line still flags zombie.
        assertTrue(!draft.invalid("a:pig") && draft.invalid("a:zombie"));
        assertEquals(List.of("a:pig", "a:cow", "a:zombie", "garbage", "a:bee", "c:cat"), draft.entityIds(List.of()));
    }

    @Test
    void clearingEveryCodeDropsTheRuleOrRestoresTheDefaultOverAnEarlierLine() {
        BeaconSpawnRuleDraft draft = new BeaconSpawnRuleDraft(List.of("p;B", "p;C", "q;c", "r;A;t"));
        // Clearing p's last code would leave it empty, so "p;A" is written to keep the default
        // over the earlier "p;B". q's only line is dropped and its codes fall back to "A". r keeps
        // ";;t" because it has a trailing part. Unsetting a code on s, which has no line, adds
        // nothing.
        draft.setBlocked("p", 'C', false);
        draft.setBlocked("q", 'C', false);
        draft.setBlocked("r", 'A', false);
        draft.setBlocked("s", 'A', false);
        assertEquals(List.of("p;B", "p;A", "r;;t"), draft.lines());
        assertEquals("A", draft.codes("q"));
    }

    @Test
    void removingDropsEveryLineOfTheIdUntilItIsEditedAgain() {
        BeaconSpawnRuleDraft draft = new BeaconSpawnRuleDraft(CONFIG);
        // Removes every line of each id, including duplicates and malformed ones.
        draft.remove("a:pig");
        draft.remove("a:zombie");
        draft.remove("garbage");
        assertEquals(List.of(" a:cow ;c", "a:bee;;y"), draft.lines());
        assertFalse(draft.hasRule("a:pig") || draft.invalid("a:zombie"));
        // A removed id still counts as configured, while hasRule is false.
        assertTrue(draft.configured("a:pig"));
        // A rule added again starts from A and goes in place of the last line; earlier ones return.
        draft.setBlocked("a:pig", 'E', true);
        // Pig's earlier line comes back, and the new line takes the place its last removed line
        // held, between cow and bee.
        assertEquals(List.of("a:pig;AB;x=1", " a:cow ;c", "a:pig;AE", "a:bee;;y"), draft.lines());
    }
}
