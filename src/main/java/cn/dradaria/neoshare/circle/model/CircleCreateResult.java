package cn.dradaria.neoshare.circle.model;

/**
 * Whether the user may create a circle: the server's status (type) and, for a circle already
 * created or being applied for, its name.
 */
public class CircleCreateResult {

    public static final int TYPE_ALLOWED = 0;
    public static final int TYPE_APPLYING = 1;
    public static final int TYPE_CREATED = 2;
    public static final int TYPE_LEVEL_LIMIT = 3;

    public int type = -1;

    public String name;
}
