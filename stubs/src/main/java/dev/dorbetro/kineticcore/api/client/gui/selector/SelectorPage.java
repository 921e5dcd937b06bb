// Stand-in for the platform's selector screens: the one page the stand-in selectors show.
package dev.dorbetro.kineticcore.api.client.gui.selector;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.text.KineticI18n;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A text field with Back and Done; Done checks the text and either leaves and runs the result or shows the problem. */
final class SelectorPage extends KineticPage {
    private static final int MAX_LENGTH = 1 << 16;

    private final Function<String, KineticSelectors.Result> check;
    private String value;
    @Nullable
    private Component problem;

    SelectorPage(Component title, String initial, Function<String, KineticSelectors.Result> check) {
        super(title);
        useCanvas(640, 120, 4);
        this.value = initial;
        this.check = check;
    }

    @Override
    protected void build(KineticUi ui) {
        ui.button(4, 4, 40).text(KineticI18n.translatable("gui.kineticcore.back")).onClick(this::navigateBack).build();
        ui.button(width() - 64, 4, 60).text(KineticI18n.translatable("gui.kineticcore.done")).onClick(this::done).build();
        KineticTextField field = ui.textField(8, 40, width() - 16).maxLength(MAX_LENGTH).value(value).build();
        field.onTextChange(text -> {
            value = text;
            problem = null;
        });
    }

    private void done() {
        KineticSelectors.Result result = check.apply(value);
        if (result.accepted() == null) {
            problem = result.problem();
            return;
        }
        navigateBack();
        result.accepted().run();
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        g.scrollingTextCentered(title(), width() / 2, 8, width() - 144, KineticTheme.current().text(), false);
        if (problem != null) g.wrappedText(problem, 8, 70, width() - 16, 0xFFFF5555);
    }
}
