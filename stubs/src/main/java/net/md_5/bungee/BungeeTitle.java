/* Stand-in for the BungeeCord proxy's own classes (not in the served API): only what the plug-in calls. */
package net.md_5.bungee;

import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BungeeTitle implements Title {
    private BaseComponent[] title = new BaseComponent[0];
    private BaseComponent[] subtitle = new BaseComponent[0];
    private int fadeIn;
    private int stay;
    private int fadeOut;

    @Override
    public Title title(BaseComponent text) {
        return title(new BaseComponent[] {text});
    }

    @Override
    public Title title(BaseComponent... text) {
        title = text;
        return this;
    }

    @Override
    public Title subTitle(BaseComponent text) {
        return subTitle(new BaseComponent[] {text});
    }

    @Override
    public Title subTitle(BaseComponent... text) {
        subtitle = text;
        return this;
    }

    @Override
    public Title fadeIn(int ticks) {
        fadeIn = ticks;
        return this;
    }

    @Override
    public Title stay(int ticks) {
        stay = ticks;
        return this;
    }

    @Override
    public Title fadeOut(int ticks) {
        fadeOut = ticks;
        return this;
    }

    @Override
    public Title clear() {
        title = new BaseComponent[0];
        return this;
    }

    @Override
    public Title reset() {
        title = new BaseComponent[0];
        subtitle = new BaseComponent[0];
        return this;
    }

    @Override
    public Title send(ProxiedPlayer player) {
        player.sendTitle(this);
        return this;
    }

    @Override
    public String toString() {
        return BaseComponent.toLegacyText(title) + " | " + BaseComponent.toLegacyText(subtitle);
    }
}
