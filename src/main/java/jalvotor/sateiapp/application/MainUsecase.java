/*
 * Use-case class with only an empty no-argument constructor and no state.
 */
package jalvotor.sateiapp.application;

public class MainUsecase {

    public MainUsecase() {

    }

}
