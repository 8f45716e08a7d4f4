package cn.dradaria.neoshare.message.model.subtype;

/**
 * A system message that announces a new lock-screen wallpaper; like a link message, a click opens
 * its page ("uri") when it has one.
 */
public class UnlockSetWallpaperMessage extends LinkMessage {
}
