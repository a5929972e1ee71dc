/*
 * Turns a JSON array of images into an ImageList in which every element is a copy carrying a newly
 * issued id.
 */
package jalvotor.sateiapp.domain.entity.ImageList;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jalvotor.sateiapp.domain.entity.Image.Image;

public class ImageListFactory {

    public static ImageList create(String jsonImageList) {

        // リスト作成
        Gson gson = new Gson();
        // TypeToken keeps the generic element type, so Gson builds Image objects rather than maps.
        Type listType = new TypeToken<Collection<Image>>(){}.getType();
        List<Image> entities = gson.fromJson(jsonImageList, listType);

        // リレコーディング
        List<Image> list = new ArrayList<>();
        for (Image entity : entities) {
            // Ids are issued in array order, so they rise from one element to the next.
            list.add(entity.numberingNewId());
        }

        ImageList imageList = new ImageList(list);

        return imageList;
    }



}
