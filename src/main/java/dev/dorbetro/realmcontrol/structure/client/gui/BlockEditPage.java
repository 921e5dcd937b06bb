/*
 * Lets the user choose a replacement block state for one position of a structure project and
 * submits it through BlockEditNetwork. The text field, the item picker, the property editor and
 * the remove button all write the replacement string. updateControls re-derives every control's
 * enabled state from that string and from whether a request is pending. save stamps a request id
 * and a start time, receive matches a reply against that id, and onTick stops waiting after 30
 * seconds. PropertiesPage edits a copy of the parsed state's properties, six at a time, and hands
 * the result back through set.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.overlay.KineticOverlays;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.selector.KineticSelectors;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.network.BlockEditNetwork;
import dev.dorbetro.realmcontrol.structure.project.BlockStates;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Editor page for replacing one block of a structure project. */
public final class BlockEditPage extends KineticPage {

    /**
     * Prefix for every translation key that text() builds.
     */
    static final String TEXT = "gui.realmcontrol.structure.block_edit.";

    private final StructureProject project;
    private final BlockPos position;
    private final String original;
    /**
     * Called with the reply's revision after a successful save.
     */
    private final IntConsumer saved;
    /**
     * The raw field text. It is trimmed and parsed on demand by state().
     */
    private String replacement;
    private KineticTextField stateField;
    private KineticButton back;
    private KineticButton apply;
    private KineticButton picker;
    private KineticButton properties;
    private KineticButton remove;
    /**
     * The request id awaiting a reply, or 0 when idle. Every control is locked while it is
     * nonzero.
     */
    private int pending;
    /**
     * The System.nanoTime value at submission, used by the timeout in onTick.
     */
    private long submitted;
    @Nullable
    private Component status;

    BlockEditPage(StructureProject project, BlockPos position, String original, IntConsumer saved) {
        super(text("title"));
        useCanvas(440, 170, 4);
        this.project = project;
        this.position = position;
        this.original = original;
        this.replacement = original;
        this.saved = saved;
    }

    @Override
    protected void build(KineticUi ui) {
        this.back = ui.button(4, 4, 48).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"))
                .onClick(this::close).build();
        this.apply = ui.button(width() - 68, 4, 64).text(text("save")).onClick(this::save).build();
        this.stateField = ui.textField(12, 75, width() - 24).build();
        // Field input is capped at the network layer's state length limit.
        stateField.limitTextLength(BlockEditNetwork.MAX_STATE);
        stateField.setTextValue(replacement);
        stateField.setDefaultText(original);
        // Any edit clears the last status message and re-checks which controls apply.
        stateField.onTextChange(value -> {
            replacement = value == null ? "" : value;
            status = null;
            updateControls();
        });
        picker = ui.button(12, 101, 105).text(text("choose")).onClick(this::choose).build();
        properties = ui.button(121, 101, 112).text(text("properties")).onClick(this::properties).build();
        // Removing means setting the replacement to BlockStates.AIR, which save then submits like
        // any other state.
        remove = ui.button(237, 101, 90).text(text("remove")).onClick(() -> set(BlockStates.AIR)).build();
        // Runs after all buttons exist. Earlier calls stop at the remove null check.
        updateControls();
    }

    private void choose() {
        // Offers only block items whose default state has no block entity, the same rule
        // updateControls uses for a valid replacement.
        KineticSelectors.openItemSelectorWithOptions(KineticSelectors.ItemSelectorOptions.itemsOnly(null, null,
                stack -> stack.getItem() instanceof BlockItem item && !item.getBlock().defaultBlockState().hasBlockEntity()),
                selection -> {
                    // Takes the block's default state, so any property values typed earlier are
                    // replaced.
                    if (selection.isItem() && selection.stack().getItem() instanceof BlockItem item) {
                        set(BlockStates.serialize(item.getBlock().defaultBlockState()));
                    }
                });
    }

