/*
 * Adds the fields of a single picture to the album fields of ContestPhoto: its id, cover flag,
 * several image urls, intro, title and author name.
 */
package cn.dradaria.neoshare.photocontest;

/**
 * ContestPhotoDetail.
 */
public class ContestPhotoDetail extends ContestPhoto {


    /**
     * A fixed version id keeps serialized instances readable across recompiles while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;


    public int userAlbumPicId;
    public int isCover;

    public String userAlbumPicUrl;
    public String userAlbumPicThumbnailUrl;
    public String userAlbumPicCompressUrl;
    public String userAlbumPicTempUrl;
    public String userAlbumPicIntro;
    public String userAlbumPicTitle;
    public String authorName;



}
