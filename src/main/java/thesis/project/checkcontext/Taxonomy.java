package thesis.project.checkcontext;

import android.content.res.XmlResourceParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps each taxonomy tag to its attribute map. Tags are hierarchical ids such as "a-0" under "a",
 * with "root" at the top.
 */
public class Taxonomy extends HashMap<String, HashMap<String, String>> {
	private static final long serialVersionUID = -8968751219137277563L;
	private static final String ROOT_TAG = "root";
	public static final String NODE_ID = "id", SENSOR_ID = "a", LED_ID = "b-0",
			TEMPERATURE_ID = "a-0", LIGHT_ID = "a-1", HUMIDITY_ID = "a-3", BUTTON_ID = "a-2",
			SN_ID = "sn", VALUE_ATTR_ID = "x0", LOCATION_ATTR_ID = "x1";
    public static String LED_NAME,
            TEMPERATURE_NAME, LIGHT_NAME, HUMIDITY_NAME, BUTTON_NAME, VALUE_NAME, LOCATION_NAME;
	
	/**
	 * The standard file must be parsed first, because parseCustom rejects any tag it did not
	 * declare. Both results are ignored, so a failure leaves a partly filled taxonomy.
	 */
	protected Taxonomy(XmlResourceParser taxonomy, XmlResourceParser taxonomyCustom){
		parse(taxonomy);
		parseCustom(taxonomyCustom);
	}
	
	/**
	 * method to parse the standard taxonomy file
	 * at start to identify all the nodes
	 * @param taxonomy the file
	 * @return success or failure
	 */
	private boolean parse(XmlResourceParser taxonomy){
		if(taxonomy!=null){
			// -1 makes the first pass skip straight to next().
			int type = -1;
			while(type!=XmlResourceParser.END_DOCUMENT){ //start checking parsing tags
				if(type==XmlResourceParser.START_TAG){
					final String tag = taxonomy.getName();
					// A repeated tag replaces the earlier attribute map.
					put(tag, new HashMap<String, String>()); //add the node in taxonomy
					for(int i=0; i<taxonomy.getAttributeCount(); i++){ //and parse all attributes
						final String attrName = taxonomy.getAttributeName(i);
						get(tag).put(attrName, null); //no values yet only some of the attrs
					}
				}
				try{
					type = taxonomy.next();
				}catch(Exception e){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * parsing custom taxonomy according to the data that will come
	 * @param taxonomy the file
	 * @return success or failure
	 */
	private boolean parseCustom(XmlResourceParser taxonomy){
		if(taxonomy!=null){
			int type = -1;
			while(type!=XmlResourceParser.END_DOCUMENT){
				if(type==XmlResourceParser.START_TAG){
					final String tag = taxonomy.getName();
					final HashMap<String, String> attributes = get(tag);
					// An undeclared tag stops parsing; tags parsed before it keep their values.
					if(attributes==null) return false; //no tag in taxonomy file
					if(tag.equals(Taxonomy.ROOT_TAG)){ //if not a node of taxonomy
						//locations and values if any coming
						Taxonomy.VALUE_NAME = taxonomy.getAttributeValue(null, Taxonomy.VALUE_ATTR_ID);
						Taxonomy.LOCATION_NAME = taxonomy.getAttributeValue(null, Taxonomy.LOCATION_ATTR_ID);
					}else{ //only node tags get their names saved for later
						Reactions.types.add(taxonomy.getIdAttribute()); //all reaction types
						if(tag.equals(Taxonomy.TEMPERATURE_ID)) Taxonomy.TEMPERATURE_NAME = taxonomy.getIdAttribute();
						else if(tag.equals(Taxonomy.HUMIDITY_ID)) Taxonomy.HUMIDITY_NAME = taxonomy.getIdAttribute();
						else if(tag.equals(Taxonomy.BUTTON_ID)) Taxonomy.BUTTON_NAME = taxonomy.getIdAttribute();
						else if(tag.equals(Taxonomy.LIGHT_ID)) Taxonomy.LIGHT_NAME = taxonomy.getIdAttribute();
						else if(tag.equals(Taxonomy.LED_ID)) Taxonomy.LED_NAME = taxonomy.getIdAttribute();
					}
					//parsing and saving all the values of the attributes (if they exist)
					for(int i=0; i<taxonomy.getAttributeCount(); i++){
						final String attrName = taxonomy.getAttributeName(i);
						if(!attributes.containsKey(attrName)){ //these are the nodeAttributes
							// Custom attributes must already be declared in the standard file,
							// except "id".
							if(!attrName.equals(Taxonomy.NODE_ID)) return false; //only id may be missing from the standard taxonomy
						}
						// The custom value becomes the readable name for that attribute id.
						attributes.put(attrName, taxonomy.getAttributeValue(i));
					}
				}
				try{
					type = taxonomy.next();
				}catch(Exception e){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * method to check what data are sent from every device
	 * from which node specifically (device, sensor, actuator) and of which type every data is
	 * @param nodeInfo json sent from device
	 * @return replacement for json with human readable names from taxonomy, or null if the node is unknown or the json is invalid
	 */
	public HashMap<String, String> acceptData(String nodeInfo){
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			JSONObject node = new JSONObject(nodeInfo); //get the new nodeInfo of the sensor
			// A missing "id" or malformed JSON ends in the catch, so the method returns null.
			String id = node.getString(Taxonomy.NODE_ID); //node's 'id' (type of node recognition)
			// For "a-0" this gives ["a", "0"], so the parent search below checks "a", then "root".
			String[] idParts = id.split("[-]+"); //split the id of node to parts to identify parent(s)
			JSONArray nodeAttrs = node.names(); //first get all the info sent from the device
			HashMap<String, String> attrMap = get(id); //get the node's attribute map
			if(attrMap==null) return null;
			for(int i=0; i<nodeAttrs.length(); i++){ //for every attribute
				String attr = nodeAttrs.getString(i);
				// The node's readable name comes from the custom taxonomy, not from the JSON.
				if(attr.equals(Taxonomy.NODE_ID)) result.put(Taxonomy.NODE_ID, attrMap.get(Taxonomy.NODE_ID));
				else if(attr.equals(Taxonomy.SN_ID)) result.put(Taxonomy.SN_ID, node.getString(attr));
				else{
					String attrName = attrMap.get(attr); //check node's specific value
					if(attrName==null){ //isn't there, check the parents up till you reach the root
						String parentId = id;
						for(int j=idParts.length-1; j>=0; j--){ //go all the way up to check if any value exists
							if(j>0){
								int cutId = parentId.lastIndexOf("-");
								parentId = parentId.substring(0, cutId); //cut the last part
							}else if(j==0){
								parentId = Taxonomy.ROOT_TAG;
							}else return null; //shouldn't reach here ever
							HashMap<String, String> parentMap = get(parentId);
							attrName = parentMap.get(attr);
							if(attrName!=null){ //found a parent
								// The result is keyed by readable name and holds the raw JSON
								// string. An attribute found in neither the node nor its parents
								// is dropped.
								result.put(attrName, node.getString(attr));
								break; //out of parents now
							}
						}
					}else{ //value found
						result.put(attrName, node.getString(attr));
					}
				}
			}
		} catch (JSONException e) {
			result = null;
		}
		return result;
	}
	
}
