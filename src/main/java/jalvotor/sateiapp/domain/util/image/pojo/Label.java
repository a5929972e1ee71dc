/*
 * Holds a label number, which defaults to 0, together with its rectangle, either built from four
 * ints or taken as a given MyRect.
 */
package jalvotor.sateiapp.domain.util.image.pojo;

public class Label {

    public int labNum = 0;
    public MyRect r;

    public Label(int labNum, int rx, int ry, int rw, int rh) {
        this.labNum = labNum;
        this.r = new MyRect(rx, ry, rw, rh);
    }

    public Label(int labNum, MyRect r) {
        this.labNum = labNum;
        this.r = r;
    }
}
