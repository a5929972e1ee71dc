/*
 * Builds three sibling folder paths under the external storage Pictures directory once, when the
 * class loads. MainPresenter writes decoded base64 images into the first of them,
 * JALVOTOR_IMAGE_DIRECTORY.
 */
package jalvotor.sateiapp.presentation.util;

import android.os.Environment;

/**
 * アプリの共通定数
 *
 */
public class ConstantsUtil {
    public final static String JALVOTOR_IMAGE_DIRECTORY =
            Environment.getExternalStorageDirectory() + "/"
            + Environment.DIRECTORY_PICTURES + "/jalvotorImage";
    public final static String JALVOTOR_IMAGE_BACKUP_DIRECTORY =
            Environment.getExternalStorageDirectory() + "/"
                    + Environment.DIRECTORY_PICTURES + "/jalvotorImageBackup";
    public final static String TMP_SAVE_IMAGE_DIRECTORY =
            Environment.getExternalStorageDirectory() + "/"
                    + Environment.DIRECTORY_PICTURES + "/tmpSaveJalvotorImage";
}
