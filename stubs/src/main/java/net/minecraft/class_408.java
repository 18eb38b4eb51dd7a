package net.minecraft;

import standin.game.Out;

/**
 * Stand-in for Minecraft's chat screen: shows the chat's rows and the hover text under the mouse;
 * a left click on a chat text runs its click event.
 */
public class class_408 extends class_437 {
    public class_408(String text) {
        super(class_2561.method_43471("chat_screen.title"));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        class_2583 style = field_22787.field_1705.method_1743().standInStyleAt(click.comp_4798(), click.comp_4799());
        if (click.method_74245() == 0 && style != null && style.clickEvent() != null) {
            if (style.clickEvent() instanceof class_2558.class_10609 run) {
                field_22787.standInRunCommand(run.command().startsWith("/") ? run.command().substring(1) : run.command());
            } else if (style.clickEvent() instanceof class_2558.class_10607 open) {
                Out.line("event", "open file " + open.file());
            }
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_338 chat = field_22787.field_1705.method_1743();
        chat.standInRender(context);
        class_2583 style = chat.standInStyleAt(mouseX, mouseY);
        if (style != null && style.hoverEvent() instanceof class_2568.class_10613 show) {
            context.standInTooltip(show.text(), mouseX, mouseY);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /** Declared here, as in the game, so that mods can hook the chat screen's removal. */
    @Override
    public void method_25432() {
        super.method_25432();
    }
}
