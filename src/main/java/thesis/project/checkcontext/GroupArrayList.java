package thesis.project.checkcontext;

import java.util.ArrayList;
import java.util.HashMap;

/** Customized ArrayList that accepts a String tag */
class GroupArrayList extends ArrayList<HashMap<String, String>> {
	// serial id
	private static final long serialVersionUID = -6470263947221729900L;
	// type (also the title of each group)
	public String type;

	/**
	 * type is the group key used by getElement, by the group title and by the icon lookup.
	 */
	public GroupArrayList(String type) {
		this.type = type;
	}
}
