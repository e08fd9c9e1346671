/*
 * Serializable record of one gallery image: its response text, thumbnail URL and size, source URL,
 * and the position of its response.
 */
package gallery;

import java.io.Serializable;

public class GalleryData implements Serializable {
    private static final long serialVersionUID = 1L;    //インスタンスのシリアライズのためのシリアルバージョンID

    public String strResponseText;
    public String strThumbUrl;
    public int intThumbWidth;
    public int intThumbHeight;
    public String strSrcUrl;
    public int intPosition;
}
