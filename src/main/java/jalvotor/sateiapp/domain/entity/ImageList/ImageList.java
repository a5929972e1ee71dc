/*
 * Holds a list of images; the getter returns the same list reference the constructor was given.
 */
package jalvotor.sateiapp.domain.entity.ImageList;

import java.util.List;

import jalvotor.sateiapp.domain.entity.Image.Image;

public class ImageList {

    private List<Image> imageList;

    public ImageList(List<Image> imageList) {
        this.imageList = imageList;
    }

    public List<Image> getImageList() {
        return this.imageList;
    }
}
