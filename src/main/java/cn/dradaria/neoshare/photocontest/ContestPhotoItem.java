package cn.dradaria.neoshare.photocontest;

/**
 * A photo of a contest work, as ContestPhotoParser reads it: its image path and the real name of
 * the entrant who posted it.
 */
public class ContestPhotoItem {
    public String thumbnailUrl;
    public String realName;
}
