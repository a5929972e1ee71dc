/*
 * Parses one JSON string into an Image with Gson; null input yields null.
 */
package jalvotor.sateiapp.domain.entity.Image;

import com.google.gson.Gson;

public class ImageFactory {

    public static Image create(String strImageEntity) {
        Gson gson = new Gson();
        Image image = gson.fromJson(strImageEntity, Image.class);
        return image;
    }

}
