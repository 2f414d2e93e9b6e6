package thesis.project.checkcontext;

/** Used to save the components of a reaction to an event */
class Reaction {
	private static int count = 0; // increases every time a new reaction is created
	// type of the invoked reaction and its value
	String type;
	String value;
	// application to be launched as a reaction
	String application;
	// triggers reaction below or above these values
	float min = Float.NaN;
	float max = Float.NaN;
	// sequential id of the reaction
	int id;

	/**
	 * Ids count up from 0 each time the class is loaded.
	 */
	public Reaction() {
		id = count;
		count++;
	}
}
