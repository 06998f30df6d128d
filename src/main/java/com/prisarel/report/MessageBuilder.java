package com.prisarel.report;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Keeps the text apart from its hover and click events, so either can be swapped before the chat
 * component is built again.
 */
public class MessageBuilder {


    private HoverEvent hoverEvent;

    private ClickEvent clickEvent;
    private String plainText;

    /**
     * toPlainText drops colours and styling, and only the top-level events are copied. Events on
     * child components are lost.
     */
    public MessageBuilder(TextComponent textComponent) {
        this.plainText = textComponent.toPlainText();
        this.hoverEvent = textComponent.getHoverEvent();
        this.clickEvent = textComponent.getClickEvent();
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public MessageBuilder setHoverEvent(HoverEvent.Action action, BaseComponent[] value) {
        this.hoverEvent = new HoverEvent(action, value);
        return this;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public MessageBuilder setClickEvent(ClickEvent.Action action, String value) {
        this.clickEvent = new ClickEvent(action, value);
        return this;
    }

    public MessageBuilder setPlainText(String plainText) {
        this.plainText = plainText;
        return this;
    }

    public String getPlainText() { return this.plainText; }

    /**
     * Legacy colour codes in the text become styled children. A null event is left unset on the
     * result.
     */
    public TextComponent toTextComponent() {
        TextComponent textComponent = new TextComponent(TextComponent.fromLegacyText(this.plainText));
        if (hoverEvent != null) {
            textComponent.setHoverEvent(hoverEvent);
        }
        if (clickEvent != null) {
            textComponent.setClickEvent(clickEvent);
        }
        return textComponent;
    }

    public MessageBuilder(String plainText) {
        this.plainText = plainText;
    }

    public MessageBuilder(String plainText, HoverEvent hoverEvent, ClickEvent clickEvent) {
        this.plainText = plainText;
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }
}
