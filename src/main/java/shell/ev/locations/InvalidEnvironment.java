/*
 * Checked exception raised when the environment is neither "test" nor "prod".
 */
package shell.ev.locations;

//Exceptions 
public class InvalidEnvironment extends Exception {

	public InvalidEnvironment(String message) {

		super(message);

	}

}
