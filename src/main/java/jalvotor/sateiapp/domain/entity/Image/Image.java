/*
 * Image entity whose identity is its creation time in milliseconds, made unique within the process
 * by a shared atomic counter. clone copies the fields through a Gson round trip, and
 * numberingNewId uses it to give the copy a fresh id while the original keeps its own.
 */
package jalvotor.sateiapp.domain.entity.Image;

import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicLong;

public class Image {

    private long   createdTime;
    private int    orderIndex;
    private String purchaseNumber;
    private String imageKey;
    private String imgType;
    private String stampJson;
    private String dataURL;

    private String comment1;
    private String comment2;
    private String comment3;
    private String comment4;
    private String comment5;

    private boolean uploading;
    private boolean sendFlg;
    private boolean deleted;

    private String  seq;
    private String  tmpSeq;

    private static final AtomicLong lastId = new AtomicLong();

    public long getId() {
        return this.createdTime;
    }

    public Image numberingNewId() {
        Image image = this.clone();
        image.createdTime = Image.createNewId();
        return image;
    }

    // 現在時刻 (ミリ秒)。同じミリ秒内でも前回より大きい値にして重複させない
    public static long createNewId() {
        // For example, with last at 1000 and the clock at 1000 the id is 1001; with the clock at
        // 1500 it is 1500.
        return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    // Deep copy through a JSON round trip
    @Override
    public Image clone() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        Image image = gson.fromJson(json, Image.class);
        return image;
    }



}
