package cn.dradaria.neoshare.settings;

import android.icu.text.Transliterator;

/**
 * Spells names in pinyin for the friend lists, whose sections go by the first letter: Chinese
 * characters become their pinyin without tones (e.g. "张三" gives "zhang san"), other text stays as it
 * is, accents dropped.
 */
public class FriendManager {

    private static FriendManager instance;

    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static synchronized FriendManager getInstance() {
        if (instance == null) {
            instance = new FriendManager();
        }
        return instance;
    }

    /** The name in pinyin; null for a null name. */
    public String getPinyin(String name) {
        if (name == null) {
            return null;
        }
        synchronized (transliterator) {
            return transliterator.transliterate(name);
        }
    }
}