    private void properties() {
        BlockState state = state();
        // Opens only for a parseable state that has properties. The chosen state comes back
        // serialized through set.
        if (state != null && !state.getProperties().isEmpty()) openChild(new PropertiesPage(state, value -> set(BlockStates.serialize(value))));
    }

    /**
     * Keeps the stored string and the field text in step, then re-checks the controls.
     */
    private void set(String value) {
        replacement = value;
        stateField.setTextValue(value);
        updateControls();
    }

    @Nullable
    private BlockState state() {
        // Null when the trimmed text does not parse.
        return BlockStates.parse(replacement.trim());
    }

    private void updateControls() {
        // remove is the last button build assigns, so a non-null value means every control exists.
        if (remove == null) return;
        BlockState state = state();
        boolean ready = pending == 0;
        boolean valid = state != null && !state.hasBlockEntity();
        back.setEnabled(ready);
        picker.setEnabled(ready);
        // valid already rules out a null state before getProperties is called.
        properties.setEnabled(ready && valid && !state.getProperties().isEmpty());
        remove.setEnabled(ready && !BlockStates.AIR.equals(replacement.trim()));
        stateField.setTextEditable(ready);
        // Save stays disabled while the normalized choice equals the original, so a no-op request
        // is never offered.
        apply.setEnabled(ready && valid && !original.equals(normalized(state)));
    }

    private static String normalized(BlockState state) {
        // Every air state, such as cave air, is written as BlockStates.AIR, so it compares equal
        // to an original of plain air.
        return state.isAir() ? BlockStates.AIR : BlockStates.serialize(state);
    }

    private void save() {
        BlockState state = state();
        // Repeats the button's checks, so save does nothing unless the button would be enabled.
        if (pending != 0 || state == null || state.hasBlockEntity()) return;
        String value = normalized(state);
        if (original.equals(value)) return;
        // Only a reply carrying this id is accepted by receive.
        pending = BlockEditNetwork.requestId();
        submitted = System.nanoTime();
        status = text("saving");
        updateControls();
        BlockEditNetwork.save(pending, project, position, original, value);
    }

    public static void receive(BlockEditNetwork.Reply reply) {
        BlockEditPage page = KineticGui.currentPage(BlockEditPage.class);
        // Drops replies when this page is not current, when nothing is pending, including after a
        // timeout, or when the id belongs to another request.
        if (page == null || page.pending == 0 || page.pending != reply.request()) return;
        page.pending = 0;
        page.status = reply.message();
        if (reply.saved()) {
            // Leaves the page before running the callback and showing the server's message as a
            // toast.
            page.navigateBack();
            page.saved.accept(reply.revision());
            KineticOverlays.toast(reply.message());
        } else {
            // A rejected save keeps the page open, shows the reply's message and unlocks the
            // controls.
            page.updateControls();
        }
    }

    @Override
    protected boolean onCloseRequested() { return pending != 0; }

    @Override
    protected void onTick() {
        // Give up waiting for a reply after 30 seconds.
        if (pending != 0 && System.nanoTime() - submitted > 30_000_000_000L) {
            pending = 0;
            status = text("timeout");
            updateControls();
        }
    }

    @Override
    protected void renderBackground(KineticGraphics graphics, int mx, int my, float partial) {
        KineticTheme.shadow(graphics, width(), height());
        KineticTheme.panel(graphics, 0, 0, width(), height());
        KineticTheme.separator(graphics, 4, 24, width() - 8);
    }

