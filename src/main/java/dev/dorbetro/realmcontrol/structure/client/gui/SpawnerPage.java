/*
 * Edits spawn settings for one or more spawner markers at once. The page is seeded from the first
 * target and lets the user pick mobs with per-mob weights and set six numeric limits. On apply it
 * writes the same values into every target, tells the parent page and goes back. The mob list, the
 * weight field and the remove button all depend on the shared current index, and refresh re-syncs
 * them after each change to mobs or the selection. The six number fields are read back only in
 * apply, so typing in them changes nothing until then.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.selector.KineticSelectors;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticRowList;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.project.Markers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class SpawnerPage extends KineticPage {
	/**
	 * LIST_Y is 46, just below the choose/remove/weight row at y 28, and the numeric fields start
	 * on the same y.
	 */
	private static final int LIST_X = 4, LIST_Y = 24 + 22, LIST_W = 300, ROW_HEIGHT = 22;
	private static final int LABEL_X = 316;
	private static final int FIELD_X = LABEL_X + 132 + 8, FIELD_W = 64, ROW_STEP = 22;
	private static final String[] NUMBERS = {"min_delay", "max_delay", "count", "max_nearby", "player_range", "spawn_range"};

	private final MarkersPage parent;
	private final List<Markers.Spawner> targets;
	private final List<Markers.Mob> mobs;
	private final int[] values;
	/**
	 * Index into mobs of the highlighted mob, or -1 when none is chosen. It starts at 0 even when
	 * mobs is empty, so every use checks it against mobs.size() first.
	 */
	private int current;
	private MobList list;
	private KineticNumberField weightField;
	private KineticButton removeButton;
	private final KineticNumberField[] fields = new KineticNumberField[NUMBERS.length];

	public SpawnerPage(MarkersPage parent, List<Markers.Spawner> targets) {
		super(KineticI18n.translatable("gui.realmcontrol.structure.spawner.title"));
		useCanvas(640, 360, 4);
		this.parent = parent;
		this.targets = targets;
		// Only the first target seeds the editor, so with several targets the page shows the first
		// one's settings, and apply overwrites every target with them.
		Markers.Spawner first = targets.get(0);
		mobs = new ArrayList<>(first.mobs);
		// A spawner with no mob list but a non-blank entity is shown as a single mob of weight 1,
		// so applying without changes turns it into a one-entry custom list.
		if (mobs.isEmpty() && !first.entity.isBlank()) mobs.add(new Markers.Mob(first.entity, 1));
		values = new int[] {first.minDelay, first.maxDelay, first.count, first.maxNearby, first.playerRange, first.spawnRange};
	}

	@Override
	protected void build(KineticUi ui) {
		ui().button(4, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back")).onClick(this::navigateBack).build();
		ui().button(width() - 4 - 48, 4, 48).text(KineticI18n.translatable("gui.realmcontrol.structure.biomes.apply")).onClick(this::apply).build();

		int buttonY = 28, addW = 72, removeW = 48;
		ui().button(4, buttonY, addW).text(KineticI18n.translatable("gui.realmcontrol.structure.spawner.choose"))
			.tooltip(KineticI18n.translatable("gui.realmcontrol.structure.spawner.choose.tooltip"))
			.onClick(this::chooseMobs).build();
		removeButton = ui().button(4 + addW + 4, buttonY, removeW)
			.text(KineticI18n.translatable("gui.realmcontrol.structure.spawner.remove"))
			.onClick(() -> { if (current >= 0 && current < mobs.size()) mobs.remove(current); current = Math.min(current, mobs.size() - 1); refresh(); }).build();

		// weightX is 180: the 136 where renderForeground draws the weight label, plus that label's
		// 44 pixels. The field therefore reaches the list's right edge at 304, giving it a width
		// of 124.
		int labelW = 44, weightX = 4 + addW + 4 + removeW + 8 + labelW;
		weightField = ui().numberField(weightX, buttonY, LIST_X + LIST_W - weightX, NumberType.INT)
			.range(1, 1000).value(1).onChange(text -> {
				// The null check covers a call that arrives before this build chain returns and
				// weightField is assigned. When getIntValue yields null, the mob keeps its old
				// weight.
				Integer weight = weightField == null ? null : weightField.getIntValue();
				if (weight != null && current >= 0 && current < mobs.size())
					mobs.set(current, new Markers.Mob(mobs.get(current).id(), weight));
			}).build();
		weightField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.spawner.weight.tooltip"));

		list = ui.add(new MobList(LIST_X, LIST_Y + 2, LIST_W, height() - LIST_Y - 6));

		// The two delay fields accept 0 up to Short.MAX_VALUE. The other four need at least 1 and
		// are capped at 64, 256, 128 and 64, in NUMBERS order.
		int y = LIST_Y, max[] = {Short.MAX_VALUE, Short.MAX_VALUE, 64, 256, 128, 64};
		for (int i = 0; i < NUMBERS.length; i++) {
			fields[i] = ui().numberField(FIELD_X, y, FIELD_W, NumberType.INT).range(i < 2 ? 0 : 1, max[i]).value(values[i]).defaultValue(values[i]).build();
			fields[i].setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.spawner." + NUMBERS[i] + ".tooltip"));
			y += ROW_STEP;
		}
		refresh();
	}

	private void refresh() {
		list.setItems(mobs);
		removeButton.setEnabled(current >= 0 && current < mobs.size());
		weightField.setEnabled(current >= 0 && current < mobs.size());
		if (current >= 0 && current < mobs.size()) weightField.setIntValue(mobs.get(current).weight());
	}

	private void chooseMobs() {
		List<String> ids = mobs.stream().map(Markers.Mob::id).toList();
		KineticSelectors.openEntitySelector(KineticI18n.translatable("gui.realmcontrol.structure.spawner.choose"), ids, chosen -> {
			List<Markers.Mob> next = new ArrayList<>();
			// Each chosen id keeps its old Mob and weight, new ids start at weight 1, and the list
			// follows the selector's order. The selection then jumps to the first mob, or to -1 if
			// nothing was chosen.
			for (String id : chosen) {
				Markers.Mob old = mobs.stream().filter(mob -> mob.id().equals(id)).findFirst().orElse(null);
				next.add(old != null ? old : new Markers.Mob(id, 1));
			}
			mobs.clear();
			mobs.addAll(next);
			current = mobs.isEmpty() ? -1 : 0;
			// refresh dereferences list, so it runs only after build has created the list.
			if (list != null) refresh();
		});
	}

	private void apply() {
		for (int i = 0; i < fields.length; i++) {
			Integer value = fields[i].getIntValue();
			// Stops at the first unreadable field and flashes it, leaving the targets unchanged.
			if (value == null) { fields[i].flashValidationError(); return; }
			values[i] = value;
		}
		// A max_delay below min_delay is refused, so 200 and 100 flash the max field. Equal values
		// pass.
		if (values[1] < values[0]) { fields[1].flashValidationError(); return; }
		for (Markers.Spawner spawner : targets) {
			// An empty mob list stores mode keep, otherwise custom. Each target gets its own new
			// list copy.
			spawner.mode = mobs.isEmpty() ? "keep" : "custom";
			spawner.mobs = new ArrayList<>(mobs);
			spawner.minDelay = values[0];
			spawner.maxDelay = values[1];
			spawner.count = values[2];
			spawner.maxNearby = values[3];
			spawner.playerRange = values[4];
			spawner.spawnRange = values[5];
		}
		parent.changed();
		navigateBack();
	}

	@Override
	protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
		KineticTheme.shadow(g, width(), height());
		KineticTheme.panel(g, 0, 0, width(), height());
		KineticTheme.separator(g, 4, 24, width() - 8);
		KineticTheme.surface(g, LIST_X, LIST_Y, LIST_W, height() - LIST_Y - 4, KineticTheme.Surface.PANEL_ALT);
	}

	@Override
	protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
		// The title gets twice the smaller of the two gaps measured from the centre toward each
		// corner button. For a width of 640 that is min(272, 264) times 2, or 528, and max keeps
		// it at least 1 on narrow widths.
		int titleRoom = Math.max(1, 2 * Math.min(width() / 2 - 48, width() - 4 - 48 - 4 - width() / 2));
		Component title = targets.size() > 1 ? KineticI18n.translatable("gui.realmcontrol.structure.spawner.title_batch", targets.size()) : title();
		g.scrollingTextCentered(title, width() / 2, 8, titleRoom, 0xFFFFAA00, false);

		// 136 is where build places the weight label slot: the add button at 4 is 72 wide, then a
		// 4-pixel gap, the remove button 48 wide, and an 8-pixel gap.
		int weightLabelX = 4 + 72 + 4 + 48 + 8;
		g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.spawner.weight"), weightLabelX, 28 + 4, 40, -1, false);

		int labelW = 132, y = LIST_Y + 4;
		for (String key : NUMBERS) {
			g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.spawner." + key), LABEL_X, y, labelW, -1, false);
			y += ROW_STEP;
		}
		g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.spawner.help"), LABEL_X, y + 6, width() - 8 - LABEL_X, 0xFF9AA4B2);
	}

	private final class MobList extends KineticRowList<Markers.Mob> {
		MobList(int x, int y, int width, int height) { super(x, y, width, height, ROW_HEIGHT); }

		@Override
		protected void renderRow(KineticGraphics g, Markers.Mob mob, int index, int x, int y, int width, int height, boolean hovered, boolean selected) {
			// The highlight follows the page's current index, not the list's own selected flag.
			if (index == current) KineticTheme.stateOutline(g, x, y, width, height, true, false, false);
			else if (hovered) KineticTheme.stateOutline(g, x, y, width, height, false, true, false);
			int textY = y + (height - g.lineHeight()) / 2 + 1, weightW = 64;
			g.scrollingText(Component.literal(MarkersPage.entityName(mob.id()).getString() + "  ")
				.append(Component.literal(mob.id()).withStyle(style -> style.withColor(0x9AA4B2))),
				x + 4, textY, width - 12 - weightW, -1, false);
			g.scrollingTextRight(KineticI18n.translatable("gui.realmcontrol.structure.spawner.weight_value", mob.weight()),
				x + width - 4, textY, weightW, 0xFFCCCCCC, false);
		}

		@Override
		protected boolean onRowClick(Markers.Mob mob, int index, MouseInput input) {
			// Only left clicks select a row. For any other click this returns false, marking it
			// unhandled.
			if (!input.isLeft()) return false;
			current = index;
			refresh();
			return true;
		}

		@Override
		protected Component emptyText() { return KineticI18n.translatable("gui.realmcontrol.structure.spawner.empty"); }
	}
}
