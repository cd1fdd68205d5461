/*
 * Holds one product property with its chosen scale and values, turns it into a Gson JSON object
 * and copies it. The constructors differ only in which of id, name, scale id and scale name they
 * fill. The remaining fields start at -1, empty strings or empty vectors, so no field is null on a
 * fresh object.
 */
package obvavel.data_types.etsy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Vector;

public class EtsyPropertyValue {
	
	public long property_id;
	public String property_name;
	public long scale_id;
	public String scale_name;
	public Vector<Long> value_ids;
	public Vector<String> values;
	
	public EtsyPropertyValue() {
		property_id = -1;
		property_name = "";
		scale_id = -1;
		scale_name = "";
		value_ids = new Vector<Long>();
		values = new Vector<String>();
	}
	
	public EtsyPropertyValue(long id) {
		property_id = id;
		property_name = "";
		scale_id = -1;
		scale_name = "";
		value_ids = new Vector<Long>();
		values = new Vector<String>();
	}
	
	public EtsyPropertyValue(long id, long scale_id) {
		property_id = id;
		property_name = "";
		this.scale_id = scale_id;
		scale_name = "";
		value_ids = new Vector<Long>();
		values = new Vector<String>();
	}
	
	public EtsyPropertyValue(long id, String name, long scale_id) {
		property_id = id;
		property_name = name;
		this.scale_id = scale_id;
		scale_name = "";
		value_ids = new Vector<Long>();
		values = new Vector<String>();
	}
	
	public EtsyPropertyValue(long id, String name, long scale_id, String scale_name) {
		property_id = id;
		property_name = name;
		this.scale_id = scale_id;
		this.scale_name = scale_name;
		value_ids = new Vector<Long>();
		values = new Vector<String>();
	}
	
	public String toString() {
		return property_name + " " + scale_name + " " + values;
	}
	
	public void printValueIds() {
		System.out.println(value_ids);
	}
	
	public void printValues() {
		System.out.println(values);
	}
	
	/**
	 * Compares by property name, scale name and values, not by ids. The value check runs one way:
	 * every value of o must be in this object's list. So an object holding ["S","M"] equals one
	 * holding ["S"], but not the other way round. Order and duplicates are ignored.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyPropertyValue) {			
			EtsyPropertyValue ep = (EtsyPropertyValue) o;
			if (!ep.property_name.equals(this.property_name)) {
				return false;
			}
			if (!ep.scale_name.equals(this.scale_name)) {
				return false;
			}
			for (String s: ep.values) {
				if (!this.values.contains(s)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the payload from ids only, leaving the names out. scale_id is written only when it is
	 * not the -1 default. value_ids and values are always written, as empty arrays when the
	 * vectors are empty.
	 */
	public JsonObject getPropertyValueAsJsonObject() {
		JsonObject obj = new JsonObject();
		obj.addProperty("property_id", property_id);
		if (scale_id != -1) {
			obj.addProperty("scale_id", scale_id);
		}
		JsonArray vids = new JsonArray();
		for (Long l: this.value_ids) {
			vids.add(new JsonPrimitive(l));
		}
		obj.add("value_ids", vids);
		JsonArray vs = new JsonArray();
		for (String s: this.values) {
			vs.add(new JsonPrimitive(s));
		}
		obj.add("values", vs);
		
		return obj;
	}
	
	/**
	 * The copy gets fresh vectors filled with the same Long and String elements. Adding to or
	 * removing from the copy's lists therefore leaves old untouched.
	 */
	public static EtsyPropertyValue copy(EtsyPropertyValue old) {
		EtsyPropertyValue epv = new EtsyPropertyValue();
		epv.property_id = old.property_id;
		epv.property_name = old.property_name;
		epv.scale_id = old.scale_id;
		epv.scale_name = old.scale_name;
		epv.value_ids.addAll(old.value_ids);
		epv.values.addAll(old.values);
		return epv;
	}
}
