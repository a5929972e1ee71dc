/*
 * Command class whose execute method takes no input and does nothing.
 */
package jalvotor.sateiapp.application.usecase.command.imageset;

public class SaveImageSet {

    public void execute() {

    }

}
