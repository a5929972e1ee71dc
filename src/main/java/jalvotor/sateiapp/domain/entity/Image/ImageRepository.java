/*
 * Persists Image entities as one-line JSON files inside a private app directory, each named by the
 * image id plus ".txt". store writes an image with Gson, findAll reads every file back through
 * ImageFactory, and delete removes a file by id. I/O failures in store or findAll are rethrown as
 * unchecked exceptions.
 */
package jalvotor.sateiapp.domain.entity.Image;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores each image as a JSON text file in the app's private "image" directory
 */
public class ImageRepository {

    private Context context;
    private static final String PATH_ROOT_DIR = "image";
    private File root;
    private static final String IDENTIFIER = ".txt";

    public ImageRepository(Context context) {
        this.context = context;
        // getDir creates the directory when it is absent, so root can be used right after
        // construction.
        this.root = this.context.getDir(
                ImageRepository.PATH_ROOT_DIR,
                Context.MODE_PRIVATE
        );
    }

    public void store(Image image) {

        Gson gson = new Gson();
        String strImage = gson.toJson(image);
        // The id is the file name, e.g. id 1700 gives "1700.txt", so storing the same id again
        // replaces the earlier record.
        File file = new File(this.root, image.getId() + ImageRepository.IDENTIFIER);

        try (
            FileWriter fw = new FileWriter(file);
        ) {
            fw.write(strImage);
        } catch (IOException e) {
            throw new RuntimeException("システムエラー", e);
        }

    }

    public List<Image> findAll() {
        List<Image> list = new ArrayList<>();

        // Every file in the directory is treated as an image record, and the list keeps the order
        // listFiles returns, without sorting.
        for (File file : this.root.listFiles()) {
            try (
                BufferedReader br = new BufferedReader(new FileReader(file));
            ) {
                // Only the first line is read; Gson writes JSON without line breaks, so that line
                // holds the whole record.
                String jsonEntity = br.readLine();
                Image image = ImageFactory.create(jsonEntity);
                list.add(image);
            } catch(IOException e) {
                throw new RuntimeException("システムエラー", e);
            }
        }

        return list;
    }

    public void delete(long createdTime) {
        File file = new File(this.root, createdTime + ImageRepository.IDENTIFIER);

        // A missing file is only logged, so deleting an unknown id raises no error.
        if(file.exists()) {
            file.delete();
        } else {
            Log.i("ImageRepository", file.getAbsolutePath() + " does not exist."  );
        }

    }
}