    @Override
    protected void renderForeground(KineticGraphics graphics, int mx, int my, float partial) {
        // The title width leaves room for the back and save buttons on either side.
        graphics.scrollingTextCentered(text("title"), width() / 2, 8, width() - 144, 0xFFFFAA00, false);
        graphics.scrollingText(text("position", position.getX(), position.getY(), position.getZ()), 12, 34, width() - 24, 0xFFFFFFFF, false);
        graphics.scrollingText(text("original", original), 12, 49, width() - 24, 0xFFCCCCCC, false);
        graphics.scrollingText(text("replacement"), 12, 63, width() - 24, 0xFFCCCCCC, false);
        BlockState state = state();
        // Air has no item to draw, so no icon appears for it.
        if (state != null && !state.isAir()) graphics.item(new ItemStack(state.getBlock()), width() - 39, 101);
        if (status != null) graphics.wrappedText(status, 12, 130, width() - 24, 0xFFFFBB55);
    }

    private static Component text(String key, Object... args) {
        return KineticI18n.translatable(TEXT + key, args);
    }

    private static final class PropertiesPage extends KineticPage {
        private static final int ROWS = 6;
        /**
         * A fixed snapshot of the state's properties, giving stable row order across pages.
         */
        private final List<Property<?>> definitions;
        private final Consumer<BlockState> accept;
        /**
         * Replaced on each dropdown change. It persists across page flips, because rebuild keeps
         * this object.
         */
        private BlockState state;
        /**
         * Zero-based. With 8 properties, page 0 shows properties 0 to 5 and page 1 shows 6 and 7.
         */
        private int page;

        PropertiesPage(BlockState state, Consumer<BlockState> accept) {
            super(text("properties")); useCanvas(380, 178, 4); this.state = state;
            this.definitions = List.copyOf(state.getProperties());
            this.accept = accept;
        }
        @Override
        protected void build(KineticUi ui) {
            ui.button(4, 4, 48).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back")).onClick(this::close).build();
            // Passes the edited state to the parent and returns. Back closes without passing
            // anything.
            ui.button(width() - 68, 4, 64).text(text("use_state")).onClick(() -> { accept.accept(state); navigateBack(); }).build();
            for (int row = 0; row < ROWS && page * ROWS + row < definitions.size(); row++) add(definitions.get(page * ROWS + row), row);
            ui.button(12, 154, 73).text(text("previous")).enabled(page > 0).onClick(() -> { page--; rebuild(); }).build();
            // Next is enabled while later rows exist. With 8 properties, (0 + 1) × 6 < 8 holds on
            // page 0 but (1 + 1) × 6 < 8 fails on page 1.
            ui.button(width() - 85, 154, 73).text(text("next")).enabled((page + 1) * ROWS < definitions.size()).onClick(() -> { page++; rebuild(); }).build();
        }
        private <T extends Comparable<T>> void add(Property<T> property, int row) {
            // Each option's key is the value's serialized name, and its label is left empty.
            List<KineticDropdown.Option> choices = property.getPossibleValues().stream().map(value -> new KineticDropdown.Option(property.getName(value), Component.empty())).toList();
            // A name that does not parse back to a value leaves the state unchanged.
            ui().dropdown(width() / 2, 28 + row * 20, width() / 2 - 12, choices).selected(property.getName(state.getValue(property)))
                    .onChange(name -> property.getValue(name).ifPresent(value -> state = state.setValue(property, value))).build();
        }
        @Override protected void renderBackground(KineticGraphics graphics, int mx, int my, float partial) {
            KineticTheme.shadow(graphics, width(), height()); KineticTheme.panel(graphics, 0, 0, width(), height()); KineticTheme.separator(graphics, 4, 24, width() - 8);
        }
        @Override protected void renderForeground(KineticGraphics graphics, int mx, int my, float partial) {
            graphics.scrollingTextCentered(text("properties"), width() / 2, 8, width() - 144, 0xFFFFAA00, false);
            // The property names are drawn in the left half, 3 pixels below each dropdown's top
            // edge, at 31 + row × 20.
            for (int row = 0; row < ROWS && page * ROWS + row < definitions.size(); row++) graphics.scrollingText(Component.literal(definitions.get(page * ROWS + row).getName()), 12, 31 + row * 20, width() / 2 - 16, 0xFFFFFFFF, false);
        }
    }
}
