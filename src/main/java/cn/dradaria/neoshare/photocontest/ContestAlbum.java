package cn.dradaria.neoshare.photocontest;

import java.io.Serializable;

/**
 * One work (an album of photos) that an entrant posted to the photo contest, as MyWorksResponse
 * reads it: its id, title, description, cover image path and review status (0 not reviewed, 20
 * passed, 30 changed, 40 refused, 70 no photo, 80 waiting for review).
 */
public class ContestAlbum implements Serializable {

    private static final long serialVersionUID = -2469785370339208711L;

    public String albumId;
    public String title;
    public String info;
    public String imagePath;
    public int status;
}
