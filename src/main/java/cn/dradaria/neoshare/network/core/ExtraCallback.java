package cn.dradaria.neoshare.network.core;

/**
 * Volley callback with ext info.
 * You can storage request info to this class
 *
 */
public abstract class ExtraCallback<T, U> implements ResultCallback<T> {

    /**
     * Holds request info chosen by the caller. It stays null until setExtra is called.
     */
    private U extra;

    public U getExtra() {
        return extra;
    }

    public void setExtra(U u) {
        this.extra = u;
    }
}
