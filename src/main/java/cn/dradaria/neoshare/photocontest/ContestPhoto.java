/*
 * Carries one contest album's public fields, such as its ids, state, sort value, name, intro and
 * cover picture url, as a Serializable value object.
 */
package cn.dradaria.neoshare.photocontest;

import java.io.Serializable;

/**
 * Contest Photo.
 */
public class ContestPhoto implements Serializable {


    public String userAlbumTypeId;
    public String createDate;
    public String siteId;
    public int state;
    public String sort;
    public int userAlbumId;


    public String userId;
    public String userAlbumName;
    public String userAlbumIntro;
    public String coverPicUrl;
}
